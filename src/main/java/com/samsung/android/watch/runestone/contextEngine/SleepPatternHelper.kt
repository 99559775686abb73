/*
 * Picks one sleep pattern per day of the week from a map that may hold entries for single days,
 * for the WEEKDAY or WEEKEND group, and for ALL. For a given day, lookup falls back from the day's
 * own entry to its weekday or weekend group and then to ALL, and the first entry marked confident
 * wins. If no entry is confident, the best variant returns the highest-confidence candidate, while
 * the confident variant returns nothing. Both public map builders run one of these lookups for
 * each day from WeekType.getAllDaysOfWeek.
 */
package com.samsung.android.watch.runestone.contextEngine

import com.samsung.android.watch.runestone.dataModel.SleepPatternInfo
import com.samsung.android.watch.runestone.dataModel.WeekType
import java.util.Collections
import java.util.Comparator

object SleepPatternHelper {
    /**
     * A null or empty input yields an empty map, and days without a result are left out rather
     * than mapped to null.
     */
    fun selectBestSleepPatterns(sleepPatternInfoMap: Map<WeekType, SleepPatternInfo>?) : Map<WeekType, SleepPatternInfo> {
        val daysOfWeek = WeekType.getAllDaysOfWeek()
        val patternInfoMap = mutableMapOf<WeekType, SleepPatternInfo>()
        for (day in daysOfWeek) {
            val patternInfo = selectBestSleepPatternByDayOfWeek(sleepPatternInfoMap, day) ?: continue
            patternInfoMap[day] = patternInfo
        }
        return patternInfoMap
    }

    fun selectConfidentSleepPatterns(sleepPatternInfoMap: Map<WeekType, SleepPatternInfo>?) : Map<WeekType, SleepPatternInfo> {
        val daysOfWeek = WeekType.getAllDaysOfWeek()
        val patternInfoMap = mutableMapOf<WeekType, SleepPatternInfo>()
        for (day in daysOfWeek) {
            val patternInfo = selectConfidentSleepPatternByDayOfWeek(sleepPatternInfoMap, day) ?: continue
            patternInfoMap[day] = patternInfo
        }
        return patternInfoMap
    }

    private fun selectBestSleepPatternByDayOfWeek(sleepPatternInfoMap: Map<WeekType, SleepPatternInfo>?, dayOfWeek: WeekType) : SleepPatternInfo? {

        // Any dayOfWeek for which isDayOfWeek is false gets no pattern.
        if (sleepPatternInfoMap.isNullOrEmpty() || !dayOfWeek.isDayOfWeek()) {
            return null
        }

        val patternList = mutableListOf<SleepPatternInfo>()

        val targetPattern = sleepPatternInfoMap[dayOfWeek]
        if (targetPattern != null) {
            if (targetPattern.isConfident) {
                return targetPattern
            } else {
                patternList.add(targetPattern)
            }
        }

        // weekday & weekend
        val weekDayOrWeekEndPattern =
            sleepPatternInfoMap[if (dayOfWeek == WeekType.SATURDAY || dayOfWeek == WeekType.SUNDAY) WeekType.WEEKEND else WeekType.WEEKDAY]
        if (weekDayOrWeekEndPattern != null) {
            if (weekDayOrWeekEndPattern.isConfident) {
                return weekDayOrWeekEndPattern
            } else {
                patternList.add(weekDayOrWeekEndPattern)
            }
        }

        val allPattern = sleepPatternInfoMap[WeekType.ALL]
        if (allPattern != null) {
            if (allPattern.isConfident) {
                return allPattern
            } else {
                patternList.add(allPattern)
            }
        }

        if (patternList.isEmpty()) {
            return null
        }

        // This sorts by confidence, highest first, and the sort is stable, so on a tie the more
        // specific candidate, added earlier, wins. Example: with Monday at 0.4 and ALL at 0.6,
        // both unconfident and no WEEKDAY entry, ALL is returned.
        patternList.sortWith(
            Collections.reverseOrder(Comparator.comparing<SleepPatternInfo, Double> { pattern ->
                pattern.confidence
            })
        )
        return patternList[0]
    }

    fun selectConfidentSleepPatternByDayOfWeek(sleepPatternInfoMap: Map<WeekType, SleepPatternInfo>?, dayOfWeek: WeekType) : SleepPatternInfo? {

        if (sleepPatternInfoMap.isNullOrEmpty() || !dayOfWeek.isDayOfWeek()) {
            return null
        }

        var pattern = sleepPatternInfoMap[dayOfWeek]
        if (pattern != null && pattern.isConfident) {
            return pattern
        }

        // weekday & weekend
        pattern = sleepPatternInfoMap[if (dayOfWeek == WeekType.SATURDAY || dayOfWeek == WeekType.SUNDAY) WeekType.WEEKEND else WeekType.WEEKDAY]
        if (pattern != null && pattern.isConfident) {
            return pattern
        }

        //all day
        pattern = sleepPatternInfoMap[WeekType.ALL]
        if (pattern != null && pattern.isConfident) {
            return pattern
        }
        // Unlike the best-pattern search, this never returns an unconfident entry, even when it is
        // the only one.
        return null
    }
}

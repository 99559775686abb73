/*
 * Describes which days a pattern covers: all days, weekdays, weekends, one named day, or UNKNOWN.
 * isSatisfied tests a millisecond timestamp against that choice, using getDayOfWeek for single
 * days and TimeUtils.isWeekend for the two groups. getDaysRatio gives each type's share of a
 * seven-day week. fromString and getDayOfWeek turn names and Calendar values into constants and
 * fall back to UNKNOWN.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.Calendar

enum class WeekType {
    ALL, WEEKDAY, WEEKEND, SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY, UNKNOWN;

    /**
     * Builds a fresh Calendar in the default zone and locale on each call.
     */
    fun isSatisfied(comparedTime: Long): Boolean {
        val cal = Calendar.getInstance()
        return isSatisfied(cal, comparedTime)
    }

    fun isSatisfied(calendar: Calendar, comparedTime: Long): Boolean {
        when (this) {
            ALL -> return true
            // A single day is satisfied only when the timestamp falls on that same weekday;
            // otherwise control drops to the final return false.
            SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY -> if (getDayOfWeek(
                    calendar,
                    comparedTime
                ) === this
            ) return true

            // WEEKDAY is the exact negation of TimeUtils.isWeekend, and the calendar argument
            // plays no part in either group branch.
            WEEKDAY -> {
                return !TimeUtils.isWeekend(comparedTime)
            }

            WEEKEND -> {
                return TimeUtils.isWeekend(comparedTime)
            }

            else -> return false
        }
        return false
    }

    fun isDayOfWeek(): Boolean {
        when (this) {
            SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY -> return true
            else -> return false
        }
    }

    fun isWeekday(): Boolean {
        when (this) {
            MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY -> return true
            else -> return false
        }
    }

    fun isWeekend(): Boolean {
        when (this) {
            SUNDAY, SATURDAY -> return true
            else -> return false
        }
    }

    /**
     * For example, WEEKDAY gives 5/7, about 0.714, and UNKNOWN gives 0.
     */
    fun getDaysRatio(): Double {
        when (this) {
            ALL -> return 1.0
            WEEKDAY -> return 5.0 / 7
            WEEKEND -> return 2.0 / 7
            SUNDAY, MONDAY, TUESDAY, WEDNESDAY, THURSDAY, FRIDAY, SATURDAY -> return 1.0 / 7
            else -> return 0.0
        }
    }

    companion object {
        /**
         * Matching is case-sensitive: "monday" yields UNKNOWN.
         */
        fun fromString(weekTypeData: String): WeekType {
            return try {
                valueOf(weekTypeData)
            } catch (e: IllegalArgumentException) {
                UNKNOWN
            } catch (e: NullPointerException) {
                UNKNOWN
            }
        }

        fun getDayOfWeek(timeStamp: Long): WeekType {
            val calendar = Calendar.getInstance()
            return getDayOfWeek(calendar, timeStamp)
        }

        fun getDayOfWeek(calendar: Calendar, timeStamp: Long): WeekType {
            // This overwrites the caller's calendar time, and DAY_OF_WEEK is read in that
            // calendar's zone, so the same instant can map to different days in different zones.
            calendar.timeInMillis = timeStamp
            return when (calendar[Calendar.DAY_OF_WEEK]) {
                Calendar.SUNDAY -> SUNDAY
                Calendar.MONDAY -> MONDAY
                Calendar.TUESDAY -> TUESDAY
                Calendar.WEDNESDAY -> WEDNESDAY
                Calendar.THURSDAY -> THURSDAY
                Calendar.FRIDAY -> FRIDAY
                Calendar.SATURDAY -> SATURDAY
                else -> UNKNOWN
            }
        }

        /**
         * Monday comes first here, although Calendar numbers Sunday as the first day.
         */
        fun getAllDaysOfWeek(): Array<WeekType> {
            return arrayOf(
                MONDAY,
                TUESDAY,
                WEDNESDAY,
                THURSDAY,
                FRIDAY,
                SATURDAY,
                SUNDAY
            )
        }

        /**
         * UNKNOWN is left out, and the three group types come before the single days.
         */
        fun getAllWeekTypes(): Array<WeekType> {
            return arrayOf(
                ALL,
                WEEKDAY,
                WEEKEND,
                MONDAY,
                TUESDAY,
                WEDNESDAY,
                THURSDAY,
                FRIDAY,
                SATURDAY,
                SUNDAY
            )
        }
    }
}

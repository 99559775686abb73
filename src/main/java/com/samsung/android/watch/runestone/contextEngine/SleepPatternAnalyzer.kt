/*
 * Derives, from stored sleep sessions, the hour of day where sleep most often centers, uses it to
 * flag off-pattern sessions, and then pushes all stored sessions to the paired phone as JSON.
 * After start() registers a receiver for a trigger broadcast, each delivery schedules analyze()
 * one second later on the main handler. The schedule is gated both times by a 12-hour minimum gap
 * since mLastAnalysisTime, the state the receiver and analyze() share. analyze() prunes records
 * older than 30 days, builds and smooths a per-hour weight table, and takes its peak hour; it then
 * flags sessions whose midpoint strays too far from that hour, keeping at most one per date, and
 * rewrites the table if any flag changed. A separate path turns non-ignored sessions into
 * per-week-type bedtime and wake-up averages, with outlier filtering and a confidence score.
 */
package com.samsung.android.watch.runestone.contextEngine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler

import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.SleepPatternInfo
import com.samsung.android.watch.runestone.dataModel.SleepTimeStats
import com.samsung.android.watch.runestone.dataModel.TimeAnalysisResult
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzerLogDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.SleepTimeDataBase
import com.samsung.android.watch.runestone.mobileSync.MobileDataKeyItem
import com.samsung.android.watch.runestone.mobileSync.RunestoneDateLayerManager
import com.samsung.android.watch.runestone.utils.DeviceUtil
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.Statistics
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.concurrent.TimeUnit

import kotlin.math.abs
import kotlin.math.pow

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Context and handler may be null; analyze() and the sync methods dereference mContext with !!,
 * while registration steps quietly skip when it is null.
 */
class SleepPatternAnalyzer(context: Context?, mainHandler: Handler?) : ContextAnalyzer() {
    val LOG_TAG = "RUNESTONE-ANALYTIC-SLEEP-PATTERN"
    private var mContext = context
    private var mMainHandler = mainHandler
    private val mAnalysisBroadcastReceiver = AnalysisBroadcastReceiver()
    /**
     * Wall-clock time of the last finished or empty-data analysis; it stays 0 until then, so the
     * first trigger always passes the 12-hour gate.
     */
    private var mLastAnalysisTime: Long = 0

    /**
     * Receives the trigger broadcast and defers analysis onto mMainHandler; deliveries lacking a
     * context, intent, action or handler are ignored.
     */
    inner class AnalysisBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null || intent == null || intent.action == null ||
                    mMainHandler == null) {
                return
            }

            IaLog.d(LOG_TAG, "Action=${intent.action}, categories=${intent.categories.toString()}")
            if (isAnalysisCondition()) {
                // The gate is checked again inside the delayed task because several broadcasts can
                // queue tasks within the one-second delay; once the first task finishes analyze()
                // and advances mLastAnalysisTime, the rest see under 12 hours elapsed and skip.
                mMainHandler!!.postDelayed({
                    if (isAnalysisCondition()) {
                        analyze()
                    }
                }, ANALYSIS_DELAY_TIME)
            }
        }

        fun isAnalysisCondition(): Boolean {
            // Example: if the last run ended at 22:00, the next one is allowed from 10:00 the
            // following day.
            return System.currentTimeMillis() - mLastAnalysisTime >= MIN_ANALYSIS_PERIOD
        }
    }

    override fun init() {
        IaLog.d(LOG_TAG, "[SleepPatternAnalyzer] init")
    }

    override fun start() {
        IaLog.d(LOG_TAG, "[SleepPatternAnalyzer] begin start")

        // Registration happens only when confirmRunningStatus(true) returns true; otherwise
        // start() just logs a warning.
        if (confirmRunningStatus(true)) {
            registerAnalysisTriggerBroadcastReceiver()
        } else {
            IaLog.w(LOG_TAG, "[SleepPatternAnalyzer] already started")
        }
    }

    override fun stop() {
        IaLog.d(LOG_TAG, "[SleepPatternAnalyzer] begin stop")

        if (confirmRunningStatus(false)) {
            unregisterAnalysisTriggerBroadcastReceiver()
        } else {
            IaLog.w(LOG_TAG, "[SleepPatternAnalyzer] not started yet")
        }
    }

    override fun analyze() {
        IaLog.d(LOG_TAG, "analyze sleep pattern start")
        val t1 = TimeUtils.getCurrentTimeInMillisecond()
        AnalyzerLogDataBase.getInstance(mContext!!).storeAnalysisStartLog("Sleep Pattern Analyzer", t1)

        // Pruning runs before the read, so both the analysis and the later sync only see sessions
        // from the 30 days before t1.
        SleepTimeDataBase.getInstance(mContext!!).deleteSleepTimeStatsByTime(t1 - TimeUnit.DAYS.toMillis(ANALYSIS_DATA_PERIOD_DAYS))
        val sleepStatsList = ArrayList<SleepTimeStats>()
        SleepTimeDataBase.getInstance(mContext!!).readSleepTimeStatsList(sleepStatsList)

        IaLog.d(LOG_TAG, "read sleep time stats data size = "+sleepStatsList.size)

        // With no data the time is still recorded so the 12-hour gate applies; no sync or
        // content-change notice is sent.
        if (sleepStatsList.isEmpty()) {
            IaLog.w(LOG_TAG, "SleepPatternAnalyzer empty sleep time stats in db no need do analyze")
            mLastAnalysisTime = TimeUtils.getCurrentTimeInMillisecond()
            return
        }

        val averageTimeInSleep = getAverageMiddleTimeInSleep(sleepStatsList)
        // checkIgnoreSleepTime sets ignoreSleep on entries of sleepStatsList in place; when it
        // reports a change, the whole table is replaced by the modified list. This path only ever
        // sets flags and never clears them.
        if (checkIgnoreSleepTime(sleepStatsList, averageTimeInSleep)) {
            IaLog.w(LOG_TAG, "need ignore sleep time state in one day")
            SleepTimeDataBase.getInstance(mContext!!).clearSleepTimeStatsList()
            SleepTimeDataBase.getInstance(mContext!!).insertSleepTimeStatsList(sleepStatsList)
        }

        val t2 = TimeUtils.getCurrentTimeInMillisecond()
        AnalyzerLogDataBase.getInstance(mContext!!).storeAnalysisDoneLog(
                "Sleep Pattern Analyzer", t2 - t1, t2)
        IaLog.d(LOG_TAG, "analyze - end. Duration = ${t2 - t1}")
        mLastAnalysisTime = t2

        // The sync runs after every non-empty analysis, whether or not flags changed.
        syncWholeSleepDataToMobile(mContext!!)

        AnalysisEventHelper.notifyContentChanged(mContext!!, SleepPatternAnalyzer::class.java)
    }

    /**
     * This method is to work out weight hour table, find the weight summary max hour as the most possible sleep middle time
     */
    fun getAverageMiddleTimeInSleep(sleepTimeStatsList: ArrayList<SleepTimeStats>) : Long {
        // The window of 5 averages each hour with two neighbors on either side; for example,
        // smoothed hour 3 is the mean of raw hours 1 through 5, so one spiky hour cannot outrank a
        // broad block of sleep.
        val weightHourTable = makeWeightHourTable(sleepTimeStatsList)
        val availableHourTable = smoothWeightHourTable(weightHourTable, 5)

        // Because the comparison is `<=`, a later hour wins ties; if every entry is 0, as when all
        // sessions are under half an hour, the result is hour 23.
        var mostWeightHour = 0
        var mostWeightValue = 0.0
        for (i in 0 until availableHourTable!!.size) {
            if (mostWeightValue <= availableHourTable[i]) {
                mostWeightValue = availableHourTable[i]
                mostWeightHour = i
            }
        }

        IaLog.d(LOG_TAG, "most weight hour is $mostWeightHour")
        // The peak hour is returned as milliseconds from midnight; for example, hour 3 gives
        // 10,800,000, which diffMiddleTimeInSleep wraps in a LocalTime.
        return TimeUnit.HOURS.toMillis(mostWeightHour.toLong())
    }

    /**
     * Sums each session's 24-slot vector, so an hour's entry grows with both how often and how
     * long sessions cover it; the returned array is never null despite the nullable type.
     */
    private fun makeWeightHourTable(sleepTimeStatsList: List<SleepTimeStats>): DoubleArray? {
        val weightTable = DoubleArray(A_DAY_IN_HOURS)

        for (sleepTimeStats in sleepTimeStatsList) {
            val weightHourTableByTimeSlot = getWeightHourByTime(sleepTimeStats.startTime, sleepTimeStats.endTime)
            for (i in 0 until A_DAY_IN_HOURS) {
                weightTable[i] += weightHourTableByTimeSlot[i]
            }
        }
        return weightTable
    }

    /**
     * Spreads one session's weight over hour-of-day slots in the default time zone. Every
     * half-hour step from the start, floored to a multiple of 30 minutes since the epoch, until
     * the end adds mainWeight to its own hour and halving shares to hours up to four hours either
     * side.
     */
    private fun getWeightHourByTime(startTime: Long, endTime: Long): DoubleArray {
        val weightTableByTimeSlot = DoubleArray(A_DAY_IN_HOURS)
        val halfHour = TimeUnit.MINUTES.toMillis(30)
        var middleTime = startTime / halfHour * halfHour
        val timeInSleep = endTime - startTime
        val x = timeInSleep.toDouble() / TimeUnit.HOURS.toMillis(1)
        // mainWeight is a logistic curve in sleep hours x with exponent -1.25(x-4). So x=2 gives
        // about 0.08, x=4 gives 0.5 and x=8 about 0.99, and short naps weigh far less than full
        // nights.
        val mainWeight = 1.0 / (1 + Math.pow(Math.E, -((x - 4) / 8) * 10))

        // Sessions shorter than 30 minutes contribute an all-zero vector.
        if (timeInSleep < halfHour) {
            return weightTableByTimeSlot
        }

        // Example: a session from 23:10 to 07:10 starts at 23:00 and steps 23:00, 23:30, through
        // 07:00, which is 17 steps; each fully covered hour gets mainWeight twice, once per
        // half-hour step.
        while (middleTime < endTime) {
            val calendar = Calendar.getInstance()
            calendar.timeInMillis = middleTime
            weightTableByTimeSlot[calendar.get(Calendar.HOUR_OF_DAY)] += mainWeight

            // add weighted value to +-30min, +-60min, +-90min ...
            val aroundTimeCalendar = Calendar.getInstance()
            // Offsets k=1..8 reach ±30 to ±240 minutes with weight mainWeight/2^k, so ±30 minutes
            // adds half and ±60 a quarter. Calendar resolves the wrap past midnight; for example,
            // 23:30 plus 60 minutes lands in hour 0.
            for (i in 0..7) {
                aroundTimeCalendar.timeInMillis = middleTime - halfHour * (i + 1)
                weightTableByTimeSlot[aroundTimeCalendar.get(Calendar.HOUR_OF_DAY)] += mainWeight / 2.0.pow((i + 1).toDouble())
                aroundTimeCalendar.timeInMillis = middleTime + halfHour * (i + 1)
                weightTableByTimeSlot[aroundTimeCalendar.get(Calendar.HOUR_OF_DAY)] += mainWeight / 2.0.pow((i + 1).toDouble())
            }

            middleTime += halfHour
        }

        return weightTableByTimeSlot
    }

    /**
     * Circular moving average: each output slot is the mean of windowSize consecutive input slots,
     * written at the window's middle, and indices wrap from 23 back to 0. A null table or a
     * non-positive window returns the input unchanged.
     */
    private fun smoothWeightHourTable(weightHourTable: DoubleArray?, windowSize: Int): DoubleArray? {
        if (weightHourTable == null || windowSize <= 0) {
            IaLog.w(LOG_TAG, "smoothWeightHourTable invalid input param")
            return weightHourTable
        }

        val weightTable = DoubleArray(weightHourTable.size)
        for (i in weightHourTable.indices) {
            var value = 0.0
            for (j in 0 until windowSize) {
                value += weightHourTable[(i + j) % weightHourTable.size]
            }
            // The windowSize/2 offset centers the window; with 5, the window starting at i=22
            // covers hours 22, 23, 0, 1 and 2, and its mean lands in hour 0.
            weightTable[(i + (windowSize / 2)) % weightHourTable.size] = value / windowSize
        }

        return weightTable
    }

    /**
     * Keeps at most one non-ignored session per date of its end time, the one whose midpoint is
     * nearest averageTime. Any candidate whose gap reaches the limit is flagged, and the method
     * returns true if any flag was set. Sessions already ignored are skipped entirely.
     */
    private fun checkIgnoreSleepTime(sleepList: ArrayList<SleepTimeStats>, averageTime: Long): Boolean {
        var found = false
        // Holds the date of the most recent session that passed; same-date comparison is only made
        // against this one, so the pass relies on sessions of one date being adjacent in the list.
        var lastIgnoreSleepDate: Long = 0
        var lastIgnoreSleepDiffMinute: Long = 0
        var selectedSleep: SleepTimeStats? = null
        for (sleepTimeStats in sleepList) {
            if (sleepTimeStats.ignoreSleep) {
                continue
            }
            // The limit is 8 hours when the session ends on a weekend and 6 otherwise; diffMinute
            // holds a millisecond gap, compared with these hours converted to milliseconds.
            val time = if (TimeUtils.isWeekend(sleepTimeStats.endTime)) 8 else 6
            val diffMinute = diffMiddleTimeInSleep(averageTime, sleepTimeStats)
            val sleepDate = TimeUtils.get0ClockOfDate(sleepTimeStats.endTime)
            var flag = true
            // For a second session on a kept session's date, the nearer of the two stays and the
            // other is flagged. For example, with an average of 03:00, a 23:00–07:00 night
            // (midpoint 03:00, gap 0) beats a 13:00–15:00 nap (midpoint 14:00, gap 11 hours), so
            // the nap is flagged.
            if (lastIgnoreSleepDate != 0L && lastIgnoreSleepDate == sleepDate) {
                if (diffMinute < lastIgnoreSleepDiffMinute) {
                    selectedSleep!!.ignoreSleep = true
                    selectedSleep = sleepTimeStats
                    lastIgnoreSleepDiffMinute = diffMinute
                    found = true
                } else {
                    flag = false
                }
            } else {
                selectedSleep = sleepTimeStats
                lastIgnoreSleepDiffMinute = diffMinute
            }
            // A session survives only if it won any same-date comparison and its gap is under the
            // limit. A flagged session on a new date still becomes selectedSleep, and
            // lastIgnoreSleepDate keeps its previous value.
            if (flag && diffMinute < TimeUnit.HOURS.toMillis(time.toLong())) {
                lastIgnoreSleepDate = sleepDate
            } else {
                sleepTimeStats.ignoreSleep = true
                found = true
            }
        }
        return found
    }

    /**
     * Absolute gap in milliseconds between the session midpoint, read in the session's own time
     * zone, and the average hour; for example, 22:00 to 06:00 has midpoint 02:00.
     */
    private fun diffMiddleTimeInSleep(averageTime: Long, sleepTimeStats: SleepTimeStats) : Long {
        val sleepTime = sleepTimeStats.startTime+(sleepTimeStats.endTime-sleepTimeStats.startTime)/ 2
        val sleepLocalTime = LocalTime.fromDateTimeWithTimeZone(sleepTime, sleepTimeStats.timeZoneId)
        return abs(sleepLocalTime.diffFrom(LocalTime(averageTime)).timeInMillis)
    }

    /**
     * Builds one SleepPatternInfo per week type that has data (ALL, WEEKDAY, WEEKEND and each
     * weekday), picking non-ignored sessions by whether their end time satisfies that type.
     */
    private fun analyzeSleepPatternInfo(currentTime: Long, sleepList: List<SleepTimeStats>): List<SleepPatternInfo> {
        IaLog.d(LOG_TAG, "analyzeSleepPatternInfo")

        if (sleepList.isEmpty()) {
            IaLog.w(LOG_TAG, "analyzeSleepPatternInfo empty sleep time stats")
            return Collections.emptyList()
        }

        val weekTypes = arrayOf(WeekType.ALL, WeekType.WEEKDAY, WeekType.WEEKEND,
                WeekType.MONDAY, WeekType.TUESDAY, WeekType.WEDNESDAY, WeekType.THURSDAY,
                WeekType.FRIDAY, WeekType.SATURDAY, WeekType.SUNDAY)

        val resultSleepPatternList = ArrayList<SleepPatternInfo>()

        for (analysisWeekType in weekTypes) {
            IaLog.d(LOG_TAG, "analysisWeekType= $analysisWeekType")

            val startTimes = ArrayList<LocalTime>()
            val endTimes = ArrayList<LocalTime>()
            for (sleepTimeStats in sleepList) {
                if (sleepTimeStats.ignoreSleep) {
                    continue
                }

                val endTime = sleepTimeStats.endTime
                if (!TimeUtils.isSatisfied(analysisWeekType, endTime)) {
                    continue
                }

                val timeZoneId = sleepTimeStats.timeZoneId
                startTimes.add(LocalTime.fromDateTimeWithTimeZone(sleepTimeStats.startTime, timeZoneId))
                endTimes.add(LocalTime.fromDateTimeWithTimeZone(sleepTimeStats.endTime, timeZoneId))
            }

            // Week types with no matching session produce no entry.
            if (startTimes.isEmpty() || startTimes.size != endTimes.size) {
                continue
            }

            // Both calls filter outliers out of startTimes and endTimes in place, so the
            // endTimes.size used for isEnoughSampling below counts only the samples left after
            // filtering.
            val startTimeAverageResult = analyzeTimeAverageWithConfidence(startTimes, getMaxEnoughSamplingDays(analysisWeekType))
            IaLog.d(LOG_TAG, "startTimeAverageResult =$startTimeAverageResult")
            val endTimeAverageResult = analyzeTimeAverageWithConfidence(endTimes, getMaxEnoughSamplingDays(analysisWeekType))
            IaLog.d(LOG_TAG, "endTimeAverageResult =$endTimeAverageResult")

            if (!startTimeAverageResult.isValid || !endTimeAverageResult.isValid) {
                IaLog.w(LOG_TAG, "startTimeAverageResult or endTimeAverageResult not added, invalid")
                continue
            }

            // Overall confidence is the plain mean; for example, 0.8 for bedtime and 0.4 for
            // wake-up gives 0.6, which meets MIN_CONFIDENCE of 0.5.
            val confidence = (startTimeAverageResult.confidence + endTimeAverageResult.confidence) / 2

            val sleepPatternInfo = SleepPatternInfo();
            sleepPatternInfo.weekType = analysisWeekType;
            sleepPatternInfo.analyzedTime = currentTime;
            sleepPatternInfo.confidence = confidence;
            sleepPatternInfo.isConfident = confidence >= MIN_CONFIDENCE;
            // Example thresholds: WEEKDAY needs 4 remaining wake-up times, ALL needs 5, and single
            // days need 3.
            sleepPatternInfo.isEnoughSampling = endTimes.size >= getMaxEnoughSamplingDays(analysisWeekType);
            sleepPatternInfo.bedtime = startTimeAverageResult.averageTime;
            sleepPatternInfo.wakeupTime = endTimeAverageResult.averageTime;
            sleepPatternInfo.bedtimeSd = startTimeAverageResult.standardDeviation;
            sleepPatternInfo.wakeupTimeSd = endTimeAverageResult.standardDeviation;
            resultSleepPatternList.add(sleepPatternInfo)
        }

        for (sleepPatternInfo in resultSleepPatternList) {
            IaLog.d(LOG_TAG, "sleepPattern: ${sleepPatternInfo.bedtime.toString()} ~ ${sleepPatternInfo.wakeupTime.toString()}, "
                    + "weekType: ${sleepPatternInfo.weekType}, confidence: ${sleepPatternInfo.confidence}")
        }

        return resultSleepPatternList
    }

    /**
     * Averages the list, drops entries more than 2 standard deviations from that average, then
     * averages again. Confidence multiplies a sample-count factor, based on the size before
     * filtering, by a spread factor that compares the filtered deviation with 4 hours. Empty input
     * yields a default TimeAnalysisResult, and the caller's list is modified.
     */
    fun analyzeTimeAverageWithConfidence(timeList: MutableList<LocalTime>, maxSamplingDays: Int): TimeAnalysisResult {
        if (timeList.isEmpty()) {
            IaLog.w(LOG_TAG, "analyzeTimeAverageWithConfidence empty local time list")
            return TimeAnalysisResult()
        }

        val originalSize = timeList.size
        val averageTime = LocalTime.getAverageTime(timeList)
        val deviation = LocalTime.getStandardDeviation(timeList, averageTime)
        filterOutByStandardDeviation(timeList, averageTime, deviation, 2.0)
        val averageTime2 = LocalTime.getAverageTime(timeList)
        val standardDeviation = LocalTime.getStandardDeviation(timeList, averageTime2)

        val sdConfidence = Statistics.getConfidenceWithStandardDeviation(
                standardDeviation.toDouble(), TimeUnit.HOURS.toMillis(4).toDouble())
        val finalConfidence = Statistics.getConfidenceWithSamplingDays(maxSamplingDays, originalSize) * sdConfidence

        IaLog.d(LOG_TAG, "after filtering, finalConfidence= $finalConfidence")

        return TimeAnalysisResult(averageTime2, standardDeviation.toDouble(), finalConfidence)
    }

    /**
     * Removal goes through the iterator so entries can be dropped while iterating; with no average
     * or an empty list, nothing is removed.
     */
    private fun filterOutByStandardDeviation(timeList: MutableList<LocalTime>, averageTime: LocalTime?, standardDeviation: Long,
                                             cutDeviation: Double) {
        if (averageTime == null || timeList.isEmpty()) {
            return
        }

        val iter = timeList.iterator()
        while (iter.hasNext()) {
            val it = iter.next()
            val z = LocalTime.getStandardDeviationZ(it, averageTime, standardDeviation)
            if (Math.abs(z) > cutDeviation) {
                IaLog.d(LOG_TAG, "cut by deviation, time=$it, z=$z")
                iter.remove()
            }
        }
    }

    /**
     * Sample counts treated as enough: 5 for ALL, 4 for WEEKDAY, 3 for WEEKEND and single days,
     * and 1 for any other value. The count feeds both the sampling confidence and
     * isEnoughSampling.
     */
    private fun getMaxEnoughSamplingDays(weekType: WeekType): Int {
        return when(weekType) {
            WeekType.ALL-> {
                5
            }
            WeekType.WEEKDAY -> {
                4
            }
            WeekType.WEEKEND,
            WeekType.MONDAY, WeekType.TUESDAY,
            WeekType.WEDNESDAY, WeekType.THURSDAY,
            WeekType.FRIDAY, WeekType.SATURDAY,
            WeekType.SUNDAY -> {
                    3
            }
            else -> 1
        }
    }

    private fun registerAnalysisTriggerBroadcastReceiver() {
        // Without a context, registration and unregistration are skipped silently.
        if (mContext == null) {
            return
        }

        IaLog.d(LOG_TAG, "[SleepPatternAnalyzer] " + "registerAnalysisTriggerBroadcastReceiver")

        // The same mAnalysisBroadcastReceiver object must be passed here and to unregisterReceiver
        // in stop().
        AnalysisEventHelper.registerReceiver(mContext!!,
                "com.samsung.runestone.contextanalytics.analyzers.EVENT_SCREEN_OFF_AND_POWER_CONNECTED",
                AnalysisEventTrigger::class.java,
                mAnalysisBroadcastReceiver)
    }

    private fun unregisterAnalysisTriggerBroadcastReceiver() {
        if (mContext == null) {
            return
        }

        IaLog.d(LOG_TAG, "[SleepPatternAnalyzer] " + "unregisterAnalysisTriggerBroadcastReceiver")

        AnalysisEventHelper.unregisterReceiver(mContext!!, mAnalysisBroadcastReceiver)
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALWAYS
    }

    companion object {
        /**
         * Sessions older than this many days before the analysis start are deleted.
         */
        private val ANALYSIS_DATA_PERIOD_DAYS = 30L
        /**
         * Delay between a trigger broadcast and the analysis it schedules.
         */
        private val ANALYSIS_DELAY_TIME = TimeUnit.SECONDS.toMillis(1)
        /**
         * Minimum spacing between analyses, enforced by isAnalysisCondition.
         */
        private val MIN_ANALYSIS_PERIOD = TimeUnit.HOURS.toMillis(12)
        private val MAX_SLEEP_DURATION = TimeUnit.HOURS.toMillis(16)
        private val MIN_SLEEP_DURATION = TimeUnit.HOURS.toMillis(2)
        private val MIN_MERGE_DURATION = TimeUnit.MINUTES.toMillis(5)  // five minutes
        private val MIN_MERGE_INTERVAL = TimeUnit.MINUTES.toMillis(10)  // 10 minutes
        private val MAX_MERGE_INTERVAL = TimeUnit.MINUTES.toMillis(30)  // 30 minutes
        /**
         * 24, the length of every weight table.
         */
        private val A_DAY_IN_HOURS = TimeUnit.DAYS.toHours(1).toInt()

        /*
         * Number of days of samples for averaging sleep time
         */
        private val MIN_DAYS_FOR_AVERAGE = 7

        /*
         * The confidence value required to use the average sleep time
         */
        private val MIN_CONFIDENCE = 0.5

        /*
         * The maximum gap of middle of sleep time that we will respect on weekday in this algorithm.
         */
        private val MAX_DIFF_MIDDLE_OF_SLEEP_ON_WEEKDAY = 6L

        /*
         * The maximum gap of middle of sleep time that we will respect on weekend in this algorithm.
         */
        private val MAX_DIFF_MIDDLE_OF_SLEEP_ON_WEEKEND = 8L
    }

    /**
     * Packs every stored session, ignored or not, into a one-element array whose object carries
     * the name sleep_time_stats, version 1.0 and the session list. It returns null when the table
     * is empty; ignore_sleep is sent as 1 or 0, and created_at repeats analyzed_time.
     */
    @Throws(JSONException::class)
    fun prepareSyncSleepStatsToMobile(): JSONArray? {
        // Read all stored SleepTimeStats
        val sleepStatsList = ArrayList<SleepTimeStats>()
        SleepTimeDataBase.getInstance(mContext!!).readSleepTimeStatsList(sleepStatsList)
        if (sleepStatsList.isEmpty()) {
            IaLog.w(LOG_TAG, "there is no sleep_time_stat data in db, no need to sync to mobile")
        } else {
            val data = JSONArray()

            val metricData = JSONObject()
            metricData.put(MobileDataKeyItem.MOBILE_SYNC_DATA_NAME_KEY, "sleep_time_stats")
            metricData.put(MobileDataKeyItem.MOBILE_SYNC_VERSION_KEY, "1.0")

            val info = JSONArray()
            for (sleepData in sleepStatsList) {
                val sleepObj = JSONObject()
                sleepObj.put("_id", sleepData.id)
                sleepObj.put("start_time", sleepData.startTime)
                sleepObj.put("end_time", sleepData.endTime)
                sleepObj.put("timezone_id", sleepData.timeZoneId)
                sleepObj.put("ignore_sleep", if (sleepData.ignoreSleep) 1 else 0)
                sleepObj.put("analyzed_time", sleepData.analyzedTime)
                sleepObj.put("created_at", sleepData.analyzedTime)
                info.put(sleepObj)
            }
            metricData.put(MobileDataKeyItem.MOBILE_SYNC_DATA_LIST_KEY, info)
            data.put(metricData)
            return data
        }

        return null
    }

    fun syncWholeSleepDataToMobile(context: Context) {
        // Nothing is sent when there is no stored data.
        val data = prepareSyncSleepStatsToMobile()

        if (data != null) {
            val workoutJson = JSONObject()
            val androidId = DeviceUtil.getAndroidId(context)
            var deviceId: String? = null

            // The device id is a hash of the Android ID; when that is missing or hashing throws,
            // the payload carries an empty device_id instead of aborting the sync.
            if (androidId != null) {
                try {
                    deviceId = DeviceUtil.generateStrongDeviceIDHash(androidId)
                } catch (e: Exception) {
                    IaLog.e(LOG_TAG, e.localizedMessage!!)
                }
            }

            workoutJson.put("timestamp", System.currentTimeMillis())
            if (deviceId == null) {
                workoutJson.put("device_id", "")
            } else {
                IaLog.e(LOG_TAG, "Device id is: $deviceId")
                workoutJson.put("device_id", deviceId)
            }
            workoutJson.put("data", data)

            IaLog.d(LOG_TAG, "send sleep stats data to mobile side " +
                    "data = ${workoutJson.toString()}")

            val manager = RunestoneDateLayerManager.instance
            // Sending is skipped silently if the data layer manager instance is null.
            manager?.sendAnalyzedData(context, workoutJson.toString())
        }
    }

}

/*
 * Scores the apps the user prefers and stores them. A screen-off-and-power-connected broadcast
 * triggers the run, and a run starts only if 12 hours have passed since the last one. The analyzer
 * reads the last 30 days of app usage logs and place, country, driving and exercising context
 * events. It sorts the logs into groups: all day, each clock hour, and the latest event of each
 * context kind. Within each group it aggregates per package, normalizes launch counts and
 * durations into a point, and sets a confidence. The result replaces the whole preferred-apps
 * table, and mLastAnalysisTime gates the next run.
 */
package com.samsung.android.watch.runestone.contextEngine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler

import com.samsung.android.watch.runestone.dataModel.AppUsageLog
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.PreferredApp
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent.TpoContext
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzerLogDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.PreferenceAppAnalyticDataBase
import com.samsung.android.watch.runestone.databaseManager.logging.AppUsageDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.TpoContextDataBase
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.Statistics
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.ArrayList
import java.util.Calendar
import java.util.Collections
import java.util.HashMap
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class PreferenceAppsAnalyzer(private var mContext: Context?, private var mMainHandler: Handler?) : ContextAnalyzer() {

    /**
     * Wall-clock time of the last finished run, or of a run that found no data. It starts at 0, so
     * the first qualifying broadcast always passes the 12-hour gate.
     */
    private var mLastAnalysisTime = 0L

    val LOG_TAG = "RUNESTONE-ANALYTIC-PREFERENCE-APPS"

    private val mAnalysisBroadcastReceiver = AnalysisBroadcastReceiver()

    /**
     * Threshold for the all-day group; the hourly groups and the context groups use the 0.4 values
     * below.
     */
    private val MIN_CONFIDENCE = 0.8f
    private val MIN_CONFIDENCE_TIME_RANGE = 0.4f
    private val MIN_CONFIDENCE_PLACE = 0.4f



    companion object {
        /**
         * Delay between the broadcast and the analysis, the minimum gap between runs, and the
         * width of the look-back window.
         */
        private val ANALYSIS_DELAY_TIME = TimeUnit.SECONDS.toMillis(1)
        private val MIN_ANALYSIS_PERIOD = TimeUnit.HOURS.toMillis(12)
        private val ANALYSIS_DATE_PERIOD = TimeUnit.DAYS.toMillis(30)

        /**
         * Passed as the "enough days" count to Statistics.getConfidenceWithSamplingDays, so that
         * apps active on fewer days get a scaled confidence.
         */
        private const val MAX_ENOUGH_SAMPLING_DAYS = 4
        /**
         * 30 days / 1 day + 1 = 31. This is the upper bound for sampling days and is also passed
         * to the daily hit confidence.
         */
        private var ADJUSTED_MAX_SAMPLING_DAYS = (ANALYSIS_DATE_PERIOD / TimeUnit.DAYS.toMillis(1)) + 1


        /**
         * After sorting by confidence, each group keeps at most this many apps.
         */
        private const val MAX_APP_SIZE_PER_GROUP = 20

    }

    override fun init() {
        IaLog.i(LOG_TAG, "[PreferenceAppsAnalyzer] init")
    }

    override fun start() {
        IaLog.i(LOG_TAG, "[PreferenceAppsAnalyzer] start")
        // If confirmRunningStatus reports that the analyzer is already running, the receiver is
        // not registered a second time.
        if (!confirmRunningStatus(true)) {
            IaLog.w(LOG_TAG, "[PreferenceAppsAnalyzer] already started")
            return
        }
        registerAnalysisTriggerBroadcastReceiver()
    }

    override fun stop() {
        IaLog.i(LOG_TAG, "[PreferenceAppsAnalyzer] stop")
        // If the analyzer was not running, there is no receiver to unregister, so the method
        // returns early.
        if (!confirmRunningStatus(false)) {
            IaLog.w(LOG_TAG, "[PreferenceAppsAnalyzer] not started yet")
            return
        }
        unregisterAnalysisTriggerBroadcastReceiver()
    }

    override fun analyze() {
        val currentTime = TimeUtils.getCurrentTimeInMillisecond()
        // Start and done logs bracket every run that finds usage data; a run that returns early
        // for lack of data writes only the start log.
        AnalyzerLogDataBase.getInstance(mContext!!).storeAnalysisStartLog("Preferred Apps Analyzer", currentTime)

        // Delete old

        AppUsageDataBase.getInstance(mContext!!).clearAppUsageLog(currentTime)
        // Lower bound of the 30-day window, used for the usage read and all four context reads.
        val analysisTime = currentTime - ANALYSIS_DATE_PERIOD
        var appUsageList = ArrayList<AppUsageLog?>()
        // The list is cast to a non-null element type so the database can fill the same object in
        // place.
        AppUsageDataBase.getInstance(mContext!!).readAppUsageLog(appUsageList as ArrayList<AppUsageLog>, analysisTime)

        // With no logs, the time is still recorded, so the next attempt waits another 12 hours.
        // The stored table is left as it was.
        if (appUsageList.isEmpty()) {
            IaLog.w(LOG_TAG, "There is no app usage data for analyze")
            mLastAnalysisTime = TimeUtils.getCurrentTimeInMillisecond()
            return
        }

        // Getting sampling days from Log data usage list
        val samplingDays = getSamplingDays(currentTime, appUsageList.last()!!.startTime)
        // Sampling days are counted from the start time of the list's last element, in the order
        // the database returned the list.
        IaLog.i(LOG_TAG, "samplingDays:$samplingDays")

        var tpoEventList = ArrayList<TpoContextEvent>()
        // This event is used only to turn each subcategory into the string key for the database
        // reads.
        val event = TpoContextEvent()

        // All four reads append to the same list, so events of different kinds are interleaved
        // until the sort below orders them by time, oldest first.
        TpoContextDataBase.getInstance(mContext!!)
            .readTpoContextListBySubcategory(analysisTime, event.toStringSubcategory(TpoContext.Subcategory.CURRENT_PLACE), tpoEventList)
        TpoContextDataBase.getInstance(mContext!!)
            .readTpoContextListBySubcategory(analysisTime, event.toStringSubcategory(TpoContext.Subcategory.COUNTRY_INFO), tpoEventList)
        TpoContextDataBase.getInstance(mContext!!)
            .readTpoContextListBySubcategory(analysisTime, event.toStringSubcategory(TpoContext.Subcategory.DRIVING), tpoEventList)
        TpoContextDataBase.getInstance(mContext!!)
            .readTpoContextListBySubcategory(analysisTime, event.toStringSubcategory(TpoContext.Subcategory.EXERCISING), tpoEventList)
        IaLog.i(LOG_TAG, "size tpoEventList by subcategory:" + tpoEventList.size)
        if (tpoEventList.size > 0) {
            if (tpoEventList.size > 1) {
                tpoEventList.sortBy { it.time }
            }
        }


        // Perform preferred app analyze and saving
        var preferredAppList = analyzePreferredApps(appUsageList, tpoEventList, samplingDays, currentTime)
        // The table is cleared and then refilled, so it holds only this run's results.
        PreferenceAppAnalyticDataBase.getInstance(mContext!!).clearPreferredAppsTable()
        PreferenceAppAnalyticDataBase.getInstance(mContext!!).insertPreferredApps(preferredAppList as ArrayList<PreferredApp>)

        // Done
        val endTime = TimeUtils.getCurrentTimeInMillisecond()
        AnalyzerLogDataBase.getInstance(mContext!!).storeAnalysisDoneLog("Preferred Apps Analyzer", endTime - currentTime, endTime)

        // Update time for calculating next Analysis time
        IaLog.d(LOG_TAG, "analyze - end. Duration = " + (endTime - currentTime))
        // Setting the time here makes AnalysisBroadcastReceiver ignore triggers for the next 12
        // hours.
        mLastAnalysisTime = endTime
    }

    /**
     * Analyze PreferredApp
     * @param appUsageList The list apps running times in the last 'ANALYSIS_DATE_PERIOD' days
     */
    private fun analyzePreferredApps(appUsageList: ArrayList<AppUsageLog?>,
                                     tpoEventList: ArrayList<TpoContextEvent>,
                                     samplingDays: Long,
                                     currentTime: Long): List<PreferredApp> {
        if (appUsageList.isEmpty()) {
            return Collections.emptyList()
        }

        val groupList: ArrayList<AppFilteringGroup> = ArrayList()
        // Time groups are built first. The context grouping that follows re-sorts appUsageList in
        // place, newest first.
        groupList.addAll(createAppsGroupsByTime(appUsageList, samplingDays))
        groupList.addAll(createAppsGroupsByTpoContext(appUsageList, tpoEventList, samplingDays))

        val preferredApps: ArrayList<PreferredApp> = ArrayList()

        // Each group is scored on its own, so the same package can appear once per group it
        // matched.
        for (group in groupList) {
            preferredApps.addAll(analyzeGroup(group, samplingDays, currentTime))
        }

        return preferredApps
    }

    /**
     * Aggregates the group's logs per package, computes points, sets each app's confidence and
     * flag, then returns the top apps by confidence.
     */
    private fun analyzeGroup(group: AppFilteringGroup, samplingDays: Long, currentTime: Long): List<PreferredApp> {
        val preferredAppList: MutableList<PreferredApp> = createPreferredApps(group, currentTime)
        calcPreferredAppPoint(preferredAppList)
        for (app in preferredAppList) {
            // Active days are the days since install plus one, capped at samplingDays. For
            // example, an app installed 2.5 days ago gets 2 + 1 = 3, and with samplingDays 31 the
            // result is 3.
            var activeDays: Long = Math.min(samplingDays, ((currentTime - app.getInstalledTime()) / TimeUnit.DAYS.toMillis(1)) + 1)

            app.totalDayCount = activeDays

            // Here minConfidenceBySamplingDays is the sampling-days factor for activeDays against
            // the 4-day mark.
            val minConfidenceBySamplingDays = Statistics.getConfidenceWithSamplingDays(MAX_ENOUGH_SAMPLING_DAYS, activeDays.toInt())

            val confidenceByDailyHitCount = Statistics.calcConfidenceByDailyHitCount(app.dailyHitCountMap,
                activeDays, ADJUSTED_MAX_SAMPLING_DAYS, currentTime)

            // A mapped subRange for the share confidence point of analyzed app
            val confidence = (confidenceByDailyHitCount * minConfidenceBySamplingDays).toFloat()
            app.confidence = confidence

            // Each group has its own threshold: 0.8 for all day, 0.4 for hours and contexts.
            if (confidence >= group.getMinConfidence()) {
                app.isConfident = true
            } else {
                app.isConfident = false
            }
        }

        // Sort this preferredAppList
        if (preferredAppList.size > 1) {
            preferredAppList.sortByDescending { it.confidence }
        }

        // This returns a view of the sorted list. For example, 35 apps give the 20 with the
        // highest confidence, and 7 apps give all 7.
        return preferredAppList.subList(0, preferredAppList.size.coerceAtMost(MAX_APP_SIZE_PER_GROUP))
    }

    /**
     * Builds one PreferredApp per package. Each takes its time window, week type, context and
     * reference id from the group. A null entry in the group's list throws at the !! below.
     */
    private fun createPreferredApps(group: AppFilteringGroup, currentTime: Long): MutableList<PreferredApp> {
        val appUsageList = group.getList()
        if (appUsageList != null && !appUsageList.isEmpty()) {
            var preferredAppMap = HashMap<String, PreferredApp>()

            val calendar: Calendar = Calendar.getInstance()

            for (app: AppUsageLog? in appUsageList) {
                var packageName = app!!.packageName
                var preferredApp: PreferredApp? = preferredAppMap.get(packageName)

                if (preferredApp == null) {
                    // LocalTime (start and end time), week type, TpoContext is based on group,
                    preferredApp =
                        PreferredApp(
                            group.getStartTime(), group.getEndTime(), group.getWeekType()!!, group.getTpoContext(),
                            "", group.getTpoReferenceId()
                        )
                    preferredApp.setPackageName(packageName)
                    preferredApp.updatedTime = currentTime
                    preferredAppMap.put(packageName, preferredApp)
                }

                val startTime = TimeUtils.removeTime(app.startTime)
                // The hit map is keyed by each log's date (its day's midnight). A date seen for the
                // first time also raises the hit day count, while repeats only raise that date's count.
                val dailyHitCountMap: MutableMap<Long, Long> = preferredApp!!.dailyHitCountMap as MutableMap<Long, Long>
                if (dailyHitCountMap.containsKey(startTime)) {
                    val count: Long = dailyHitCountMap.get(startTime)!!
                    dailyHitCountMap.put(startTime, count + 1)
                } else {
                    dailyHitCountMap.put(startTime, 1)
                    preferredApp.hitDayCount = preferredApp.hitDayCount + 1
                }
                // Every log adds one launch and its end-minus-start duration. For example, logs on
                // day 1 at 10 and 20 minutes and one on day 2 at 5 minutes give 3 launches, 35
                // minutes, 2 hit days and a map of {day1: 2, day2: 1}.
                preferredApp.setExecCount(preferredApp.getExecCount() + 1)
                preferredApp.setExecDuration(preferredApp.getExecDuration() + app.endTime - app.startTime)
            }

            // The values come out in HashMap order; analyzeGroup sorts them afterwards.
            return ArrayList(preferredAppMap.values)
        }
        IaLog.d(LOG_TAG, "appUsageList is Empty, return")
        return Collections.emptyList()
    }

    /**
     * Scores apps by min-max normalizing launch count and total duration across this group, then
     * weighting them 3:1.
     */
    private fun calcPreferredAppPoint(preferredAppList: List<PreferredApp>) {
        if (preferredAppList.isEmpty()) {
            return
        }

        // The sentinels make sure the first app sets both the minimum and the maximum.
        var maxExecCount: Long = -1
        var minExecCount: Long = Long.MAX_VALUE
        var minExecDuration: Long = Long.MAX_VALUE
        var maxExecDuration: Long = -1

        // Find min, max of arguments from given list
        for (pa: PreferredApp in preferredAppList) {
            if (minExecCount > pa.getExecCount()) {
                minExecCount = pa.getExecCount()
            }
            if (maxExecCount < pa.getExecCount()) {
                maxExecCount = pa.getExecCount()
            }

            if (minExecDuration > pa.getExecDuration()) {
                minExecDuration = pa.getExecDuration()
            }
            if (maxExecDuration < pa.getExecDuration()) {
                maxExecDuration = pa.getExecDuration()
            }
        }

        // Calculate a PreferredApp point
        for (pa: PreferredApp in preferredAppList) {
            // If every app has the same count, the range is 0. It is replaced by 1.0 so the
            // division is defined and every normalized value becomes 0.
            var execCountDiff: Double = maxExecCount.toDouble() - minExecCount
            if (execCountDiff <= 0) {
                execCountDiff = 1.0
            }
            // For example, counts 2, 5 and 8 give a range of 6, so the app with 5 gets (5 - 2) / 6
            // = 0.5.
            val normalizedExecCount: Double = (pa.getExecCount() - minExecCount) / execCountDiff

            var execDurationDiff: Double = maxExecDuration.toDouble() - minExecDuration
            if (execDurationDiff <= 0) {
                execDurationDiff = 1.0
            }
            val normalizedExecDuration: Double = (pa.getExecDuration() - minExecDuration) / execDurationDiff

            // The point is 3 × count plus duration, between 0 and 4. For example, 0.5 and 1.0 give
            // 2.5. A value outside 0 to 1 gives -1.
            pa.point = getWeightByExecCountAndTime(normalizedExecCount, normalizedExecDuration)
        }
    }

    /**
     * Its three constructors create an all-day group, a group with a local time window, and a
     * group tied to a context and reference id.
     */
    private class AppFilteringGroup : ContentFilteringGroup<AppUsageLog> {
        constructor(weekType: WeekType, minConfidence: Float, samplingDays: Long):
            super(weekType, minConfidence, samplingDays)

        constructor(weekType: WeekType, startTime: LocalTime, endTime: LocalTime, minConfidence: Float, samplingDays: Long) :
            super(weekType, startTime, endTime, minConfidence, samplingDays)

        constructor(weekType: WeekType, tpoContext: TpoContext, tpoReferenceId: Long, minConfidence: Float, samplingDays: Long) :
            super(weekType, tpoContext, tpoReferenceId, minConfidence, samplingDays)
    }

    /**
     * Both lists must be non-empty, since the matching walk needs at least one log and one event.
     */
    private fun createAppsGroupsByTpoContext(appUsageList: ArrayList<AppUsageLog?>, tpoEventList: ArrayList<TpoContextEvent>, samplingDays: Long):
            List<AppFilteringGroup> {
        if (appUsageList.isEmpty() || tpoEventList.isEmpty()) {
            IaLog.d(LOG_TAG, "appUsageList or tpoEventList is empty")
            return Collections.emptyList()
        }

        val filteringGroupList: ArrayList<AppFilteringGroup> = ArrayList()

        // Get only the latest tpoEvent for each TpoContext and create the list
        // FREQUENTLY_VISITED_PLACE events are kept apart per reference id
        val exceptionCaseTpoContextList = ArrayList<String>()
        // Other contexts keep one group per kind. FREQUENTLY_VISITED_PLACE keeps one group per
        // reference id, so each visited place gets its own group.
        exceptionCaseTpoContextList.add(TpoContext.FREQUENTLY_VISITED_PLACE.name)
        var latestTpoContextEventList: List<TpoContextEvent>
            = getSelectedTheLatestTpoEventListByTpoContext(tpoEventList, exceptionCaseTpoContextList)

        // Each group covers all weekdays and uses the 0.4 place threshold.
        for (event: TpoContextEvent in latestTpoContextEventList) {
            filteringGroupList.add(
                AppFilteringGroup(WeekType.ALL, event.tpoContext, event.referenceId, MIN_CONFIDENCE_PLACE, samplingDays)
            )
        }

        // Fills the groups just made. This reorders both of the caller's lists in place.
        createLogGroupsByTpoContext(tpoEventList, appUsageList, filteringGroupList)

        return filteringGroupList
    }

    /**
     * Keeps the newest event for each key. The key is the context name, with "@" and the reference
     * id added for the listed contexts, for example FREQUENTLY_VISITED_PLACE@7.
     */
    private fun getSelectedTheLatestTpoEventListByTpoContext(tpoEventList: ArrayList<TpoContextEvent>,
                                                             exceptionCaseTpoContextList: ArrayList<String>): List<TpoContextEvent> {
        if (tpoEventList.isEmpty()) {
            return Collections.emptyList()
        }
        val list: ArrayList<TpoContextEvent> = ArrayList()

        try {
            var map: HashMap<String, TpoContextEvent> = HashMap()
            for (event: TpoContextEvent in tpoEventList) {
                var key: String = event.tpoContext.name
                if (exceptionCaseTpoContextList.contains(key)) {
                    key = key + '@' + event.referenceId
                }
                if (map.containsKey(key)) {
                    val foundEvent = map.get(key)!!
                    // With a strict comparison, an event with the same time as the stored one does
                    // not replace it.
                    if (foundEvent.time < event.time) {
                        map.put(key, event)
                    }
                } else {
                    map.put(key, event)
                }
            }
            list.addAll(map.values)
        } catch (e : Exception) {
            e.printStackTrace()
        }

        return list
    }

    /**
     * Walks logs and events from newest to oldest and assigns each log to the most recent event at
     * or before its start. For example, with events at 10:00 (place) and 8:00 (driving), a log at
     * 11:00 goes to place and a log at 9:00 goes to driving. A log at 7:00 ends the walk
     * unassigned, because no older event remains.
     */
    private fun createLogGroupsByTpoContext(tpoEventList: ArrayList<TpoContextEvent>, appUsageList: ArrayList<AppUsageLog?>,
                                            groupList: ArrayList<AppFilteringGroup>): Unit {
        if (tpoEventList.isEmpty() || appUsageList.isEmpty()) {
            return
        }

        // Both lists are sorted newest first, which the single-pass walk below relies on.
        Collections.sort(appUsageList, Collections.reverseOrder<AppUsageLog?> { appUsage1, appUsage2 -> appUsage1!!.startTime.compareTo(appUsage2!!.startTime) })
        Collections.sort(tpoEventList, Collections.reverseOrder<TpoContextEvent> { tpo1, tpo2 -> tpo1.time.compareTo(tpo2.time) })

        val appIter: ListIterator<AppUsageLog?> = appUsageList.listIterator()
        val tpoIter: ListIterator<TpoContextEvent> = tpoEventList.listIterator()
        // The first next() calls cannot fail, because the emptiness check above returned for empty
        // lists.
        var currentLog: AppUsageLog? = appIter.next()
        var currentTpo: TpoContextEvent = tpoIter.next()

        while (true) {
            if (isMatched(currentLog, currentTpo)) {
                // For a FREQUENTLY_VISITED_PLACE event, only groups with the same reference id are
                // passed on. For other events, every group is passed on, and isSatisfied then
                // picks the matching context.
                addLogToGroup(currentLog, currentTpo.tpoContext, groupList.filterTo(ArrayList()) {
                    currentTpo.tpoContext != TpoContext.FREQUENTLY_VISITED_PLACE || it.getTpoReferenceId() == currentTpo.referenceId
                })
                // Moving to the next, older log; running out of logs ends the walk.
                currentLog = if (appIter.hasNext()) appIter.next() else return
            } else {
                // The log is older than this event, so the walk steps to the next older event.
                // Running out of events ends the walk.
                if (tpoIter.hasNext()) {
                    currentTpo = tpoIter.next()
                }
                else return
            }
        }
    }

    /**
     * A null log never matches.
     */
    private fun isMatched(currentLog: AppUsageLog?, currentTpo: TpoContextEvent) : Boolean {
        if (currentLog != null && currentLog.startTime >= currentTpo.time) return true
        return false
    }

    private fun addLogToGroup(log: AppUsageLog?, tpoContext: TpoContext, groupList: ArrayList<AppFilteringGroup>): Unit {
        for (group: AppFilteringGroup in groupList) {
            if (group.isSatisfied(tpoContext)) {
                // A null log here throws at the !! operator.
                group.add(log!!)
            }
        }
    }

    /**
     * Builds 25 groups: one for all day and one for each clock hour. Each log is then tested
     * against every group using its own time zone.
     */
    private fun createAppsGroupsByTime(appUsageList: ArrayList<AppUsageLog?>, samplingDays: Long): List<AppFilteringGroup> {
        if (appUsageList.isEmpty()) {
            return Collections.emptyList()
        }

        val groupList: ArrayList<AppFilteringGroup> = ArrayList()

        // All day
        groupList.add(AppFilteringGroup(WeekType.ALL, MIN_CONFIDENCE, samplingDays))

        // 1 hour interval (24 group)
        var startTime: Long = 0
        var endTime: Long

        // There are 24 iterations over millisecond offsets from midnight. Each window ends 1 ms
        // before the next begins, for example 0 to 3,599,999 for the first hour.
        while (startTime < TimeUnit.DAYS.toMillis(1)) {
            endTime = startTime + TimeUnit.HOURS.toMillis(1)
            groupList.add(
                AppFilteringGroup(
                    WeekType.ALL, LocalTime.fromLocalTime(startTime),
                    LocalTime.fromLocalTime(endTime - 1), MIN_CONFIDENCE_TIME_RANGE, samplingDays
                )
            )
            startTime = endTime
        }

        // The calendar is rebuilt only when a log's timezone id differs from the previous log's.
        // The day of week and local time then follow each log's own recorded zone.
        var timezoneID: String = appUsageList.get(0)?.timezoneId ?: ""
        var calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneID))

        for (app: AppUsageLog? in appUsageList) {
            if (timezoneID != app!!.timezoneId) {
                timezoneID = app.timezoneId
                calendar = Calendar.getInstance(TimeZone.getTimeZone(timezoneID))
            }
            val baseTime = app.startTime
            val isWeekend = TimeUtils.isWeekend(baseTime)
            val dayOfWeek = WeekType.getDayOfWeek(calendar, baseTime)
            val localTime: LocalTime = LocalTime.fromDateTimeWithTimeZone(calendar, baseTime)
            // A log can join several groups, normally the all-day group and its hour group.
            for (group: AppFilteringGroup in groupList) {
                if (group.isSatisfied(isWeekend, dayOfWeek, localTime)) {
                    group.add(app)
                }
            }
        }

        return groupList
    }

    /**
     * Counts the days from the app usage time to now, plus one. For example, 3 days ago gives 4,
     * and 40 days ago gives 41, capped to 31. A count below zero becomes 1.
     */
    private fun getSamplingDays(currentTime: Long, appUseTime: Long): Long {
        // Days from the given app usage time until now, capped at ADJUSTED_MAX_SAMPLING_DAYS
        var samplingDays = TimeUtils.getDateIntervalInDays(appUseTime, currentTime) + 1L
        if (samplingDays >= ADJUSTED_MAX_SAMPLING_DAYS) {
            samplingDays = ADJUSTED_MAX_SAMPLING_DAYS
        } else if (samplingDays < 0) {
            samplingDays = 1
        }
        return samplingDays
    }

    private fun registerAnalysisTriggerBroadcastReceiver() {
        // Without a Context there is nothing to register, so the call is a no-op. The same applies
        // when unregistering.
        if (mContext == null) return
        IaLog.d(LOG_TAG, "[PreferenceAppsAnalyzer] registerAnalysisTriggerBroadcastReceiver")
        AnalysisEventHelper.registerReceiver(mContext!!, "com.samsung.runestone.contextanalytics.analyzers.EVENT_SCREEN_OFF_AND_POWER_CONNECTED", AnalysisEventTrigger::class.java, mAnalysisBroadcastReceiver)
    }

    private fun unregisterAnalysisTriggerBroadcastReceiver() {
        if (mContext == null) return
        IaLog.d(LOG_TAG, "[PreferenceAppsAnalyzer] unregisterAnalysisTriggerBroadcastReceiver")
        AnalysisEventHelper.unregisterReceiver(mContext!!, mAnalysisBroadcastReceiver)
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALWAYS
    }

    /**
     * Checks the 12-hour gate when the broadcast arrives and again when the delayed task runs.
     * Tasks posted to the one handler run in order, so a second trigger that arrives during the
     * delay finds mLastAnalysisTime already updated by the first run. A run that stops on an
     * empty-data return also updates it.
     */
    inner class AnalysisBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (context == null || intent == null || intent.action == null || mMainHandler == null) {
                return
            }
            IaLog.d(LOG_TAG, "Action=" + intent.action + ", categories=" + intent.categories?.toString())
            if (isAnalysisCondition()) {
                mMainHandler!!.postDelayed({
                    if (isAnalysisCondition()) {
                        analyze()
                    }
                }, ANALYSIS_DELAY_TIME)
            }
        }

        fun isAnalysisCondition(): Boolean {
            // The gate uses System.currentTimeMillis, but analyze stamps mLastAnalysisTime with
            // TimeUtils.getCurrentTimeInMillisecond.
            return (System.currentTimeMillis() - mLastAnalysisTime) >= MIN_ANALYSIS_PERIOD
        }
    }

    /*
    * Helper methods
    * */
    private fun getWeightByExecCountAndTime(normalizedExecCount: Double, normalizedExecTime: Double): Double {
        // Result range: 0.0 ~ 4.0
        // A mapped subRange for the analyzed app confidence point
        return if ((normalizedExecCount < 0) || (normalizedExecCount > 1) ||
                    (normalizedExecTime < 0) || (normalizedExecTime > 1)) {
            -1.0
        } else (normalizedExecCount * 3L + normalizedExecTime)
    }
}

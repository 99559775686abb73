/*
 * Turns learned commuting patterns into a week of windowed alarms, and records a commuting-time
 * event when one of those alarms fires inside its window. start registers a pattern-change
 * receiver and an alarm receiver, then on the handler prunes old events and calls
 * setupEventSchedule; each pattern-change broadcast reruns setupEventSchedule the same way.
 * setupEventSchedule cancels the alarms it set before, picks one confident pattern per day,
 * expands it into leave-home and leave-work windows over seven days starting yesterday, and stores
 * the scheduled ones in mCommutingAlarmMap by request code. AlarmReceiver looks events up in that
 * map, so the map is the state shared by scheduling, cancelling and alarm handling.
 */
package com.samsung.android.watch.runestone.monitors

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import android.util.SparseArray

import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.AnalysisEventTrigger
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzer
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.dataModel.CommutingPatternInfo
import com.samsung.android.watch.runestone.dataModel.CommutingTimeEvent
import com.samsung.android.watch.runestone.dataModel.CommutingTimeEventState
import com.samsung.android.watch.runestone.dataModel.CurrentPlaceLog
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.CommutingTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CommutingTimeEventMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CurrentPlaceMonitorDataBase
import com.samsung.android.watch.runestone.utils.IaLog

import java.util.UUID
import java.util.concurrent.TimeUnit

class CommutingTimeEventMonitor(context: Context, mainHandler: Handler) : ContextAnalyzer() {
    var mContext: Context? = null

    val LOG_TAG = "RUNESTONE-" + "COMMUTING-TIME-EVENT-MONITOR"

    private var mMainHandler: Handler? = null
    private val mCommutingPatternReceiver = CommutingPatternReceiver()
    private val mAlarmReceiver = AlarmReceiver()
    /**
     * Request code to event for every alarm currently set. setupEventSchedule replaces it as a
     * whole, and cancelAlarms rebuilds PendingIntents from its keys, so it has to list exactly the
     * codes handed to AlarmManager.
     */
    private var mCommutingAlarmMap: SparseArray<CommutingTimeEvent>? = SparseArray()
    /**
     * Random token made once per instance and put on every alarm intent; AlarmReceiver drops any
     * broadcast whose token differs, so intents carrying another instance's token are ignored.
     */
    private val mAlarmToken = UUID.randomUUID().toString()

    init {
        mMainHandler = mainHandler
        mContext = context
    }

    override fun init() {
        IaLog.i(LOG_TAG, "[CommutingTimeEventMonitor] init")
    }

    override fun start() {
        IaLog.d(LOG_TAG, "[CommutingTimeEventMonitor] begin start")

        // A false result ends start before any receiver is registered or any schedule is built.
        if (!confirmRunningStatus(true)) {
            IaLog.w(LOG_TAG, "[CommutingTimeEventMonitor] already started")
            return
        }

        registerCommutingPatternReceiver()
        registerAlarmReceiver()

        // The pruning and scheduling run later on the handler, so the runnable checks mIsRunning
        // again in case stop has run in the meantime.
        mMainHandler!!.post(Runnable {
            if (!mIsRunning) {
                return@Runnable
            }
            // Delete old data
            val currentTime = System.currentTimeMillis()
            // Events older than 30 days (MAX_LOG_KEEP_TIME) are deleted before a fresh schedule is
            // built.
            CommutingTimeEventMonitorDataBase.getInstance(mContext!!).deleteCommutingTimeEventList(currentTime - MAX_LOG_KEEP_TIME)
            setupEventSchedule(currentTime)
        })
    }

    override fun stop() {
        IaLog.d(LOG_TAG, "[CommutingTimeEventMonitor] begin stop")

        if (!confirmRunningStatus(false)) {
            IaLog.w(LOG_TAG, "[CommutingTimeEventMonitor] not started yet")
            return
        }

        unregisterCommutingPatternReceiver()
        unregisterAlarmReceiver()
    }

    private fun registerCommutingPatternReceiver() {
        AnalysisEventHelper.registerReceiver(mContext!!, AnalysisEventHelper.ACTION_COMMUTING_PATTERN_CHANGED,
            AnalysisEventTrigger::class.java, mCommutingPatternReceiver)
    }

    private fun unregisterCommutingPatternReceiver() {
        AnalysisEventHelper.unregisterReceiver(mContext!!, mCommutingPatternReceiver)
    }

    private fun registerAlarmReceiver() {
        mContext!!.registerReceiver(mAlarmReceiver, IntentFilter(ALARM_TAG))
    }

    private fun unregisterAlarmReceiver() {
        // unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; the exception is caught and logged so stop can finish.
        try {
            mContext!!.unregisterReceiver(mAlarmReceiver)
        } catch (e: IllegalArgumentException) {
            IaLog.i(LOG_TAG, "[CommutingTimeEventMonitor] Receiver is not registered.")
        }

    }

    override fun analyze() {
        IaLog.i(LOG_TAG, "[CommutingTimeEventMonitor] analyze")
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_MONITORING
    }

    inner class AlarmReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null) {
                return
            }

            // Broadcasts without this instance's token, including ones without the extra at all,
            // end here.
            if (mAlarmToken != intent.getStringExtra(EXTRA_ALARM_TOKEN)) {
                return
            }

            // A missing extra gives -1, which never matches a key because setupAlarms hands out
            // codes from 0 upward, so findEvent returns null.
            val requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1)
            IaLog.i(LOG_TAG, "[AlarmReceiver] requestCode=$requestCode")

            val currentTime = System.currentTimeMillis()
            // Only an event whose window contains the delivery time is accepted; a 07:30 to 08:30
            // window delivered at 08:31 yields null and nothing is stored.
            val commutingTimeEvent = findEvent(requestCode, currentTime)
            if (commutingTimeEvent != null) {
                // The timestamp is set to the delivery time on the object held in
                // mCommutingAlarmMap itself, before any of the checks below.
                commutingTimeEvent.timestamp = currentTime
                IaLog.i(LOG_TAG, commutingTimeEvent.toString())

                var lastCommutingTimeEvent: CommutingTimeEvent? = null
                val commutingTimeEventList = ArrayList<CommutingTimeEvent>()
                CommutingTimeEventMonitorDataBase.getInstance(mContext!!).readCommutingTimeByStartTime(commutingTimeEventList)
                if (!commutingTimeEventList.isEmpty()) {
                    // The first element of the list read by start time is treated as the latest
                    // stored event.
                    lastCommutingTimeEvent = commutingTimeEventList[0]
                }

                val eventState = commutingTimeEvent.commutingTimeEventState
                if (lastCommutingTimeEvent != null) {
                    // An event with the same state as the latest stored one is skipped, so two
                    // to-work events in a row are stored once until a to-home event comes between
                    // them.
                    if (lastCommutingTimeEvent.commutingTimeEventState === eventState) {
                        IaLog.i(LOG_TAG, "[CommutingTimeEventMonitor] already inserted CommutingTimeEvent=$commutingTimeEvent")
                        return
                    }
                }

                val currentPlaceLogList = ArrayList<CurrentPlaceLog>()
                CurrentPlaceMonitorDataBase.getInstance(mContext!!).readLatestPlaceLogList(currentPlaceLogList)
                if (!currentPlaceLogList.isEmpty()) {
                    val placeCategory = currentPlaceLogList[0].placeCategory

                    // If the latest place log already shows the destination, the event is not
                    // stored; see isIgnoreCondition.
                    if (isIgnoreCondition(placeCategory, eventState)) {
                        IaLog.i(LOG_TAG, "[CommutingTimeEventMonitor] already commuted PlaceCategory=$placeCategory")
                        return
                    }
                }

                // Add alarm event based on current place category and time
                CommutingTimeEventMonitorDataBase.getInstance(mContext!!).insertCommutingTimeEvent(commutingTimeEvent)

                IaLog.i(LOG_TAG, "[CommutingTimeEventMonitor] added CommutingTimeEvent=$commutingTimeEvent")

                // Listeners are told of the new row only after it has been inserted.
                AnalysisEventHelper.notifyContentChanged(mContext!!, CommutingTimeEventMonitor::class.java)
            }
        }
    }

    private inner class CommutingPatternReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            if (intent == null || intent.action == null || mMainHandler == null) {
                return
            }

            IaLog.i(LOG_TAG, "Action=" + intent.action + ", categories=" + intent.categories?.toString())

            // Rescheduling is posted to the same handler that start uses, so rebuilding and
            // reading mCommutingAlarmMap are not interleaved with start's first schedule; the
            // runnable exits if the monitor stopped before it ran.
            mMainHandler!!.post(Runnable {
                if (mContext == null || !mIsRunning) {
                    return@Runnable
                }

                val currentTime = System.currentTimeMillis()

                setupEventSchedule(currentTime)
            })
        }
    }

    /**
     * Alarms are cancelled first because setupAlarms restarts request codes at 0; without this,
     * alarms from an older schedule whose codes lie beyond the new count would stay set.
     */
    internal fun setupEventSchedule(currentTime: Long) {
        cancelAlarms()

        val weekTypeCommutingPatternMap = LinkedHashMap<WeekType, CommutingPatternInfo>()

        CommutingTimeDataBase.getInstance(mContext!!).readCommutingPatternMap(weekTypeCommutingPatternMap)
        IaLog.d(LOG_TAG, "[CommutingTimeEventMonitor::setupEventSchedule] read commuting pattern size = " + weekTypeCommutingPatternMap.size)
        IaLog.d(LOG_TAG, "[CommutingTimeEventMonitor::setupEventSchedule] commuting pattern info = " + weekTypeCommutingPatternMap.toString())

        // The stored map may be keyed by single days or by WEEKDAY and WEEKEND; this step turns it
        // into one pattern per single day, which extractOneDayAlarm needs.
        val bestPatternsByWeekType = selectConfidentCommutingPatterns(weekTypeCommutingPatternMap)
        IaLog.d(LOG_TAG, "[setupEventSchedule] best week type commuting pattern size = " + bestPatternsByWeekType.size)

        val alarmList = extractAlarmList(bestPatternsByWeekType, currentTime)
        for (commutingAlarm in alarmList) {
            IaLog.i(LOG_TAG, commutingAlarm.toString())
        }

        // Only alarms that are not yet expired end up in the map, so its size can be smaller than
        // alarmList.
        mCommutingAlarmMap = setupAlarms(alarmList, currentTime)

        val requestCodes = mCommutingAlarmMap!!.size()
        for (i in 0 until requestCodes) {
            val key = mCommutingAlarmMap!!.keyAt(i)

            IaLog.i(LOG_TAG, "[CommutingTimeEventMonitor] RequestCode=" + key + ", " + mCommutingAlarmMap!!.get(key))

        }
    }

    /**
     * Weekday or weekend entries are copied under each single-day key; with no confident MONDAY
     * entry but a confident WEEKDAY entry, the result holds WEEKDAY's info under MONDAY. Days with
     * no confident pattern are left out.
     */
    fun selectConfidentCommutingPatterns(commutingPatternInfoMap: Map<WeekType, CommutingPatternInfo>): Map<WeekType, CommutingPatternInfo> {
        val allDaysOfWeek = WeekType.getAllDaysOfWeek()

        val bestPatternsByDayOfWeek = LinkedHashMap<WeekType, CommutingPatternInfo>()

        for (weekType in allDaysOfWeek) {
            val bestPattern = selectConfidentCommutingPatternByDayOfWeek(commutingPatternInfoMap, weekType) ?: continue
            bestPatternsByDayOfWeek[weekType] = bestPattern
        }

        return bestPatternsByDayOfWeek
    }

    fun selectConfidentCommutingPatternByDayOfWeek(commutingPatternInfoMap: Map<WeekType, CommutingPatternInfo>,
                                                   dayOfWeek: WeekType): CommutingPatternInfo? {
        // This function decides which pattern has priority in case that different types of pattern exists.
        // If day of week info holds more priority than weekday/weekend, this function returns day of week info.

        if (commutingPatternInfoMap.isEmpty() || !dayOfWeek.isDayOfWeek()) {
            // An empty map, or a WeekType that is not a single day, gives no pattern.
            IaLog.w(LOG_TAG, "selectConfidentCommutingPatternByDayOfWeek week type = $dayOfWeek")
            return null
        }

        // A confident entry for the exact day wins over the weekday or weekend entry.
        val dayOfWeekInfo = commutingPatternInfoMap[dayOfWeek]
        if (dayOfWeekInfo != null && dayOfWeekInfo.isConfident) {
            return dayOfWeekInfo
        }

        // SATURDAY and SUNDAY fall back to WEEKEND; every other day falls back to WEEKDAY.
        val weekType = if (dayOfWeek === WeekType.SATURDAY || dayOfWeek === WeekType.SUNDAY) WeekType.WEEKEND else WeekType.WEEKDAY
        val weekTypeInfo = commutingPatternInfoMap[weekType]
        if (weekTypeInfo != null && weekTypeInfo.isConfident) {
            return weekTypeInfo
        }

        return null
    }

    /**
     * Yesterday is included because a leave-work time rolled past midnight belongs to the previous
     * day's pattern; with home-out at 22:00 and work-out at 06:00, yesterday's pattern gives
     * today's 06:00 window.
     */
    private fun extractAlarmList(commutingPatternInfoMap: Map<WeekType, CommutingPatternInfo>, currentTime: Long): List<CommutingTimeEvent> {
        val commutingAlarmList = ArrayList<CommutingTimeEvent>()

        // DAYS.toDays(7) is simply 7, so the loop covers seven consecutive days.
        val alarmDays = TimeUnit.DAYS.toDays(7)
        var alarmTime = currentTime - TimeUnit.DAYS.toMillis(1)

        // Collect alarms for 7 days, starting from yesterday
        for (i in 0 until alarmDays) {
            val oneDayAlarmList = extractOneDayAlarm(commutingPatternInfoMap, alarmTime)
            alarmTime += TimeUnit.DAYS.toMillis(1)

            commutingAlarmList.addAll(oneDayAlarmList)
        }

        return commutingAlarmList
    }

    /**
     * Builds a to-work event around homeOutTime and a to-home event around workOutTime, both
     * converted by convertToDateTime relative to baseTime; a day with no entry in the map gives an
     * empty list.
     */
    private fun extractOneDayAlarm(commutingPatternInfoMap: Map<WeekType, CommutingPatternInfo>?, baseTime: Long): List<CommutingTimeEvent> {
        val dayOfWeek = WeekType.getDayOfWeek(baseTime)

        if (commutingPatternInfoMap == null || !commutingPatternInfoMap.containsKey(dayOfWeek)) {
            return emptyList()
        }

        val patternInfo = commutingPatternInfoMap[dayOfWeek] ?: return emptyList()

        val leaveHomeTime = patternInfo.homeOutTime
        val leaveHomeTimeInMillis = leaveHomeTime.convertToDateTime(baseTime)
        val leavingHomeAlarm = CommutingTimeEvent(CommutingTimeEventState.BEFORE_COMMUTING_TO_WORK_TIME,
                leaveHomeTime,
                -1L, patternInfo.confidence.toFloat(),
                patternInfo.isEnoughSampling,
                patternInfo.id)
        // Each window spans TIME_EVENT_MARGIN on both sides, so a home-out time of 08:00 gives
        // 07:30 to 08:30.
        leavingHomeAlarm.startTime = leaveHomeTimeInMillis - TIME_EVENT_MARGIN
        leavingHomeAlarm.endTime = leaveHomeTimeInMillis + TIME_EVENT_MARGIN

        val alarmEventList = ArrayList<CommutingTimeEvent>()
        alarmEventList.add(leavingHomeAlarm)

        val leaveWorkTime = patternInfo.workOutTime
        var leaveWorkTimeInMillis = leaveWorkTime.convertToDateTime(baseTime)
        // A work-out time earlier than the home-out time is moved to the next day; home-out 20:00
        // with work-out 04:00 gives 04:00 on the following day.
        if (leaveWorkTimeInMillis < leaveHomeTimeInMillis) { // To verify cross-day timing.
            leaveWorkTimeInMillis += TimeUnit.DAYS.toMillis(1)
        }
        val leavingWorkAlarm = CommutingTimeEvent(CommutingTimeEventState.BEFORE_COMMUTING_TO_HOME_TIME,
                leaveWorkTime,
                -1L,
                patternInfo.confidence.toFloat(),
                patternInfo.isEnoughSampling,
                patternInfo.id)
        leavingWorkAlarm.startTime = leaveWorkTimeInMillis - TIME_EVENT_MARGIN
        leavingWorkAlarm.endTime = leaveWorkTimeInMillis + TIME_EVENT_MARGIN
        alarmEventList.add(leavingWorkAlarm)

        return alarmEventList
    }

    /**
     * Rebuilds each PendingIntent from the same action, package and request code used in
     * setupAlarms; PendingIntent matching ignores extras, so these match the ones originally set.
     * The alarm is cancelled and the PendingIntent itself is cancelled too.
     */
    private fun cancelAlarms() {
        if (mCommutingAlarmMap == null || mCommutingAlarmMap!!.size() == 0) {
            return
        }

        val am = mContext!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        val requestCodes = mCommutingAlarmMap!!.size()
        for (i in 0 until requestCodes) {
            val requestCode = mCommutingAlarmMap!!.keyAt(i)

            val intent = createAlarmIntent(requestCode)
            val pendingIntent = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            am.cancel(pendingIntent)
            pendingIntent.cancel()
        }

        mCommutingAlarmMap!!.clear()
    }

    private fun createAlarmIntent(requestCode: Int): Intent {
        return Intent(ALARM_TAG)
                .setPackage(mContext!!.packageName)
                .putExtra(EXTRA_REQUEST_CODE, requestCode)
                .putExtra(EXTRA_ALARM_TOKEN, mAlarmToken)
    }

    /**
     * Request codes are given in list order only to events whose window has not ended; with 14
     * events of which 3 have expired, codes 0 to 10 are used. RTC alarms do not wake the device,
     * and the window given to setWindow covers startTime to endTime.
     */
    private fun setupAlarms(commutingAlarmList: List<CommutingTimeEvent>, currentTime: Long): SparseArray<CommutingTimeEvent> {
        IaLog.d(LOG_TAG, "CommutingTimeEventMonitor::setupAlarms...")
        val commutingAlarmHashMap = SparseArray<CommutingTimeEvent>()

        val am = mContext!!.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        var requestCode = 0

        for (commutingAlarm in commutingAlarmList) {
            if (commutingAlarm.endTime < currentTime) {
                IaLog.w(LOG_TAG, "Skipping setting alarm for expired commuting time event, endTime = " + commutingAlarm.endTime + " currentTime = " + currentTime)
                continue
            }

            val intent = createAlarmIntent(requestCode)
            val pendingIntent = PendingIntent.getBroadcast(mContext, requestCode, intent, PendingIntent.FLAG_UPDATE_CURRENT)

            val duration = commutingAlarm.endTime - commutingAlarm.startTime
            am.setWindow(AlarmManager.RTC, commutingAlarm.startTime, duration, pendingIntent)
            commutingAlarmHashMap.put(requestCode, commutingAlarm)
            ++requestCode
        }

        return commutingAlarmHashMap
    }

    /**
     * The window is half-open, so delivery exactly at endTime is rejected; this matches
     * setupAlarms, which skips only events with endTime before currentTime.
     */
    private fun findEvent(requestCode: Int, currentTime: Long): CommutingTimeEvent? {
        if (mCommutingAlarmMap == null) {
            return null
        }

        val key = mCommutingAlarmMap!!.get(requestCode)
        return if (key != null && key.startTime <= currentTime && currentTime < key.endTime) key else null

    }

    /**
     * A to-home event is ignored when the latest place is HOME or NEAR_HOME, and a to-work event
     * when it is WORK or NEAR_WORK; any other pairing is kept.
     */
    private fun isIgnoreCondition(placeCategory: PlaceCategory, eventState: CommutingTimeEventState): Boolean {
        if (eventState === CommutingTimeEventState.BEFORE_COMMUTING_TO_HOME_TIME) {
            if (placeCategory === PlaceCategory.HOME || placeCategory === PlaceCategory.NEAR_HOME) {
                return true
            }
        } else if (eventState === CommutingTimeEventState.BEFORE_COMMUTING_TO_WORK_TIME) {
            if (placeCategory === PlaceCategory.WORK || placeCategory === PlaceCategory.NEAR_WORK) {
                return true
            }
        }

        return false
    }

    companion object {

        private val MAX_LOG_KEEP_TIME = TimeUnit.DAYS.toMillis(30)
        /**
         * Half-width of each alarm window, giving one-hour windows in total.
         */
        private val TIME_EVENT_MARGIN = TimeUnit.MINUTES.toMillis(30)

        private val EXTRA_REQUEST_CODE = "EXTRA_REQUEST_CODE"
        private val EXTRA_ALARM_TOKEN = "EXTRA_ALARM_TOKEN"
        /**
         * One action string serves both the receiver's IntentFilter and every alarm intent, so the
         * two must stay the same.
         */
        private val ALARM_TAG = CommutingTimeEventMonitor::class.java.canonicalName + ".ALARM"
    }
}

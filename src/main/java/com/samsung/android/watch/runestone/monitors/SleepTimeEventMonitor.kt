/*
 * Schedules wake-up alarms around each day's predicted bedtime and wakeup time, and stores a
 * sleep-time event when an alarm fires inside its window. Start prunes old stored events and
 * builds the schedule on the main handler: weekday sleep patterns are read, reduced by
 * SleepPatternHelper, expanded into paired before-bedtime and before-wakeup events, and each event
 * still open gets a windowed RTC_WAKEUP alarm. The request-code-to-event map is shared state:
 * scheduling replaces it, cancelling walks it, and AlarmReceiver looks events up in it. A
 * pattern-change broadcast rebuilds the schedule, and stop unregisters receivers and cancels every
 * alarm in the map.
 */
package com.samsung.android.watch.runestone.monitors

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler
import android.util.SparseArray
import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzer
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.contextEngine.SleepPatternAnalyzer
import com.samsung.android.watch.runestone.contextEngine.SleepPatternHelper
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.SleepPatternInfo
import com.samsung.android.watch.runestone.dataModel.SleepTimeEvent
import com.samsung.android.watch.runestone.dataModel.SleepTimeEventState
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.SleepTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.SleepTimeMonitorDataBase
import com.samsung.android.watch.runestone.utils.IaLog
import java.util.Collections
import java.util.concurrent.TimeUnit

class SleepTimeEventMonitor(context: Context, mainHandler: Handler) : ContextAnalyzer() {

    companion object {
        const val LOG_TAG = "RUNESTONE-SLEEP-TIME-EVENT-MONITOR"
        private const val EXTRA_REQUEST_CODE = "EXTRA_REQUEST_CODE"

        /**
         * Stored events older than this 30-day cutoff are deleted each time the monitor starts.
         */
        private val MAX_LOG_KEEP_TIME = TimeUnit.DAYS.toMillis(30)
        /**
         * Each event window runs from one hour before its time to one hour after, so it is two
         * hours wide.
         */
        private val TIME_EVENT_MARGIN = TimeUnit.HOURS.toMillis(1)

        private val ALARM_TAG = SleepTimeEventMonitor::class.java.canonicalName + ".ALARM"
        /**
         * Number of consecutive days expanded into events per schedule.
         */
        private val ALARM_SETUP_DAYS = 7
        private val REQUEST_CODE_SLEEP_CHECK : Int = 200
    }

    val mContext = context
    private val mMainHandler = mainHandler
    private val mSleepPatternReceiver = SleepPatternReceiver()
    private val mAlarmReceiver = AlarmReceiver()
    /**
     * Tracks the lazily registered AlarmReceiver so it is unregistered only if registered, because
     * unregisterReceiver throws for a receiver that is not registered.
     */
    private var mAlarmReceiverRegistered = false

    /**
     * Keys are request codes 0..n-1, assigned in list order to the scheduled events;
     * setupEventSchedule replaces the whole map.
     */
    private var mSleepTimeEventAlarmMap = SparseArray<SleepTimeEvent>()

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALWAYS
    }

    override fun init() {
        IaLog.d(LOG_TAG, "[SleepTimeEventMonitor] init")
    }

    override fun start() {
        IaLog.d(LOG_TAG, "[SleepTimeEventMonitor] begin start")

        if (!super.confirmRunningStatus(true)) {
            IaLog.w(LOG_TAG, "[SleepTimeEventMonitor] already started")
            return
        }

        // mIsRunning is checked again inside the post because stop may run before the queued work
        // does.
        mMainHandler.post {
            if (!mIsRunning) {
                return@post
            }
            val currentTime = System.currentTimeMillis()
            // For example, with currentTime at day 40 the cutoff is day 10, and older events are
            // removed.
            SleepTimeMonitorDataBase.getInstance(mContext).deleteSleepTimeEvent(currentTime - MAX_LOG_KEEP_TIME)

            setupEventSchedule(currentTime)
        }

        // Receivers are registered at once, before the posted schedule work has run.
        registerReceivers()
    }

    private fun registerReceivers() {
        AnalysisEventHelper.registerReceiver(mContext, "com.samsung.runestone.contextanalytics.analyzers.EVENT_CONTENT_CHANGED", SleepPatternAnalyzer::class.java, mSleepPatternReceiver)
    }

    private fun unregisterReceivers() {
        AnalysisEventHelper.unregisterReceiver(mContext, mSleepPatternReceiver)
        if (mAlarmReceiverRegistered) {
            mContext.unregisterReceiver(mAlarmReceiver)
            mAlarmReceiverRegistered = false
        }
    }

    override fun stop() {
        IaLog.d(LOG_TAG, "[SleepTimeEventMonitor] begin stop")

        if (!super.confirmRunningStatus(false)) {
            IaLog.w(LOG_TAG, "[SleepTimeEventMonitor] not started yet")
            return
        }

        unregisterReceivers()
        // Cancels the alarms recorded in the current map and then empties it.
        cancelAllAlarms()
    }

    override fun analyze() {
        IaLog.d(LOG_TAG, "analyze")
    }

    internal fun setupEventSchedule(currentTime: Long) {
        // Request codes restart at 0 on every rebuild, so the old alarms are cancelled first;
        // otherwise codes above the new list's size would keep firing.
        cancelAllAlarms()

        val sleepPatternInfoMap = LinkedHashMap<WeekType, SleepPatternInfo>()
        SleepTimeDataBase.getInstance(mContext).readSleepPatternInfoMap(sleepPatternInfoMap)
        val selectedSleepPatternInfo = SleepPatternHelper.selectConfidentSleepPatterns(sleepPatternInfoMap)
        // Seven days with both events for each matched weekday give at most 14 events, in day
        // order.
        val sleepAlarmList = extractSleepTimeEventAlarmList(selectedSleepPatternInfo, currentTime)

        for (alarm in sleepAlarmList) {
            IaLog.d(LOG_TAG, alarm.toString())
        }
        mSleepTimeEventAlarmMap = setupSleepTimeEventAlarms(sleepAlarmList, currentTime)
        for (index in 0 until mSleepTimeEventAlarmMap.size()) {
            val key = mSleepTimeEventAlarmMap.keyAt(index)
            IaLog.d(LOG_TAG, "RequestCode=" + key + ", " + mSleepTimeEventAlarmMap.get(key))
        }
    }

    private fun extractSleepTimeEventAlarmList(sleepPatternInfoMap: Map<WeekType, SleepPatternInfo>, currentTime: Long): List<SleepTimeEvent> {
        val sleepAlarmList: MutableList<SleepTimeEvent> = mutableListOf()
        val days: Long = TimeUnit.DAYS.toDays(ALARM_SETUP_DAYS.toLong())
        // Starts one day back, so the seven iterations cover yesterday through five days ahead,
        // and windows that are still open are included; setupSleepTimeEventAlarms drops the ones
        // that have ended.
        var startTime = currentTime - TimeUnit.DAYS.toMillis(1)
        var dayIndex: Long = 0

        while (dayIndex < days) {
            val alarm = extractOneDayAlarm(sleepPatternInfoMap, startTime)
            startTime += (TimeUnit.DAYS.toMillis(1))
            if (alarm != null) {
                sleepAlarmList.addAll(alarm)
            }
            dayIndex++
        }

        return sleepAlarmList
    }

    private fun extractOneDayAlarm(sleepPatternInfoMap: Map<WeekType, SleepPatternInfo>?, theTime: Long): List<SleepTimeEvent> {
        // The weekday of theTime selects the pattern; a weekday missing from the map yields no
        // events for that day.
        val thisDayOfWeek = WeekType.getDayOfWeek(theTime)
        if (sleepPatternInfoMap == null || sleepPatternInfoMap.containsKey(thisDayOfWeek) == false) {
            return Collections.emptyList()
        }
        val sleepPatternInfo: SleepPatternInfo? = sleepPatternInfoMap.get(thisDayOfWeek)
        sleepPatternInfo?.let {
            val bedtime: LocalTime = it.bedtime
            var bedtimeInMillis = bedtime.convertToDateTime(theTime)

            val wakeupTime: LocalTime = it.wakeupTime
            val wakeupTimeInMillis = wakeupTime.convertToDateTime(theTime)
            // Place the bedtime on the night leading up to the wakeup time
            if (bedtimeInMillis < wakeupTimeInMillis) {
                bedtimeInMillis += TimeUnit.DAYS.toMillis(1)
            }
            // If both times convert onto the same date D: bedtime 23:00 and wakeup 07:00 give
            // 23:00 on D-1; bedtime 01:00 and wakeup 08:00 first move to D+1, then back to 01:00
            // on D. An equal bedtime and wakeup gives a bedtime 24 hours before the wakeup.
            bedtimeInMillis -= TimeUnit.DAYS.toMillis(1)

            val sleepAlarmList: MutableList<SleepTimeEvent> = mutableListOf()
            // Both events carry the same pattern confidence, sampling flag and pattern id, so a
            // stored event can be traced back to its pattern.
            val bedtimeEvent = SleepTimeEvent(SleepTimeEventState.BEFORE_BEDTIME, bedtime, -1, sleepPatternInfo.confidence.toFloat(), sleepPatternInfo.isEnoughSampling, sleepPatternInfo.id).apply {
                // For a bedtime at 23:00, the window runs from 22:00 to midnight.
                startTime = bedtimeInMillis - TIME_EVENT_MARGIN
                endTime = bedtimeInMillis + TIME_EVENT_MARGIN
            }
            sleepAlarmList.add(bedtimeEvent)

            val wakeupEvent = SleepTimeEvent(SleepTimeEventState.BEFORE_WAKEUP_TIME, wakeupTime, -1, sleepPatternInfo.confidence.toFloat(), sleepPatternInfo.isEnoughSampling, sleepPatternInfo.id).apply {
                startTime = wakeupTimeInMillis - TIME_EVENT_MARGIN
                endTime = wakeupTimeInMillis + TIME_EVENT_MARGIN
            }
            sleepAlarmList.add(wakeupEvent)

            return sleepAlarmList
        }

        return Collections.emptyList()
    }

    private fun cancelAllAlarms() {
        val alarmManager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // An empty map means nothing is scheduled, so there is nothing to cancel.
        if (mSleepTimeEventAlarmMap == null || mSleepTimeEventAlarmMap.size() == 0) {
            IaLog.d(LOG_TAG, "there is no mSleepTimeEventAlarmMap.")
            return
        }
        for (index in 0 until mSleepTimeEventAlarmMap.size()) {
            val requestCode = mSleepTimeEventAlarmMap.keyAt(index)
            // The PendingIntent is rebuilt with the same action and request code used when
            // scheduling, because those identify it; the alarm and the PendingIntent are then both
            // cancelled.
            var checkUpgradeStatusIntent = Intent(ALARM_TAG)
            checkUpgradeStatusIntent.putExtra(EXTRA_REQUEST_CODE, requestCode)
            val checkUpgradeStatusPendingIntent = PendingIntent.getBroadcast(mContext, requestCode, checkUpgradeStatusIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            alarmManager.cancel(checkUpgradeStatusPendingIntent)
            checkUpgradeStatusPendingIntent.cancel()
        }

        mSleepTimeEventAlarmMap.clear()
    }

    private fun setupSleepTimeEventAlarms(sleepAlarmList: List<SleepTimeEvent>, currentTime: Long): SparseArray<SleepTimeEvent> {
        val sleepTimeEventAlarmMap: SparseArray<SleepTimeEvent> = SparseArray()

        val alarmManager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        var requestCode = 0
        for (alarm in sleepAlarmList) {
            // An event whose window has already closed is skipped without using a request code, so
            // the codes stay consecutive.
            if (alarm.endTime < currentTime) {
                continue
            }
            var checkUpgradeStatusIntent = Intent(ALARM_TAG)
            checkUpgradeStatusIntent.putExtra(EXTRA_REQUEST_CODE, requestCode)
            val checkUpgradeStatusPendingIntent = PendingIntent.getBroadcast(mContext, requestCode, checkUpgradeStatusIntent, PendingIntent.FLAG_UPDATE_CURRENT)
            // The receiver is registered only when the first alarm is set; on API 33 and later it
            // is registered as not exported, so other apps' broadcasts are not delivered to it.
            if (!mAlarmReceiverRegistered) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                    mContext.registerReceiver(mAlarmReceiver, IntentFilter(ALARM_TAG), Context.RECEIVER_NOT_EXPORTED)
                } else {
                    mContext.registerReceiver(mAlarmReceiver, IntentFilter(ALARM_TAG))
                }
                mAlarmReceiverRegistered = true
            }

            // setWindow lets the system deliver the alarm at any point between startTime and
            // endTime, which may wake the device.
            alarmManager.setWindow(AlarmManager.RTC_WAKEUP, alarm.startTime, alarm.endTime - alarm.startTime, checkUpgradeStatusPendingIntent)
            sleepTimeEventAlarmMap.put(requestCode, alarm)
            requestCode++
        }

        return sleepTimeEventAlarmMap
    }

    private fun findEvent(requestCode: Int, currentTime: Long): SleepTimeEvent? {
        var event: SleepTimeEvent? = null
        if (mSleepTimeEventAlarmMap == null) {
            return event
        }

        event = mSleepTimeEventAlarmMap.get(requestCode)
        if (event != null) {
            // The window is half-open, [startTime, endTime): with a window of 22:00–00:00,
            // delivery at 00:00 or later, or before 22:00, returns null.
            if ((event.startTime > currentTime) || (currentTime >= event.endTime)) {
                event = null
            }
        }

        return event
    }

    inner class SleepPatternReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // Rescheduling is posted to the main handler, so it runs in sequence with start's
            // posted work.
            if (intent != null && intent.action != null && mMainHandler != null) {
                IaLog.d(LOG_TAG, "[SleepPatternReceiver] Action=" + intent.action + ", categories=" + intent.categories.toString())
                mMainHandler.post {
                    if (mContext == null || !mIsRunning) {
                        return@post
                    }
                    val currentTime = System.currentTimeMillis()
                    setupEventSchedule(currentTime)
                }
            }
        }
    }

    inner class AlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }
            // Request codes start at 0, so an intent without the extra maps to -1 and finds no
            // event.
            val requestCode = intent.getIntExtra(EXTRA_REQUEST_CODE, -1)
            IaLog.d(LOG_TAG, "requestCode=" + requestCode)
            val currentTime = System.currentTimeMillis()
            val event = findEvent(requestCode, currentTime)
            if (event != null) {
                // The event's timestamp is set to the actual delivery time, not to its scheduled
                // time.
                event.timestamp = currentTime
                IaLog.d(LOG_TAG, event.toString())

                var latestEvent = SleepTimeMonitorDataBase.getInstance(mContext).readLatestSleepTimeEvent()
                // If the newest stored event already has this state, the new one is not stored; as
                // a result two before-bedtime or two before-wakeup events are never stored in a
                // row.
                if ((latestEvent != null) && (latestEvent.sleepTimeEventState == event.sleepTimeEventState)) {
                    IaLog.d(LOG_TAG, "already inserted SleepTimeEvent=" + event)
                    return
                }
                SleepTimeMonitorDataBase.getInstance(mContext).insertSleepTimeEvent(event)
                IaLog.d(LOG_TAG, "added SleepTimeEvent=" + event)
                // Listeners are told only when a new event has actually been inserted.
                AnalysisEventHelper.notifyContentChanged(mContext, SleepTimeEventMonitor::class.java)
            }
        }
    }
}

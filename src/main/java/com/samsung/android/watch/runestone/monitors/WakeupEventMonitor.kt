/*
 * Watches sensor wakeup broadcasts and decides whether each one is a real wakeup by comparing it
 * with the learned sleep pattern for that day of the week. Accepted wakeups are stored in the
 * wakeup monitor database, announced as a content change and sent to the mobile side as a
 * tpo_context_event. The sensor receiver defers its work to mMainHandler. A wakeup within the
 * pattern window is recorded at once. A wakeup earlier than the window schedules an alarm 30
 * minutes out, and CheckSleepTimeRatioAlarmReceiver records it only if no sleep was logged after
 * it. start sets monitorStartTime, which the receiver uses to drop early broadcasts, and init must
 * run before the first alarm is set because the alarm receiver is lateinit.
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

import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzer
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.contextEngine.SleepPatternHelper
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.SleepPatternInfo
import com.samsung.android.watch.runestone.dataModel.SleepTimeStats
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.dataModel.WakeupEvent
import com.samsung.android.watch.runestone.dataModel.WakeupEventState
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.SleepTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.WakeUpTimeMonitorDataBase
import com.samsung.android.watch.runestone.mobileSync.MobileDataGenerator
import com.samsung.android.watch.runestone.mobileSync.MobileDataKeyItem
import com.samsung.android.watch.runestone.mobileSync.RunestoneDateLayerManager
import com.samsung.android.watch.runestone.sensor.RunestoneSleepSensorManager
import com.samsung.android.watch.runestone.utils.DeviceUtil
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.concurrent.TimeUnit

import org.json.JSONArray
import org.json.JSONObject

/**
 * Runs as an always-on analyzer. start and stop return early when confirmRunningStatus reports
 * false, so repeated calls do not register or unregister receivers twice.
 */
class WakeupEventMonitor(context: Context, mainHandler: Handler) : ContextAnalyzer() {

    val LOG_TAG = "RUNESTONE-WAKEUP-MONITOR"

    val mContext: Context = context
    private val mMainHandler: Handler = mainHandler

    /**
     * Each generated event expires one hour after its wakeup timestamp, and that expiry is also
     * passed to the mobile sync call.
     */
    private val EXPIRED_TIME_IN_MILLIS: Long = TimeUnit.HOURS.toMillis(1)
    /**
     * Lower edge of the acceptance window. A sensor wakeup whose local time falls before the
     * pattern's wakeup time minus this value is treated as a possible false wakeup.
     */
    val EARLY_WAKEUP_TIME_IN_MILLIS: Long = TimeUnit.HOURS.toMillis(1)
    private val EXTRE_EARLY_WAKEUP_TIME_IN_MILLIS: Long = TimeUnit.HOURS.toMillis(2)
    /**
     * Upper edge of the window. With a pattern wakeup of 07:00, a wakeup from 06:00 through 11:00
     * inclusive is accepted at once.
     */
    val LATER_WAKEUP_WINDOW_TIME_IN_MILLIS: Long = TimeUnit.HOURS.toMillis(4)

    private val mSensorWakeupEventReceiver: SensorWakeupEventReceiver = SensorWakeupEventReceiver()
    private lateinit var mCheckSleepRatioAlarmReceiver: CheckSleepTimeRatioAlarmReceiver
    /**
     * Set in start and read by the sensor receiver, which discards broadcasts arriving within two
     * minutes of this time.
     */
    private var monitorStartTime: Long = 0
    /**
     * Keeps the alarm receiver registered only once across many alarms, and lets stop unregister
     * it only when it was actually registered, since unregistering an unknown receiver throws.
     */
    private var mAlarmReceiverRegistered = false

    private val ALARM_TAG = WakeupEventMonitor::class.java.canonicalName + ".ALARM"
    private val EXTRA_WAKEUP_TIME = "EXTRA_WAKEUP_TIME"
    private val ALARM_REQUEST_TYPE = "EXTRA_REQUEST_TYPE"

    val ALARM_TYPE_EARLY_WAKEUP = 101
    private val ALARM_TYPE_EXTRA_EARLY_WAKEUP = 102

    override fun analyze() {
        IaLog.d(LOG_TAG, "[WakeupEventMonitor] analyze")
    }

    override fun init() {
        IaLog.d(LOG_TAG, "[WakeupEventMonitor] init")
        // Created here rather than at construction, so setAlarmForCheckingSleepTimeRatio would
        // throw UninitializedPropertyAccessException if it ran before init.
        mCheckSleepRatioAlarmReceiver = CheckSleepTimeRatioAlarmReceiver()
    }

    override fun stop() {
        IaLog.d(LOG_TAG, "[WakeupEventMonitor] stop entry")
        if (!confirmRunningStatus(false)) {
            IaLog.w(LOG_TAG, "[WakeupEventMonitor] not started yet")
            return
        }

        AnalysisEventHelper.unregisterReceiver(mContext, mSensorWakeupEventReceiver)
        if (mAlarmReceiverRegistered) {
            mContext.unregisterReceiver(mCheckSleepRatioAlarmReceiver)
            mAlarmReceiverRegistered = false
        }
    }

    override fun start() {
        IaLog.d(LOG_TAG, "[WakeupEventMonitor] start entry")
        if (!confirmRunningStatus(true)) {
            IaLog.w(LOG_TAG, "[WakeupEventMonitor] already started")
            return
        }
        // The timestamp is taken before registering, so any broadcast delivered immediately on
        // registration falls inside the two-minute ignore window.
        monitorStartTime = TimeUtils.getCurrentTimeInMillisecond()
        AnalysisEventHelper.registerCommonReceiver(mContext,
                "com.samsung.runestone.sleep.sensor.WAKEUP",
                RunestoneSleepSensorManager::class.java.simpleName,
                mSensorWakeupEventReceiver)
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALWAYS
    }

    /**
     * Both callers pass confidence 1.0. For example, a wakeup at 07:10 yields an event that
     * expires at 08:10. The database insert happens before the sync, so the event is stored even
     * when the sync is skipped.
     */
    fun generateWakeUpEvent(wakeupTimeInMillis: Long, confidence: Float) {
        val wakeupEvent = WakeupEvent()
        wakeupEvent.wakeupTimestamp = wakeupTimeInMillis
        wakeupEvent.confidence = confidence
        wakeupEvent.expiredTime = wakeupTimeInMillis + EXPIRED_TIME_IN_MILLIS
        wakeupEvent.wakeupEventState = WakeupEventState.WAKEUP
        WakeUpTimeMonitorDataBase.getInstance(mContext).dbMonitorInsertWakeupEvent(wakeupEvent)
        AnalysisEventHelper.notifyContentChanged(mContext, WakeupEventMonitor::class.java)
        syncWholeWakeupDataToMobile(mContext, wakeupEvent) // sync to runestone mobile
    }

    /**
     * Returns a one-element array holding a single tpo_context_event object, whose list holds
     * exactly one WAKEUP entry carrying the event's time and expiry.
     */
    fun prepareSyncWakeupJsonData(wakeupEvent: WakeupEvent) : JSONArray {
        val jsonArray = org.json.JSONArray()

        val tpoContextEventObj = JSONObject()
        tpoContextEventObj.put(MobileDataKeyItem.MOBILE_SYNC_DATA_NAME_KEY, "tpo_context_event")
        tpoContextEventObj.put(MobileDataKeyItem.MOBILE_SYNC_VERSION_KEY, "1.0")

        val tpoContextEventListObj = org.json.JSONArray()
        val tpoContextEventListChildObj = JSONObject()

        tpoContextEventListChildObj.put("category", TpoContextEvent.TpoContext.Category.OCCASION.toString())
        tpoContextEventListChildObj.put("subcategory", TpoContextEvent.TpoContext.Subcategory.WAKEUP.toString())
        tpoContextEventListChildObj.put("tpo_context", TpoContextEvent.TpoContext.WAKEUP.toString())
        tpoContextEventListChildObj.put("is_trigger_context", 1)
        tpoContextEventListChildObj.put("time", wakeupEvent.wakeupTimestamp)
        tpoContextEventListChildObj.put("expired_time", wakeupEvent.expiredTime)
        tpoContextEventListObj.put(tpoContextEventListChildObj)

        tpoContextEventObj.put(MobileDataKeyItem.MOBILE_SYNC_DATA_LIST_KEY, tpoContextEventListObj)
        jsonArray.put(tpoContextEventObj)
        return jsonArray
    }

    /**
     * Sends nothing if the mobile side already delivered a wakeup today. Otherwise it wraps the
     * payload in an envelope with the send time, a hashed device id and the data array.
     */
    fun syncWholeWakeupDataToMobile(context: Context, wakeupEvent: WakeupEvent) {
        if (isReceivedWakeupOnTheDay()) {
            IaLog.w(LOG_TAG, "already received wakeup event on the day, skip to send wakeup event today")
            return
        }

        IaLog.d(LOG_TAG, "sync the wakeup event (real data) to mobile")

        val jsonArray = prepareSyncWakeupJsonData(wakeupEvent)
        val jsonObj = JSONObject()
        val androidId = DeviceUtil.getAndroidId(context)
        var deviceId: String? = null
        try {
            // The hash is attempted only when an Android id exists. A thrown exception leaves
            // deviceId null, and the envelope then carries an empty device_id.
            if (androidId != null) {
                deviceId = DeviceUtil.generateStrongDeviceIDHash(androidId)
            }
        } catch (e: Exception) {
            IaLog.e(MobileDataGenerator.LOG_TAG, e.localizedMessage)
        }

        jsonObj.put("timestamp", System.currentTimeMillis())
        if (deviceId == null) {
            jsonObj.put("device_id", "")
        } else {
            IaLog.e(RunestoneDateLayerManager.LOG_TAG, "Device id is: $deviceId")
            jsonObj.put("device_id", deviceId)
        }
        jsonObj.put("data", jsonArray)

        val expiredTime = wakeupEvent.expiredTime
        IaLog.d(LOG_TAG, "whole rsp wake up data to mobile = ${jsonObj.toString()}")
        // If RunestoneDateLayerManager.instance is null, the safe call skips sending without any
        // error.
        RunestoneDateLayerManager.instance?.sendContextData(context, jsonObj.toString(), expiredTime)
    }

    /**
     * check already received wakeup event of today directly from mobile
     */
    fun isReceivedWakeupOnTheDay() : Boolean {
        // check wake-up status
        val latestWakeupTimeFromPref = PreferenceKeyManager.getReceivedWakeupTimeFromPreference(mContext)
        // A negative stored time means no wakeup has been received from mobile yet.
        if (latestWakeupTimeFromPref < 0) {
            return false
        }

        val currentTime = TimeUtils.getCurrentTimeInMillisecond()
        val dateBeginOfReceivedWakeup = TimeUtils.get0ClockOfDate(latestWakeupTimeFromPref)
        IaLog.d(LOG_TAG, "last time received the wakeup event from mobile =  " + TimeUtils.getLocalDateTimeStr(latestWakeupTimeFromPref))
        // Compares the start of both calendar days. A wakeup received yesterday at 23:50 checked
        // today at 00:10 gives different midnights, so the result is false.
        return (dateBeginOfReceivedWakeup == TimeUtils.get0ClockOfDate(currentTime))
    }

    /**
     * Returns false when the database holds no event, so the first wakeup ever is never blocked.
     * Only the sensor path consults this check.
     */
    fun isGenerateWakeupOnTheDay(): Boolean {
        val currentLatestWakeupEvent = WakeUpTimeMonitorDataBase.getInstance(mContext).dbMonitorReadLatestWakeupEvent()

        if (currentLatestWakeupEvent != null) {
            val currentTime = TimeUtils.getCurrentTimeInMillisecond()
            val dateBeginOfCurrentWakeup = TimeUtils.get0ClockOfDate(currentLatestWakeupEvent.wakeupTimestamp)
            val todayBeginOfCurrent = TimeUtils.get0ClockOfDate(currentTime)
            return dateBeginOfCurrentWakeup == todayBeginOfCurrent
        }
        return false
    }

    private inner class SensorWakeupEventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            // mMainHandler is non-null by type, so only a missing intent or action leads to this
            // return.
            if (intent == null
                    || intent.action == null
                    || mMainHandler == null) {
                return
            }

            // ignore the wakeup event received when monitor just registered
            if (TimeUtils.getCurrentTimeInMillisecond() - monitorStartTime
                    < TimeUnit.MINUTES.toMillis(2)) {
                IaLog.f(LOG_TAG, "wakeup event received when just registered, ignore")
                return
            }

            // Stays -1 when the intent has no extras. Bundle.getLong returns 0 when extras exist
            // but lack the key.
            var wakeupTimeInMillis: Long = -1
            val extra = intent.extras

            if (extra != null) {
                wakeupTimeInMillis = extra.getLong("Wakeup_Time")
            }

            IaLog.f(LOG_TAG, "Action=" + intent.action + ", categories=" + intent.categories.toString()
                    + ", wakeup time=" + wakeupTimeInMillis)

            // step 1: check the WakeUpEvent exists today or not
            mMainHandler.post {
                if (mContext == null) { return@post }

                // At most one event per calendar day is produced on this path. A later sensor
                // wakeup on the same day is dropped.
                val isTheDayReceivedWakeUpEvent = isGenerateWakeupOnTheDay()
                if (isTheDayReceivedWakeUpEvent) {
                    return@post
                }

                // step 2: select one sleep pattern and compare with current receiving wakeup event
                val sleepTimeStatsList = LinkedHashMap<WeekType, SleepPatternInfo>()
                // The broadcast context is force-unwrapped here, so a null context throws inside
                // the posted block.
                SleepTimeDataBase.getInstance(context!!).readSleepPatternInfoMap(sleepTimeStatsList)

                // With no stored sleep patterns the broadcast is ignored and no alarm is set.
                if (sleepTimeStatsList.size > 0) {
                    val currentDayOfWeek = WeekType.getDayOfWeek(wakeupTimeInMillis)
                    val baseSleepPatternForWakeup = SleepPatternHelper.selectConfidentSleepPatternByDayOfWeek(sleepTimeStatsList,
                            currentDayOfWeek)

                    // step 3: check the condition of generation of the WakeUpEvent
                    if (baseSleepPatternForWakeup != null) {
                        val baseDateTime = baseSleepPatternForWakeup.wakeupTime.timeInMillis
                        // The sensor timestamp is turned into a LocalTime in the device's
                        // timezone, so it is compared in the same form as the pattern's
                        // wakeupTime.
                        val wakeupTimeBase = LocalTime.fromDateTimeWithTimeZone(wakeupTimeInMillis,
                                TimeUtils.getLocaleTimezone()).timeInMillis

                        IaLog.f(LOG_TAG, "baseDateTime:$baseDateTime, wakeupTimeBase:$wakeupTimeBase")

                        // Example with a pattern wakeup of 07:00: 06:30 is accepted immediately
                        // and 05:30 leads to an alarm. A time of 12:00 matches neither branch and
                        // is dropped without any log.
                        if (wakeupTimeBase in (baseDateTime - EARLY_WAKEUP_TIME_IN_MILLIS)
                                ..(baseDateTime + LATER_WAKEUP_WINDOW_TIME_IN_MILLIS)) {
                            // step 4: receive real wakeupTime
                            generateWakeUpEvent(wakeupTimeInMillis, 1.0f)
                        } else if (wakeupTimeBase < (baseDateTime - EARLY_WAKEUP_TIME_IN_MILLIS)){
                            // step 5: assume wakeup event
                            IaLog.f(LOG_TAG, "Set alarm for early wakeup")
                            // The alarm carries the original sensor wakeup time, so the event
                            // generated later keeps that timestamp rather than the alarm time.
                            setAlarmForCheckingSleepTimeRatio(context,
                            TimeUnit.MINUTES.toMillis(30),
                                    wakeupTimeInMillis,
                                    ALARM_TYPE_EARLY_WAKEUP)
                        }
                    } else {
                        IaLog.f(LOG_TAG, "No confident sleep pattern")
                    }
                }
            }

        }
    }

    internal fun setAlarmForCheckingSleepTimeRatio(context: Context?,
                                                          delayTimeInMillis: Long,
                                                          wakeupTime: Long,
                                                          alarmRequestType: Int) {
        // A null context or a non-positive delay schedules nothing, and the alarm receiver is not
        // registered either.
        if (context == null || delayTimeInMillis <= 0) {
            return
        }

        val intentFilter = Intent(ALARM_TAG)
        intentFilter.setPackage(context.packageName)
        intentFilter.putExtra(EXTRA_WAKEUP_TIME, wakeupTime)
        intentFilter.putExtra(ALARM_REQUEST_TYPE, alarmRequestType)

        // Request code 0 with the same action matches any earlier alarm, because PendingIntent
        // matching ignores extras. FLAG_CANCEL_CURRENT therefore replaces a pending check, and
        // only the latest early wakeup is checked.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intentFilter, PendingIntent.FLAG_CANCEL_CURRENT)

        // register an receiver for checking the sleep time ration in background
        if (!mAlarmReceiverRegistered) {
            // Android 13 and later require an export flag for runtime-registered receivers.
            // RECEIVER_NOT_EXPORTED keeps other apps from triggering this alarm action.
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
                mContext.registerReceiver(mCheckSleepRatioAlarmReceiver, IntentFilter(ALARM_TAG),
                        Context.RECEIVER_NOT_EXPORTED)
            } else {
                mContext.registerReceiver(mCheckSleepRatioAlarmReceiver, IntentFilter(ALARM_TAG))
            }
            mAlarmReceiverRegistered = true
        }
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager

        val triggerAtMillis = System.currentTimeMillis() + delayTimeInMillis
        // An RTC alarm does not wake the device, so the check may run after the 30 minutes once
        // the device is next awake. On newer Android versions set may also deliver inexactly.
        alarmManager.set(AlarmManager.RTC, triggerAtMillis, pendingIntent)
    }

    inner class CheckSleepTimeRatioAlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null) {
                return
            }

            // Missing extras give -1 for both values, and -1 would then be passed on as the wakeup
            // time.
            var wakeupTime = intent.getLongExtra(EXTRA_WAKEUP_TIME, -1)
            var requestType = intent.getIntExtra(ALARM_REQUEST_TYPE, -1)

            IaLog.f(LOG_TAG, "early wakeup alarm reached")

            mMainHandler.post {
                // look for sleep recorded after the wakeup time
                val latestSleepTimeList = ArrayList<SleepTimeStats>()
                // The list is filled with sleep records tied to times after the wakeup. If any
                // exist, the earlier wakeup is discarded.
                SleepTimeDataBase.getInstance(context!!).readSleepTimeStatsListByTime(latestSleepTimeList, wakeupTime)

                // sleeping again means the earlier wakeup was not real
                if (latestSleepTimeList.size > 0) {
                    IaLog.f(LOG_TAG, "detect sleep again, not need generate wakeup, sleep time:${latestSleepTimeList.last().startTime}")
                } else {
                    IaLog.f(LOG_TAG, "real wakeup")
                    // This path does not call isGenerateWakeupOnTheDay, so it can add an event
                    // even if one was stored earlier the same day.
                    generateWakeUpEvent(wakeupTime, 1.0f)
                }
            }

        }
    }
}

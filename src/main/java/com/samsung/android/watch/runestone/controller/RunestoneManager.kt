/*
 * Drives the runestone service lifecycle on the watch and seeds test data. enableRunestoneService
 * first checks stored preferences. It then queues a login-status job, and the job's callback
 * either starts the monitors and resumes the service or clears the account state and calls
 * disableRunestoneService. While no runestone id is stored, a repeating register alarm fires
 * AlarmBroadcastReceiver, which calls enable again until an id exists and then cancels the alarm.
 * The isEnabling flag and the first stored mContext are shared by these paths and callbacks. The
 * two test helpers write fixed supported-app and sensitive-info rows and a simulated day of TPO
 * contexts and app usage.
 */
package com.samsung.android.watch.runestone.controller

import android.annotation.SuppressLint
import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.net.Uri

import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.InferenceEngineManager
import com.samsung.android.watch.runestone.contextEngine.RunestoneServiceStatusAndModeManager
import com.samsung.android.watch.runestone.dataModel.AppUsageLog
import com.samsung.android.watch.runestone.dataModel.CommutingEvent
import com.samsung.android.watch.runestone.dataModel.CommutingEventState
import com.samsung.android.watch.runestone.dataModel.CommutingTimeEvent
import com.samsung.android.watch.runestone.dataModel.CommutingTimeEventState
import com.samsung.android.watch.runestone.dataModel.CurrentPlaceLog
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceRegisteredType
import com.samsung.android.watch.runestone.dataModel.SleepTimeEvent
import com.samsung.android.watch.runestone.dataModel.SleepTimeEventState
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.dataModel.WakeupEvent
import com.samsung.android.watch.runestone.dataModel.WakeupEventState
import com.samsung.android.watch.runestone.databaseManager.accessControl.SensitiveInfoDataBase
import com.samsung.android.watch.runestone.databaseManager.accessControl.SupportAppDataBase
import com.samsung.android.watch.runestone.databaseManager.logging.AppUsageDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.TpoContextDataBase
import com.samsung.android.watch.runestone.mobileSync.RunestoneDateLayerManager
import com.samsung.android.watch.runestone.mobileSync.RunestoneModeMonitor
import com.samsung.android.watch.runestone.monitors.TpoEventGenerator
import com.samsung.android.watch.runestone.monitors.devicemonitor.BluetoothEventMonitor
import com.samsung.android.watch.runestone.samsungAccount.AccountUtil
import com.samsung.android.watch.runestone.samsungAccount.RunestoneSAManager
import com.samsung.android.watch.runestone.samsungAccount.RunestoneTaskManager
import com.samsung.android.watch.runestone.samsungAccount.SAResult
import com.samsung.android.watch.runestone.serverinterface.sensitiveInfo
import com.samsung.android.watch.runestone.serverinterface.supportedApp
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.settingInterface.runestoneSettingServiceResponseCb
import com.samsung.android.watch.runestone.utils.DeviceInfo
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.RunestoneInternerError

import java.time.LocalDate
import java.time.LocalDateTime
import java.time.ZoneId
import java.util.concurrent.TimeUnit

@SuppressLint("LongLogTag")
object RunestoneManager {
    private var LOG_TAG = "RUNESTONE-FRAMEWORK"
    /**
     * The same value is both the first delay and the repeat period of the register alarm:
     * 3,600,000 ms. It is used when the alarm is first armed and after a failed resume while the
     * network is up.
     */
    val REGISTER_TIME_ONE_HOUR_MS = TimeUnit.HOURS.toMillis(1)
    /**
     * The 18,000,000 ms interval, used after a failed resume when DeviceInfo reports no network,
     * so retries are spaced out while offline.
     */
    val REGISTER_TIME_FIVE_HOURS_MS = TimeUnit.HOURS.toMillis(5)
    /**
     * Holds the interval of the register alarm that is currently armed, and is reset to 0 on
     * cancel. In this object it is only read by the cancel log line.
     */
    var mRegisterAlarmTimes : Long = 0
    /**
     * Stops a second enable while a login-status job or resume request is still pending. It is set
     * only after the preference checks pass, and every branch of the callbacks clears it again, as
     * does disableRunestoneService.
     */
    var isEnabling = false

    /**
     * Keeps the first context that enableRunestoneService sees and never replaces it.
     * tpoContextSimulationAppTest dereferences it with !!, so enable must have run at least once
     * before that helper.
     */
    var mContext: Context? = null

    /**
     * enableRunestoneService
     * enable runestone service, check SA sign in status and resume runestone service.
     * @param context : runestone client application context
     */
    @Synchronized
    fun enableRunestoneService(context: Context) {
        // The method is @Synchronized, but its real work finishes later in callbacks after the
        // lock is released. isEnabling is what keeps a concurrent or repeated call from starting a
        // second job.
        IaLog.i(LOG_TAG, "enable runestone service")

        if (isEnabling) {
            IaLog.e(LOG_TAG, "it's enabling!")
            return
        }

        // Later calls keep the first context. The callbacks below mix the captured parameter with
        // this stored one.
        if (mContext == null) {
            mContext = context
        }

        // Returns only when both conditions hold: the mobile side is not running and no runestone
        // id is stored. For example, the mobile side is off but an id is present, so the call goes
        // on. This return comes before isEnabling is set, so there is nothing to reset.
        if (!PreferenceKeyManager.getRunestoneIsMobileRunningFromPreference(context) && PreferenceKeyManager.getRunestoneIdFromPreference(context).isEmpty()) {
            IaLog.e(LOG_TAG, "mobile 's runestone status is not turn on and watch runestone not enabled")
            return
        }

        // Set only after the early returns above, so those paths leave the flag false and a later
        // call is not blocked.
        isEnabling = true
        // The status and mode manager is initialized before the pause check, so this happens even
        // when the user has paused the service.
        RunestoneServiceStatusAndModeManager.initialize(mContext!!)
        // check runestone have been paused by user or not
        if (PreferenceKeyManager.getRunestonePausedFromPreference(mContext!!)) {
            IaLog.e(LOG_TAG, "runestone has been paused by user, do nothing")
            isEnabling = false
            return
        }
        // Obtains the data layer manager before the login job is queued. disableRunestoneService
        // terminates it.
        RunestoneDateLayerManager.getInstance(context)
        // Sign-in status arrives asynchronously in onFinished. NONE_ERROR is treated as signed in,
        // and any other error code takes the sign-out branch.
        RunestoneTaskManager.instance!!.addJob(context, "type_login_status", object : SAResult() {
            override fun onFinished(errorCode: RunestoneInternerError) {
                if (errorCode == RunestoneInternerError.NONE_ERROR) {   // SignIn
                    IaLog.d(LOG_TAG, "SA is sign in")

                    // The inference engine, mode monitor and Bluetooth monitor start on every
                    // confirmed sign-in, whether or not an id is already stored.
                    InferenceEngineManager.getInstance(context)
                    RunestoneModeMonitor.runestoneModeMonitorInit(context)
                    BluetoothEventMonitor.getInstance(context).start()

                    // An empty stored id means the device is not registered yet, so the service is
                    // resumed. A non-empty id skips the resume entirely.
                    if (PreferenceKeyManager.getRunestoneIdFromPreference(context).isEmpty()) {
                        IaLog.d(LOG_TAG, "continue to resume service")
                        // The alarm is armed before the resume request is sent, so a retry exists
                        // even if the callback never comes. Re-arming with the same PendingIntent
                        // replaces any earlier alarm, because AlarmManager cancels an existing
                        // alarm for the same intent.
                        startRegisterAlarm(REGISTER_TIME_ONE_HOUR_MS, context.applicationContext)
                        RunestoneSettingService.resumeRunestoneService(context, 0, object : runestoneSettingServiceResponseCb() {
                            override fun runestoneSettingServiceResponse(errorCode: RunestoneInternerError) {
                                IaLog.d(LOG_TAG, "finished to resume service: $errorCode")
                                // Cleared on success and on failure alike, so the next alarm
                                // firing can run enable again.
                                isEnabling = false

                                // On failure the alarm is re-armed with an interval chosen by
                                // network state: 1 hour when connected, 5 hours when not. On
                                // success the alarm is cancelled, because the receiver is no
                                // longer needed.
                                if (errorCode != RunestoneInternerError.NONE_ERROR) {
                                    if (DeviceInfo.getNetworkStatus(context)) {
                                        startRegisterAlarm(REGISTER_TIME_ONE_HOUR_MS, context.applicationContext)
                                    }else{
                                        startRegisterAlarm(REGISTER_TIME_FIVE_HOURS_MS, context.applicationContext)
                                    }
                                }else{
                                    cancelRegisterAlarm(context.applicationContext)
                                }
                            }
                        })
                    } else {
                        // Already registered: nothing is resumed, and the register alarm is left
                        // as it is.
                        IaLog.d(LOG_TAG, "runestone service is enabled")
                        isEnabling = false
                    }
                } else {   // SignOut
                    IaLog.e(LOG_TAG, "SA not sign in")
                    // The account state is cleared only when an id was stored. A device that is
                    // signed out and was never registered just drops the flag.
                    if(!PreferenceKeyManager.getRunestoneIdFromPreference(mContext!!).isEmpty()){
                        // The token, sign-in flag, TNC flag and MCC are cleared before
                        // disableRunestoneService runs, so the service reset is sent after the
                        // account state is gone.
                        RunestoneSAManager.getInstance()?.clearTokenToPreference()
                        AccountUtil.setSignInStatus(mContext!!, false)
                        AccountUtil.setTNCStatus(mContext!!, false)
                        AccountUtil.setSAMcc(mContext!!, "")
                        disableRunestoneService(context)
                    }

                    // Also reached after disableRunestoneService has already cleared the flag.
                    // Setting it again is harmless and covers the case where no id was stored.
                    isEnabling = false
                }
            }
        })
    }

    /**
     * disableRunestoneService
     * disable runestone service, terminate the data layer manager and notify the service reset
     * @param context : runestone client application context
     */
    fun disableRunestoneService(context: Context) {
        // Not @Synchronized, and it can be called directly or from the sign-out callback. It
        // clears isEnabling, but a login job that is still queued may deliver its callback
        // afterwards.
        IaLog.d(LOG_TAG, "disable runestone service")

        isEnabling = false
        // The alarm is cancelled first, because otherwise its receiver would call
        // enableRunestoneService again after the reset.
        cancelRegisterAlarm(context)
        RunestoneDateLayerManager.terminate()
        // Broadcasts RUNESTONE_SERVICE_RESET under the service-status-changed event name through
        // AnalysisEventHelper, for whatever listens for that event.
        AnalysisEventHelper.notifyCommonEvent(context, "com.samsung.runestone.contextanalytics.analyzers.EVENT_RUNESTONE_SERVICE_STATUS_CHANGED", "RUNESTONE_SERVICE_RESET")
    }

    /**
     * Receives the broadcast sent by the register alarm's PendingIntent. onReceive logs the action
     * but does not check it before acting.
     */
    class AlarmBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            IaLog.d(LOG_TAG, "received register alarm")
            IaLog.d(LOG_TAG, "action=" + intent.action)

            // A registered user no longer needs the register alarm
            if (PreferenceKeyManager.getRunestoneIdFromPreference(context).isNotEmpty()) {
                // Once an id is stored, the repeating alarm has no purpose, so it is cancelled
                // here rather than firing forever.
                cancelRegisterAlarm(context.applicationContext)
            } else {
                // Retries registration. enable may still return early if a job is pending, if the
                // preference checks fail, or if the user paused the service.
                enableRunestoneService(context.applicationContext)
            }
        }

        companion object {
            /**
             * getAlarmPendingIntent builds its intent from this action, so start and cancel always
             * address the same PendingIntent.
             */
            const val ACTION_ALARM = "com.samsung.android.watch.runestone.controller.REGISTER_CHECK_ALARM"
        }
    }

    /**
     * Each call builds an intent with the same action and package and request code 0. Intent
     * matching therefore resolves to the same PendingIntent, which is why cancelling with a
     * freshly built one removes an alarm set by an earlier call.
     */
    private fun getAlarmPendingIntent(context: Context?): PendingIntent {
        val i = Intent(AlarmBroadcastReceiver.ACTION_ALARM)
        // Setting the package limits delivery to receivers inside this app.
        i.setPackage(context?.packageName)
        return PendingIntent.getBroadcast(context, 0, i, PendingIntent.FLAG_UPDATE_CURRENT)
    }

    /**
     * cancelRegisterAlarm/startRegisterAlarm
     * cancel and start the repeating alarm which triggers the register check broadcast.
     * @param context : runestone client application context
     */
    internal fun cancelRegisterAlarm(context: Context) {
        // Logs the interval that was armed before it is reset. A value of 0 means nothing was
        // recorded as armed.
        IaLog.f(LOG_TAG, "cancel the  register alarm with  " + mRegisterAlarmTimes)
        mRegisterAlarmTimes = 0
        val intent = getAlarmPendingIntent(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // AlarmManager.cancel removes the schedule, and PendingIntent.cancel invalidates the
        // intent itself, so the next getBroadcast creates a new one.
        am.cancel(intent)
        intent.cancel()
    }

    /**
     * isRestart defaults to false, and the calls in this object never pass true. They rely on
     * AlarmManager replacing an alarm that has the same PendingIntent.
     */
    private fun startRegisterAlarm(registerAlarmTimes: Long, context: Context, isRestart: Boolean = false) {
        IaLog.f(LOG_TAG, "start register alarm with  $registerAlarmTimes")
        if (isRestart) {
            // first cancel the register check one
            cancelRegisterAlarm(context)
        }
        // Records the interval only for the log in cancelRegisterAlarm.
        mRegisterAlarmTimes = registerAlarmTimes
        val intent = getAlarmPendingIntent(context)
        val am = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC uses wall-clock time and does not wake the device, so a firing that falls while the
        // device is asleep waits until it next wakes. For example, with 3,600,000 ms at time T,
        // the first firing is at T+1h and then about hourly. Since API 19 repeating alarms are
        // inexact.
        am.setRepeating(AlarmManager.RTC, System.currentTimeMillis() + registerAlarmTimes, registerAlarmTimes, intent)
    }

    /**
     * startKeepAliveService/stopKeepAliveService
     * start and stop [KeepAliveService].
     * @param context : runestone client application context
     */
    fun startKeepAliveService(context: Context) {
        // KeepAliveService is addressed by class, so stopKeepAliveService targets the same
        // component that this starts.
        context.startService(Intent(context, KeepAliveService::class.java))
    }

    /**
     * startKeepAliveService/stopKeepAliveService
     * start and stop [KeepAliveService].
     * @param context : runestone client application context
     */
    fun stopKeepAliveService(context: Context) {
        // Uses an intent for the same component as startKeepAliveService. Stopping a service that
        // is not running has no effect.
        context.stopService(Intent(context, KeepAliveService::class.java))
    }

    /**
     * Marks the device as running with a fixed non-empty id. After this the receiver cancels the
     * register alarm, and a signed-in enable skips the resume.
     */
    fun testSendEventToSetting(context: Context){
        PreferenceKeyManager.setRunestoneStatusToPreference(context, true)
        PreferenceKeyManager.setRunestoneIdToPreference(context, "abcdefgh")
        // Both tables are cleared first, so calling this twice does not leave duplicate rows.
        SupportAppDataBase.getInstance().clearSupportedAppInfo(context)
        SensitiveInfoDataBase.getInstance(context).clearSensitiveInfo()

        // Five entries follow, all marked supported and installed. They differ only in package
        // name, UI package name and label.
        val saa1 = supportedApp()
        saa1.mpackageName = "com.samsung.app-widget"
        saa1.mUiPackageName = "com.samsung.app-shortcut-widget"
        saa1.mIsSupported = true
        saa1.mIsInstalled = true
        saa1.mLabel = "short cut"

        val saa2 = supportedApp()
        saa2.mpackageName = "com.samsung.clocksetting"
        saa2.mUiPackageName = "com.samsung.clocksetting.service"
        saa2.mIsSupported = true
        saa2.mIsInstalled = true
        saa2.mLabel = "setting"

        val saa3 = supportedApp()
        saa3.mpackageName = "com.samsung.daily-briefing"
        saa3.mUiPackageName = "com.samsung.daily-briefing"
        saa3.mIsSupported = true
        saa3.mIsInstalled = true
        saa3.mLabel = "daily brief"

        val saa4 = supportedApp()
        saa4.mpackageName = "com.samsung.idle-service"
        saa4.mUiPackageName = "starter"
        saa4.mIsSupported = true
        saa4.mIsInstalled = true
        saa4.mLabel = "starter"

        val saa5 = supportedApp()
        saa5.mpackageName = "com.samsung.watchface"
        saa5.mUiPackageName = "com.samsung.watchface-service"
        saa5.mIsSupported = true
        saa5.mIsInstalled = true
        saa5.mLabel = "watch face"

        val appList = ArrayList<supportedApp>()
        appList.add(saa1)
        appList.add(saa2)
        appList.add(saa3)
        appList.add(saa4)
        appList.add(saa5)

        // The five apps are inserted in list order in one call.
        SupportAppDataBase.getInstance().insertSupportedAppList(context, appList)

        // A single sensitive-info item with its value set to true.
        val sis1 = sensitiveInfo()
        sis1.mItem = "LC"
        sis1.mValue = true

        val sisList = ArrayList<sensitiveInfo>()
        sisList.add(sis1)

        SensitiveInfoDataBase.getInstance(context).insertSensitiveList(sisList)
    }

    /**
     * Returns epoch milliseconds for the local date `day` days back at h:m:00 in the system
     * default zone. For example, (1, 6, 7) gives yesterday at 06:07:00 local time.
     */
    private fun getOccuredTime(day: Long, h: Int, m: Int): Long{
        val now = LocalDate.now()
        val left = now.minusDays(day)
        val occuredDate = LocalDateTime.of(left.year, left.month, left.dayOfMonth, h, m, 0)
        val oc = occuredDate.atZone(ZoneId.systemDefault()).toInstant().toEpochMilli()
        return oc
    }

    /**
     * Writes a full simulated day starting from yesterday at 06:07. Every later time is that base
     * plus millisecond offsets, so the clock labels in the comments hold only if no DST shift
     * falls in between.
     */
    private fun tpoContextSimulationAppTest(){
        // Used only as the deletion cutoff below, 31 days past the present moment.
        val nowTime = System.currentTimeMillis()
        val lifeOccuredTime = getOccuredTime(1, 6, 7)

        IaLog.i(LOG_TAG, "lifeOccuredTime:" + lifeOccuredTime)

        // Keyed by context type, so putting the same key twice would replace the earlier event.
        // The 18 keys used here are all distinct, and insertion order follows the simulated
        // timeline.
        val currentTpoContexts = LinkedHashMap<TpoContextEvent.TpoContext, TpoContextEvent>()
        val appUsegeList = ArrayList<AppUsageLog>()
        val sysAppList = HashSet<String>()
        val unKnwonAppList = HashSet<String>()

        // delete all app usage log and tpo context events
        AppUsageDataBase.getInstance(mContext!!).clearAppUsageLog(nowTime + TimeUnit.DAYS.toMillis(31))
        // Both deletions run before any event is built. If a later generator call returns null,
        // the !! throws after the tables were cleared but before anything is inserted.
        TpoContextDataBase.getInstance(mContext!!).deleteTpoContextEventList(nowTime + TimeUnit.DAYS.toMillis(31))

        // BEFORE_WAKEUP_TIME test for 6:07
        var sleepTimeEvent = SleepTimeEvent()
        // The sleep window is 06:07 to 08:07. fromString receives the state name as a string,
        // while the other events use enum constants directly.
        sleepTimeEvent.sleepTimeEventState = SleepTimeEventState.fromString("BEFORE_WAKEUP_TIME")
        sleepTimeEvent.timestamp = lifeOccuredTime
        sleepTimeEvent.baseTime = LocalTime(lifeOccuredTime)
        sleepTimeEvent.confidence = 0.9f
        sleepTimeEvent.mIsEnoughSampling = true
        sleepTimeEvent.mReferenceId = -1
        sleepTimeEvent.startTime = lifeOccuredTime
        sleepTimeEvent.endTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(2)

        // Each generator returns a nullable event. The !! turns a rejected input into an exception
        // that aborts the whole simulation.
        var tpoEvent = TpoEventGenerator.generateSleepTimeEventContext(sleepTimeEvent, lifeOccuredTime, true)
        currentTpoContexts[TpoContextEvent.TpoContext.BEFORE_WAKEUP_TIME] = tpoEvent!!

        // WAKEUP test for 7:01
        var tempTime = lifeOccuredTime
        // 06:07 plus 54 minutes gives 07:01. The wakeup event spans one hour from that time.
        tempTime += TimeUnit.MINUTES.toMillis(54)
        var wakeupEvent = WakeupEvent(WakeupEventState.WAKEUP, tempTime, tempTime+TimeUnit.HOURS.toMillis(1), -1, -1, tempTime, 0.9f, true)
        tpoEvent = TpoEventGenerator.generateWakeupContext(wakeupEvent, tempTime, true)
        currentTpoContexts[TpoContextEvent.TpoContext.WAKEUP] = tpoEvent!!

        // BEFORE_COMMUTING_TO_WORK_TIME test for 7:01
        tempTime += 11 * 1000
        // 07:01 plus 11,000 ms gives 07:01:11. The commuting-time window runs two hours from
        // there.
        var commutingTimeEvent = CommutingTimeEvent(CommutingTimeEventState.BEFORE_COMMUTING_TO_WORK_TIME, LocalTime(tempTime), tempTime, 0.8f, true, 1)
        commutingTimeEvent.startTime = tempTime
        commutingTimeEvent.endTime = tempTime + TimeUnit.HOURS.toMillis(2)

        tpoEvent = TpoEventGenerator.generateCommutingTimeEventContext(commutingTimeEvent, tempTime, true)
        currentTpoContexts[TpoContextEvent.TpoContext.BEFORE_COMMUTING_TO_WORK_TIME] = tpoEvent!!

        // app usage simulation
        tempTime += TimeUnit.MINUTES.toMillis(2)
        // 1
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.weather",
                "com.samsung.android.watch.weather",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(2),
                ""
            )
        )

        // 2
        tempTime += TimeUnit.MINUTES.toMillis(8)
        // Entry 1 is at 07:03:11 (plus 2 minutes) and lasts 2 minutes. This entry is 8 minutes
        // later at 07:11:11 and lasts 13 minutes, ending at 07:24:11.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.shealth",
                "com.samsung.android.watch.shealth",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(13),
                ""
            )
        )


        // BEFORE_DRIVING test for 7:24
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(1)
        // tempTime restarts from the base instead of continuing from the app entries: 06:07 plus 1
        // hour 17 minutes gives 07:24:00.
        tempTime += TimeUnit.MINUTES.toMillis(17)
        // This constructor receives tempTime as its fourth argument, while the later place logs
        // pass the literal 12345 there. The generator is always given tempTime separately.
        var curLogEvent = CurrentPlaceLog(PlaceCategory.OUT_AND_ABOUT, PlaceRegisteredType.ANALYZED_PLACE, 1, tempTime, 0.8f)
        curLogEvent.timeZoneId = "Ausal/Shanghai"
        curLogEvent.time = tempTime

        tpoEvent = TpoEventGenerator.generateCurrentPlaceContext(curLogEvent, tempTime, true)
        currentTpoContexts[TpoContextEvent.TpoContext.BEFORE_DRIVING] = tpoEvent!!

        // COMMUTING_TO_WORK test for 7:24
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(17) + 600
        var commutingEvent = CommutingEvent(
            CommutingEventState.COMMUTING_TO_WORK,
            tempTime,
            tempTime + TimeUnit.HOURS.toMillis(1),
            0.9f
        )
        commutingEvent.isEnoughSampling = true
        tpoEvent = TpoEventGenerator.generateCommutingEventContext(commutingEvent, tempTime , true)
        currentTpoContexts[TpoContextEvent.TpoContext.COMMUTING_TO_WORK] = tpoEvent!!

        // 3
        tempTime += TimeUnit.MINUTES.toMillis(5)
        // 07:24:00.6 plus 5 minutes gives 07:29:00.6, with a 3-minute use.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.shealth",
                "com.samsung.android.watch.shealth",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(3),
                ""
            )
        )

        // 4
        tempTime += TimeUnit.MINUTES.toMillis(4)
        // Another 4 minutes gives 07:33:00.6, with a 2-minute use.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.message",
                "com.samsung.android.watch.message",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(2),
                ""
            )
        )

        // NEAR_WORK test for 7:52
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(45)
        // Base plus 1 hour 45 minutes gives 07:52.
        curLogEvent = CurrentPlaceLog(PlaceCategory.NEAR_WORK, PlaceRegisteredType.ANALYZED_PLACE, 1, 12345, 0.8f)
        curLogEvent.timeZoneId = "Ausal/Shanghai"

        tpoEvent = TpoEventGenerator.generateCurrentPlaceContext(curLogEvent, tempTime, true)
        currentTpoContexts[TpoContextEvent.TpoContext.NEAR_WORK] = tpoEvent!!

        // WORK test for 7:54
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(47)
        // Base plus 1 hour 47 minutes gives 07:54.
        curLogEvent = CurrentPlaceLog(PlaceCategory.WORK, PlaceRegisteredType.ANALYZED_PLACE, 1, 12345, 0.8f)
        curLogEvent.timeZoneId = "Ausal/Shanghai"

        tpoEvent = TpoEventGenerator.generateCurrentPlaceContext(curLogEvent, tempTime, true)
        currentTpoContexts[TpoContextEvent.TpoContext.WORK] = tpoEvent!!

        // PARKING test for 7:54
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(1) + TimeUnit.MINUTES.toMillis(47) + 120
        // 120 ms after WORK. The event is built with the FINISH_COMMUTING state but stored under
        // the PARKING key. Only this commuting event sets its timestamp explicitly.
        commutingEvent = CommutingEvent(
            CommutingEventState.FINISH_COMMUTING,
            tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(5),
            0.9f
        )
        commutingEvent.isEnoughSampling = true
        commutingEvent.timestamp = tempTime
        tpoEvent = TpoEventGenerator.generateCommutingEventContext(commutingEvent, tempTime , true)
        currentTpoContexts[TpoContextEvent.TpoContext.PARKING] = tpoEvent!!

        // WORKING test for 8:24
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(2) + TimeUnit.MINUTES.toMillis(17)
        // Base plus 2 hours 17 minutes gives 08:24. It is built directly as a TpoContextEvent
        // instead of through the generator, and marked as a trigger context by setTriggerContext.
        var tpoContextEvent = TpoContextEvent(
            TpoContextEvent.TpoContext.WORKING,
            tempTime,
            -1,
            0.9f,
            0,
            Uri.EMPTY
        )
        tpoContextEvent.setTriggerContext(true)
        currentTpoContexts[TpoContextEvent.TpoContext.WORKING] = tpoContextEvent

        // 5
        tempTime += TimeUnit.MINUTES.toMillis(13)
        // 08:24 plus 13 minutes gives 08:37, with a 5-minute use.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.shealth",
                "com.samsung.android.watch.shealth",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(5),
                ""
            )
        )

        // 6
        tempTime += TimeUnit.MINUTES.toMillis(41)
        // Another 41 minutes gives 09:18.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.contacts",
                "com.samsung.android.watch.contacts",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(2),
                ""
            )
        )

        // 7
        tempTime += TimeUnit.MINUTES.toMillis(69)
        // Another 69 minutes gives 10:27.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.calendar",
                "com.samsung.android.watch.calendar",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(2),
                ""
            )
        )

        // 8
        tempTime += TimeUnit.MINUTES.toMillis(8)
        // Another 8 minutes gives 10:35, with a 1-minute use.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.call",
                "com.samsung.android.watch.call",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(1),
                ""
            )
        )

        // 9
        tempTime += TimeUnit.MINUTES.toMillis(17)
        // Another 17 minutes gives 10:52.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.gearstore",
                "com.samsung.android.watch.gearstore",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(3),
                ""
            )
        )

        // 10
        tempTime += TimeUnit.MINUTES.toMillis(87)
        // Another 87 minutes gives 12:19.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.shealth",
                "com.samsung.android.watch.shealth",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(3),
                ""
            )
        )

        // 11
        tempTime += TimeUnit.MINUTES.toMillis(96)
        // Another 96 minutes gives 13:55.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.worldclock",
                "com.samsung.android.watch.worldclock",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(1),
                ""
            )
        )

        // 12
        tempTime += TimeUnit.MINUTES.toMillis(15)
        // Another 15 minutes gives 14:10, the last working-hours entry.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.bixby",
                "com.samsung.android.watch.bixby",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(2),
                ""
            )
        )

        // BEFORE_COMMUTING_TO_HOME_TIME test for 16:44
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(10) + TimeUnit.MINUTES.toMillis(37)
        // Base plus 10 hours 37 minutes gives 16:44. Its window is one hour, where the morning
        // commuting-time window was two.
        commutingTimeEvent = CommutingTimeEvent(CommutingTimeEventState.BEFORE_COMMUTING_TO_HOME_TIME, LocalTime(tempTime), tempTime, 0.8f, true, 1)
        commutingTimeEvent.startTime = tempTime
        commutingTimeEvent.endTime = tempTime + TimeUnit.HOURS.toMillis(1)

        tpoEvent = TpoEventGenerator.generateCommutingTimeEventContext(commutingTimeEvent, tempTime, true)
        currentTpoContexts[TpoContextEvent.TpoContext.BEFORE_COMMUTING_TO_HOME_TIME] = tpoEvent!!

        // OUT_AND_ABOUT test for 17:21
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(11) + TimeUnit.MINUTES.toMillis(14)
        // Base plus 11 hours 14 minutes gives 17:21.
        curLogEvent = CurrentPlaceLog(PlaceCategory.OUT_AND_ABOUT, PlaceRegisteredType.ANALYZED_PLACE, 1, 12345, 0.8f)
        curLogEvent.timeZoneId = "Ausal/Shanghai"

        tpoEvent = TpoEventGenerator.generateCurrentPlaceContext(curLogEvent, tempTime, true)
        currentTpoContexts[TpoContextEvent.TpoContext.OUT_AND_ABOUT] = tpoEvent!!

        // COMMUTING_TO_HOME test for 17:21
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(11) + TimeUnit.MINUTES.toMillis(14) + 121
        // 121 ms after OUT_AND_ABOUT, lasting one hour.
        commutingEvent = CommutingEvent(
            CommutingEventState.COMMUTING_TO_HOME,
            tempTime,
            tempTime + TimeUnit.HOURS.toMillis(1),
            0.9f
        )
        commutingEvent.isEnoughSampling = true
        tpoEvent = TpoEventGenerator.generateCommutingEventContext(commutingEvent, tempTime , true)
        currentTpoContexts[TpoContextEvent.TpoContext.COMMUTING_TO_HOME] = tpoEvent!!

        // FINISH_WORKING test for 17:21
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(11) + TimeUnit.MINUTES.toMillis(14) + 315
        // 315 ms after OUT_AND_ABOUT, built directly like WORKING but with an end 5 minutes later.
        tpoContextEvent = TpoContextEvent(
            TpoContextEvent.TpoContext.FINISH_WORKING,
            tempTime,
            tempTime + TimeUnit.MINUTES.toMillis(5),
            0.9f,
            0,
            Uri.EMPTY
        )
        tpoContextEvent.setTriggerContext(true)
        currentTpoContexts[TpoContextEvent.TpoContext.FINISH_WORKING] = tpoContextEvent

        // 13
        tempTime += TimeUnit.MINUTES.toMillis(5)
        // 17:21:00.315 plus 5 minutes gives 17:26:00.315.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.shealth",
                "com.samsung.android.watch.shealth",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(2),
                ""
            )
        )

        // NEAR_HOME test for 17:47
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(11) + TimeUnit.MINUTES.toMillis(40)
        // Base plus 11 hours 40 minutes gives 17:47.
        curLogEvent = CurrentPlaceLog(PlaceCategory.NEAR_HOME, PlaceRegisteredType.ANALYZED_PLACE, 1, 12345, 0.8f)
        curLogEvent.timeZoneId = "Ausal/Shanghai"

        tpoEvent = TpoEventGenerator.generateCurrentPlaceContext(curLogEvent, tempTime, true)
        currentTpoContexts[TpoContextEvent.TpoContext.NEAR_HOME] = tpoEvent!!

        // HOME test for 17:51
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(11) + TimeUnit.MINUTES.toMillis(44)
        // Base plus 11 hours 44 minutes gives 17:51.
        curLogEvent = CurrentPlaceLog(PlaceCategory.HOME, PlaceRegisteredType.ANALYZED_PLACE, 1, 12345, 0.8f)
        curLogEvent.timeZoneId = "Ausal/Shanghai"

        tpoEvent = TpoEventGenerator.generateCurrentPlaceContext(curLogEvent, tempTime, true)
        currentTpoContexts[TpoContextEvent.TpoContext.HOME] = tpoEvent!!

        // FINISH_COMMUTING test for 17:51
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(11) + TimeUnit.MINUTES.toMillis(44) + 311
        // 311 ms after HOME, lasting 5 minutes.
        commutingEvent = CommutingEvent(
            CommutingEventState.FINISH_COMMUTING,
            tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(5),
            0.9f
        )
        commutingEvent.isEnoughSampling = true
        tpoEvent = TpoEventGenerator.generateCommutingEventContext(commutingEvent, tempTime , true)
        currentTpoContexts[TpoContextEvent.TpoContext.FINISH_COMMUTING] = tpoEvent!!

        // 14
        tempTime += TimeUnit.MINUTES.toMillis(5)
        // 17:51:00.311 plus 5 minutes gives 17:56:00.311.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.gallery",
                "com.samsung.android.watch.gallery",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(3),
                ""
            )
        )

        // 15
        tempTime += TimeUnit.MINUTES.toMillis(5)
        // Another 5 minutes gives 18:01:00.311.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.shealth",
                "com.samsung.android.watch.shealth",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(3),
                ""
            )
        )

        // 16
        tempTime += TimeUnit.MINUTES.toMillis(57)
        // Another 57 minutes gives 18:58:00.311, the last entry before the evening sleep events.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.setting",
                "com.samsung.android.watch.setting",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(1),
                ""
            )
        )

        // BEFORE_BEDTIME test for 20:35
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(14)
        // Base plus 14 hours gives 20:07, and another 28 minutes gives 20:35. The window runs two
        // hours from there.
        tempTime += TimeUnit.MINUTES.toMillis(28)
        sleepTimeEvent = SleepTimeEvent()
        sleepTimeEvent.sleepTimeEventState = SleepTimeEventState.fromString("BEFORE_BEDTIME")
        sleepTimeEvent.timestamp = tempTime
        sleepTimeEvent.baseTime = LocalTime(tempTime)
        sleepTimeEvent.confidence = 0.9f
        sleepTimeEvent.mIsEnoughSampling = true
        sleepTimeEvent.mReferenceId = -1
        sleepTimeEvent.startTime = tempTime
        sleepTimeEvent.endTime = tempTime + TimeUnit.HOURS.toMillis(2)

        tpoEvent = TpoEventGenerator.generateSleepTimeEventContext(sleepTimeEvent, tempTime, true)
        currentTpoContexts[TpoContextEvent.TpoContext.BEFORE_BEDTIME] = tpoEvent!!

        // 17
        tempTime += TimeUnit.MINUTES.toMillis(20)
        // 20:35 plus 20 minutes gives 20:55.
        appUsegeList.add(
            AppUsageLog(
                "com.samsung.android.watch.reminder",
                "com.samsung.android.watch.reminder",
                tempTime,
                tempTime + TimeUnit.MINUTES.toMillis(2),
                ""
            )
        )

        // PROBABLY_ASLEEP test for 21:38
        tempTime = lifeOccuredTime + TimeUnit.HOURS.toMillis(15) + TimeUnit.MINUTES.toMillis(31)
        // Base plus 15 hours 31 minutes gives 21:38. Unlike the two earlier sleep events, no
        // endTime is set here.
        sleepTimeEvent = SleepTimeEvent()
        sleepTimeEvent.sleepTimeEventState = SleepTimeEventState.fromString("PROBABLY_ASLEEP")
        sleepTimeEvent.timestamp = tempTime
        sleepTimeEvent.baseTime = LocalTime(tempTime)
        sleepTimeEvent.confidence = 0.9f
        sleepTimeEvent.mIsEnoughSampling = true
        sleepTimeEvent.mReferenceId = -1
        sleepTimeEvent.startTime = tempTime

        tpoEvent = TpoEventGenerator.generateSleepTimeEventContext(sleepTimeEvent, tempTime, true)
        currentTpoContexts[TpoContextEvent.TpoContext.PROBABLY_ASLEEP] = tpoEvent!!


        // save the app usage log to database
        AppUsageDataBase.getInstance(mContext!!).insertAppUsageList(appUsegeList, sysAppList, unKnwonAppList)
        // All 17 usage entries go in together, with empty system and unknown app sets. The TPO map
        // is written with the 06:07 base time as its second argument.
        TpoContextDataBase.getInstance(mContext!!).insertTpoEventList(currentTpoContexts, lifeOccuredTime)
    }
}

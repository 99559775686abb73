/*
 * Sends screen views, events, quick-setting status values and setting-preference keys to the
 * Samsung Analytics SDK. startSamsungAnalytics must run first, because every other public method
 * except insertStatusLog returns without sending until isStarted is set. Most sends are posted to
 * one background handler thread, created on first use, so callers do not wait on the SDK and
 * posted logs go out in call order. The list-based methods post a single task that calls
 * insertStatusLog once for each matching entry.
 */
package com.samsung.android.watch.runestone.utils

import android.app.Application
import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.samsung.android.watch.runestone.serverinterface.sensitiveInfo
import com.samsung.android.watch.runestone.serverinterface.supportedApp
import com.samsung.context.sdk.samsunganalytics.Configuration
import com.samsung.context.sdk.samsunganalytics.LogBuilders
import com.samsung.context.sdk.samsunganalytics.SamsungAnalytics

/**
 * SALogUtil sends log data to samsung analytics server.
 */
object SALogUtil {

    private val TRACKING_ID = "YOUR_TRACKING_ID"
    private val LOG_TAG = "RUNESTONE-SA-LOG"

    /**
     * Shared by every asynchronous send; getHandler fills it on first use, and the thread it wraps
     * is never stopped here.
     */
    private var handler : android.os.Handler? = null
    private fun getHandler(): android.os.Handler? {
        if (handler == null) {
            val thread = HandlerThread("RunestoneSALog", 1)
            thread.start()
            // Bound to the new thread's looper, so posted blocks run one at a time on that thread.
            handler = Handler(thread.looper)
        }
        return handler
    }

    private var isStarted = false

    fun startSamsungAnalytics(application: Application) {
        // Makes repeated calls harmless, so the SDK is configured only once for the life of this
        // object.
        if (isStarted) return

        SamsungAnalytics.setConfiguration(application,
                Configuration()
                        .setTrackingId(TRACKING_ID) // OCIS dash board track id
                        .setAlwaysRunningApp(true)
                        .enableAutoDeviceId() // auto generate did for duplicating log
                        .setVersion("1.0"))
        // Set only after configuration, so the insert methods start sending only once the SDK is
        // set up.
        isStarted = true
    }

    fun insertSAScreenLog(screenID: String) {
        if (!isStarted) return

        getHandler()?.post {
            IaLog.d(LOG_TAG, "set SALog ScreenLog = " + screenID)
            SamsungAnalytics.getInstance().sendLog(LogBuilders.ScreenViewBuilder()
                    .setScreenView(screenID)
                    .build())
        }
    }

    // this API is for Quick setting log only, not recommended for other logs
    fun insertStatusLog(key: String, value: String) {
        // Has no isStarted check and runs on the calling thread; the list methods call it from the
        // handler thread. SDK exceptions are caught and logged, so one failed key does not end the
        // caller's loop.
        IaLog.d(LOG_TAG, "try to insertStatusLog : $key / value : $value")
        try{
            SamsungAnalytics.getInstance().sendLog(LogBuilders.QuickSettingBuilder()
                    .set(key, value).build())
            IaLog.d(LOG_TAG, "insertStatusLog key : $key / value : $value")
        } catch (exception : Exception){
            IaLog.e(LOG_TAG, "insertStatusLog samsung analytics failed")
        }
    }

    fun insertSACustomizedAppsStatusLog(apps: ArrayList<supportedApp>?) {
        if (!isStarted) return

        // A null or empty list returns before anything is posted.
        apps ?: return
        if (apps.isEmpty()) return

        // The lambda keeps a reference to the list, so the list is read on the handler thread when
        // the task runs, not at call time.
        getHandler()?.post {
            for (app in apps) {
                insertStatusLog(app.mUiPackageName, if (app.mIsSupported) "On" else "Off")
            }
        }
    }

    fun insertSADataManagementStatusLog(dataItems: ArrayList<sensitiveInfo>?) {
        if (!isStarted) return

        dataItems ?: return
        if (dataItems.isEmpty()) return


        getHandler()?.post {
            for (item in dataItems) {
                // Only entries whose mItem equals the LC constant's name send a log; all others
                // are skipped.
                if (item.mItem == SensitiveInfoType.LC.name) {
                    insertStatusLog("CS1304", if(item.mValue) "On" else "Off")
                }
            }
        }
    }

    fun insertSALog(screenID: String, event: String) {
        if (!isStarted) return

        getHandler()?.post {
            IaLog.d(LOG_TAG, "set SALog ScreenLog = " + screenID)
            IaLog.d(LOG_TAG, "set SALog event = " + event)
            SamsungAnalytics.getInstance()
                    .sendLog(LogBuilders.EventBuilder()
                            .setScreenView(screenID)
                            .setEventName(event)
                            .build())
        }
    }

    fun insertSALog(screenID: String, event: String, value: Long) {
        if (!isStarted) return

        getHandler()?.post {
            IaLog.d(LOG_TAG, "set SALog ScreenLog = " + screenID)
            IaLog.d(LOG_TAG, "set SALog event = " + event + " value: " + value)
            SamsungAnalytics.getInstance()
                    .sendLog(LogBuilders.EventBuilder()
                            .setScreenView(screenID)
                            .setEventName(event)
                            .setEventValue(value)
                            .build())
        }
    }

    fun insertSALog(screenID: String, event: String, detailKey: String, value: Long) {
        if (!isStarted) return

        getHandler()?.post {
            IaLog.d(LOG_TAG, "set SALog ScreenLog = " + screenID)
            IaLog.d(LOG_TAG, "set SALog event = " + event + " detail: " + detailKey + " value: " + value)
            var dimension = HashMap<String, String>()
            // The dimension carries only On or Off, not the number: 0 gives Off, and any other
            // value, negative included, gives On.
            dimension.put(detailKey, if (value == 0L) "Off" else "On")
            SamsungAnalytics.getInstance().sendLog(
                    LogBuilders.EventBuilder()
                            .setScreenView(screenID)
                            .setEventName(event)
                            .setDimension(dimension)
                            .build())
        }
    }

    fun registerSettingPref(context: Context) {
        IaLog.d(LOG_TAG, "register Setting Preferences")
        // The debug line above is written even when this returns early, and registration runs on
        // the calling thread.
        if (!isStarted) return

        val builder = LogBuilders.SettingPrefBuilder()
        var prefID = "com.samsung.runestone-gear"

        // Registers only the keys present in that preference store now; keys added later are not
        // part of this registration.
        builder.addKeys(prefID, PreferencesUtil.get(context, prefID).all.keys)
        SamsungAnalytics.getInstance().registerSettingPref(builder.build())
    }
}

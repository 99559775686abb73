/*
 * Sets up process-wide services when the app starts. In ship mode it first installs a handler that
 * logs any uncaught exception and kills the process. It then stores the application context,
 * starts logging and analytics, sets the external debug path, and enables the runestone service.
 * The application also subscribes to DisplayNotificationEvent on EventBus and shows or removes the
 * notification for as long as it stays registered.
 */
package com.samsung.android.watch.runestone.app

import android.app.Application
import android.content.Context
import android.os.Process
import com.samsung.android.watch.runestone.controller.RunestoneManager
import com.samsung.android.watch.runestone.settingInterface.DisplayNotificationEvent
import com.samsung.android.watch.runestone.utils.DebugUtil
import com.samsung.android.watch.runestone.utils.DeviceUtil
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.SALogUtil
import java.io.File
import java.io.PrintWriter
import java.io.StringWriter
import kotlin.system.exitProcess
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RunestoneApplication : Application() {

    companion object {
        const val LOG_TAG = "RUNESTONE-APPLICATION"
        /**
         * Set in onCreate; reading it before then throws UninitializedPropertyAccessException.
         */
        lateinit var context: Context

        /**
         * Walks the cause chain from th, printing each throwable's stack trace into one
         * StringWriter, and returns the gathered text.
         */
        fun getStackTrace(th: Throwable): String {
            val sw = StringWriter()
            val pw = PrintWriter(sw)
            var e: Throwable? = th
            while (e != null) {
                e.printStackTrace(pw)
                e = e.cause
            }
            val stacktraceAsString = sw.toString()
            pw.close()

            return stacktraceAsString
        }
    }

    override fun onCreate() {
        super.onCreate()

        if (DeviceUtil.isShipMode) {
            Thread.setDefaultUncaughtExceptionHandler(UncaughtExceptionHandlerApplication())
        }

        // Must be assigned before the getExternalFilesDir call below, which reads it.
        context = applicationContext

        IaLog.init(DeviceUtil.isEngBinary, false, applicationContext)
        SALogUtil.startSamsungAnalytics(this)

        // getExternalFilesDir returns null when shared storage is unavailable, and that null is
        // passed on to DebugUtil as it is.
        val externalFilesDir: File? = context.getExternalFilesDir(null)
        DebugUtil.setExternalStoragePath(externalFilesDir)

        RunestoneManager.enableRunestoneService(applicationContext)
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onTerminate() {
        super.onTerminate()

        EventBus.getDefault().unregister(this)
        IaLog.w(LOG_TAG, "runestone application terminate!")
        IaLog.f(LOG_TAG, "runestone application terminate!")
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: DisplayNotificationEvent) {
        IaLog.i(LOG_TAG, "DisplayNotificationEvent received.")

        // Any value other than true, not only false, removes the notification.
        if (event.displayNotification == true) {
            NotificationUtil.showNotification(context)
        } else {
            NotificationUtil.removeNotification(context)
        }
    }

    private class UncaughtExceptionHandlerApplication : java.lang.Thread.UncaughtExceptionHandler {
        override fun uncaughtException(thread: java.lang.Thread, ex: Throwable) {
            IaLog.d(LOG_TAG, "catch an uncaught Exception")
            IaLog.e(LOG_TAG, getStackTrace(ex))
            exitRunestone()
        }

        /**
         * exitProcess runs only if killProcess returns.
         */
        private fun exitRunestone() {
            IaLog.d(LOG_TAG, "exit the runestone")
            Process.killProcess(Process.myPid())
            exitProcess(10)
        }
    }
}

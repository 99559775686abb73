/*
 * Keeps an inexact repeating alarm armed every thirty minutes while the service is alive and
 * cancels it when the service is destroyed. onStartCommand arms the alarm only on the first start,
 * using mIsRunning as a guard, and onDestroy clears the flag before cancelling. Start and stop
 * build the same broadcast intent with the same request code, so the PendingIntent fetched for
 * cancel matches the one that was scheduled.
 */
package com.samsung.android.watch.runestone.controller

import android.app.AlarmManager
import android.app.PendingIntent
import android.app.Service
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.IBinder
import com.samsung.android.watch.runestone.utils.IaLog
import java.util.concurrent.TimeUnit

/**
 * Service that keeps a repeating alarm of [AlarmBroadcastReceiver.ACTION_ALARM] scheduled while it runs.
 * The receiver only logs the received action.
 */
class KeepAliveService : Service() {

    /**
     * This is a per-instance flag, so repeated start commands on the same instance do not arm the
     * alarm again.
     */
    var mIsRunning = false
    val LOG_TAG = "RUNESTONE-KEEP-ALIVE-SERVICE"
    /**
     * 30 minutes is 1,800,000 ms, used both as the first delay and as the repeat interval.
     */
    private val ALARM_CYCLE = TimeUnit.MINUTES.toMillis(30)

    override fun onBind(intent: Intent?): IBinder? {
        return null
    }

    override fun onCreate() {
        super.onCreate()
        IaLog.d(LOG_TAG, "onCreate()")
    }

    override fun onStartCommand(intent: Intent?, flags: Int, startId: Int): Int {
        IaLog.d(LOG_TAG, "onStartCommand()")

        if (mIsRunning) {
            IaLog.w(LOG_TAG, "already started")
        } else {
            mIsRunning = true
            val context = applicationContext
            startAlarmForMaintainingService(context, ALARM_CYCLE)
        }

        // If the process is killed, the system recreates the service and redelivers the last
        // intent. The new instance starts with mIsRunning false and arms the alarm again.
        return START_REDELIVER_INTENT
    }

    override fun onDestroy() {
        IaLog.d(LOG_TAG, "onDestroy()")

        mIsRunning = false

        val context = applicationContext
        stopAlarmForMaintainingService(context)

        super.onDestroy()
    }

    private fun startAlarmForMaintainingService(context: Context, alarmCycleTime: Long) {
        IaLog.d(LOG_TAG, "start KEEP_ALIVE alarm")

        val intent = Intent(AlarmBroadcastReceiver.ACTION_ALARM)
        // Setting the package restricts delivery of the broadcast to this app's own receivers.
        intent.setPackage(context.packageName)
        // Request code 0 with this action and package must stay identical in
        // stopAlarmForMaintainingService, or cancel will not find this alarm.
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = context.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // RTC uses wall-clock time and does not wake the device. The first trigger is now plus
        // 1,800,000 ms, and the system may shift or batch later deliveries.
        alarmManager.setInexactRepeating(
            AlarmManager.RTC, System.currentTimeMillis() + alarmCycleTime,
            alarmCycleTime, pendingIntent
        )
    }

    private fun stopAlarmForMaintainingService(context: Context) {
        IaLog.d(LOG_TAG, "stop KEEP_ALIVE alarm")

        val intent = Intent(AlarmBroadcastReceiver.ACTION_ALARM)
        intent.setPackage(context.packageName)
        val pendingIntent = PendingIntent.getBroadcast(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT)
        val alarmManager = getSystemService(Context.ALARM_SERVICE) as AlarmManager
        alarmManager.cancel(pendingIntent)
    }

    class AlarmBroadcastReceiver : BroadcastReceiver() {

        val LOG_TAG = "RUNESTONE-KEEP-ALIVE-ALARM"

        override fun onReceive(context: Context?, intent: Intent) {
            IaLog.d(
                LOG_TAG,
                "received KEEP_ALIVE_ALARM action= " + intent.action
            )
        }

        companion object {
            const val ACTION_ALARM =
                "com.samsung.android.watch.runestone.controller.keepaliveservice.ACTION_SERVICE_ALARM"
        }
    }

}

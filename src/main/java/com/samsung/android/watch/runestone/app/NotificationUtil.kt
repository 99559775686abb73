/*
 * Posts and cancels a single notification, and tapping it opens `RSMainActivity` with
 * `LAUNCH_SETTING_MAIN_VIEW_ACTION`. Both methods use `notificationId` 1, so `removeNotification`
 * cancels what `showNotification` posted, and a repeated show replaces the earlier one.
 */
package com.samsung.android.watch.runestone.app

import android.app.NotificationChannel
import android.app.NotificationManager
import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import androidx.core.app.NotificationCompat
import com.samsung.android.watch.runestone.utils.IaLog

object NotificationUtil {
    val LOG_TAG = "RUNESTONE-NOTIFICATION-UTIL"

    const val LAUNCH_SETTING_MAIN_VIEW_ACTION = "com.samsung.android.watch.runestone.SETTINGS"

    private var CHANNEL_ID_UPDATE = "channel_id_update"
    private var CHANNEL_NAME_UPDATE = "channel_update"

    val notificationId = 1
    val icon = R.drawable.app_icon
    val title = R.string.app_name
    val text = R.string.notification_content

    fun showNotification(context: Context) {
        IaLog.d(LOG_TAG, "to show notification")

        // With request code 0 and `FLAG_UPDATE_CURRENT`, a matching existing `PendingIntent` is
        // reused and its extras are updated rather than a new one being created.
        val pendingIntent: PendingIntent = PendingIntent.getActivity(context.applicationContext, 0,
                Intent(context.applicationContext, RSMainActivity::class.java).setAction(LAUNCH_SETTING_MAIN_VIEW_ACTION),
                PendingIntent.FLAG_UPDATE_CURRENT)
        // `run` returns the builder, because `setAutoCancel` returns it. Auto-cancel removes the
        // notification once it is tapped.
        val notificationCompat = NotificationCompat.Builder(context, CHANNEL_ID_UPDATE).run {
            setSmallIcon(icon)
            setContentTitle(context.getString(title))
            setContentText(context.getString(text))
            setAutoCancel(true);
        }
        notificationCompat.setContentIntent(pendingIntent)
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        // The channel must exist before `notify` on Android 8.0 and later. Creating one that
        // already exists keeps its importance.
        notificationManager.createNotificationChannel(
            NotificationChannel(
                CHANNEL_ID_UPDATE,
                CHANNEL_NAME_UPDATE,
                NotificationManager.IMPORTANCE_LOW
            )
        )
        notificationManager.notify(notificationId, notificationCompat.build())
    }

    fun removeNotification(context: Context) {
        val notificationManager = context.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        notificationManager.cancel(notificationId)
    }
}

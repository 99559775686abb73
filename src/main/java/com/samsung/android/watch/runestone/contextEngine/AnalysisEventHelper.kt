/*
 * Carries analyzer events inside the process with LocalBroadcastManager. A sender's intent uses
 * the event string as its action and a sender name as its only category, either an analyzer
 * class's simple name or a free string. The register methods build filters with the same action
 * and category, so a receiver gets an event only from the sender it registered for. Each sent
 * intent carries the send time under EXTRA_TIMESTAMP. A notify call must use the same name as the
 * matching register call for delivery to happen.
 */
package com.samsung.android.watch.runestone.contextEngine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.samsung.android.watch.runestone.utils.IaLog

object AnalysisEventHelper {
    const val LOG_TAG = "RUNESTONE-ANALYSIS-EVENT-HELPER"

    /**
     * Holds System.currentTimeMillis() taken when the intent is built, not when it is delivered.
     */
    const val EXTRA_TIMESTAMP = "timestamp"
    const val ACTION_SERVICE_STATUS_PAUSE = "RUNESTONE_SERVICE_PAUSE"
    const val ACTION_SERVICE_STATUS_RESUME = "RUNESTONE_SERVICE_RESUME"
    const val ACTION_SERVICE_STATUS_RESET = "RUNESTONE_SERVICE_RESET"
    const val ACTION_EVENT_RUNESTONE_MODE_CHANGED =
            "com.samsung.runestone.contextanalytics.analyzers.EVENT_RUNESTONE_MODE_CHANGED"
    const val ACTION_EVENT_SERVICE_STATUS_CHANGED =
            "com.samsung.runestone.contextanalytics.analyzers.EVENT_RUNESTONE_SERVICE_STATUS_CHANGED"
    const val ACTION_ANALYZED_PLACE_CHANGED =
            "com.samsung.runestone.contextanalytics.analyzers.EVENT_ANALYZED_PLACE_CHANGED"
    const val ACTION_COMMUTING_PATTERN_CHANGED =
            "com.samsung.runestone.contextanalytics.analyzers.EVENT_COMMUTING_PATTERN_CHANGED"
    const val ACTION_COUNTRY_MAPPING_CHANGED =
            "com.samsung.runestone.contextanalytics.analyzers.EVENT_COUNTRY_MAPPING_CHANGED"
    const val ACTION_DAILY_LIVING_AREAR_CHANGED =
            "com.samsung.runestone.contextanalytics.analyzers.EVENT_DAILY_LIVING_AREA_CHANGED"
    const val ACTION_EVENT_CONTENT_CHANGED =
            "com.samsung.runestone.contextanalytics.analyzers.EVENT_CONTENT_CHANGED"
    const val ACTION_EVENT_SENSOR_WAKEUP = "com.samsung.runestone.sleep.sensor.WAKEUP"
    const val ACTION_EVENT_SCREEN_OFF_AND_POWER_CONNECTED =
            "com.samsung.runestone.contextanalytics.analyzers.EVENT_SCREEN_OFF_AND_POWER_CONNECTED"

    const val ACTION_TPO_EVENT_CHANGED =
            "com.samsung.runestone.contextanalytics.analyzers.TPO_EVENT_CHANGED"

    /**
     * Pair with registerReceiver using the same analyzer class; the category is
     * analyzer.simpleName, so a receiver registered for another analyzer does not get this intent
     * even when the action is the same.
     */
    fun notifyEvent(
        context: Context,
        event: String,
        analyzer: Class<out ContextAnalyzer>
    ) {
        IaLog.d(LOG_TAG, "Notify ${analyzer.simpleName} sent event, $event")
        val intent = Intent(event).apply {
            addCategory(analyzer.simpleName)
            putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis())
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Same as notifyEvent but the category is the given name, for senders that are not
     * ContextAnalyzer classes; pair with registerCommonReceiver and the same name.
     */
    fun notifyCommonEvent(
        context: Context,
        event: String,
        name: String
    ) {
        IaLog.d(LOG_TAG, "Notify $name sent event, $event")
        val intent = Intent(event).apply {
            addCategory(name)
            putExtra(EXTRA_TIMESTAMP, System.currentTimeMillis())
        }
        LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
    }

    /**
     * Sends ACTION_EVENT_CONTENT_CHANGED with the analyzer as category.
     */
    fun notifyContentChanged(context: Context, analyzer: Class<out ContextAnalyzer>) {
        notifyEvent(context, ACTION_EVENT_CONTENT_CHANGED, analyzer)
    }

    fun registerCommonReceiver(
        context: Context,
        event: String,
        name: String,
        receiver: BroadcastReceiver
    ) {
        // An intent matches only if its action is event and every one of its categories is name;
        // an intent sent with the category "Other" is rejected.
        val intentFilter = IntentFilter().apply {
            addAction(event)
            addCategory(name)
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter)
    }

    fun registerReceiver(
        context: Context,
        event: String,
        analyzer: Class<out ContextAnalyzer>,
        receiver: BroadcastReceiver
    ) {
        val intentFilter = IntentFilter().apply {
            addAction(event)
            addCategory(analyzer.simpleName)
        }
        LocalBroadcastManager.getInstance(context).registerReceiver(receiver, intentFilter)
    }

    fun unregisterReceiver(context: Context, receiver: BroadcastReceiver) {
        // IllegalArgumentException is caught and ignored, so unregistering a receiver that is not
        // registered does not reach the caller.
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(receiver)
        } catch (e: IllegalArgumentException) {
        }
    }
}

package com.samsung.android.watch.runestone.debugmode

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.samsung.android.watch.runestone.contextEngine.InferenceEngineManager
import com.samsung.android.watch.runestone.dbInterface.DBTools
import com.samsung.android.watch.runestone.utils.IaLog

/**
 * Debug-mode commands, registered at run time by BroadcastReceiverUtils for senders that hold
 * the debug-mode permission: EXPORT_DATABASES writes plain copies of the databases, and
 * INFERENCE_ENGINE_START_ANAYSIS runs every analyzer of the running inference engine once.
 */
class DebugModeReceiver : BroadcastReceiver() {

    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        IaLog.i(LOG_TAG, "DebugModeReceiver BR action : $action")
        when (action) {
            ACTION_EXPORT_DATABASES -> {
                val exportStatus = DBTools.exportSecureDatabaseAsPlain(context.applicationContext)
                IaLog.i(LOG_TAG, "export databases : $exportStatus")
            }
            ACTION_INFERENCE_ENGINE_START_ANALYSIS -> {
                // Only an engine that is already running is asked; none is started from here.
                val inferenceEngineManager = InferenceEngineManager.getInstance()
                if (inferenceEngineManager == null) {
                    IaLog.w(LOG_TAG, "inference engine is not running")
                    return
                }
                inferenceEngineManager.analyze()
            }
        }
    }

    companion object {
        const val LOG_TAG = "RUNESTONE-DEBUG-MODE-RECEIVER"
        const val ACTION_EXPORT_DATABASES = "com.samsung.android.watch.runestone.debugmode.EXPORT_DATABASES"
        const val ACTION_INFERENCE_ENGINE_START_ANALYSIS = "com.samsung.android.watch.runestone.debugmode.INFERENCE_ENGINE_START_ANAYSIS"
    }
}

/*
 * Starts and stops the watch-side runestone services as one unit, driven by stored preferences.
 * runestoneStart brings up the keep-alive service, batch jobs and receivers, then sets the context
 * engine's run types from the stored mode. runestoneStop tears the same pieces down, engine first.
 * processModeChange reruns the start path, so the mode applied is whatever preferences hold at
 * that moment.
 */
package com.samsung.android.watch.runestone.mobileSync

import android.content.Context
import android.os.Handler

import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.contextEngine.InferenceEngineManager
import com.samsung.android.watch.runestone.controller.RunestoneManager
import com.samsung.android.watch.runestone.serverinterface.batch.PolicyBatchJob
import com.samsung.android.watch.runestone.serverinterface.batch.RunestoneStatusBatchJob
import com.samsung.android.watch.runestone.serverinterface.batch.SAStatusLoggingBatchJob
import com.samsung.android.watch.runestone.utils.BroadcastReceiverUtils
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager

object ModeService {
    var LOG_TAG = "RUNESTONE_MODE_EFFECT"
        private set

    fun runestoneStart(context: Context) {
        IaLog.d(LOG_TAG, "Starting runestone gear service")
        // When the stored status is disabled nothing is started at all, not even the batch jobs or
        // receivers.
        if (!PreferenceKeyManager.getRunestoneStatusFromPreference(context)) {
            IaLog.w(LOG_TAG, "Runestone gear service is not enabled no need start context service")
            return
        }
        RunestoneManager.startKeepAliveService(context)
        PolicyBatchJob.getInstance().start(context)
        RunestoneStatusBatchJob.getInstance().start(context)
        SAStatusLoggingBatchJob.getInstance().start(context)
        BroadcastReceiverUtils.instance.registerReceivers(context)
        // A stored value matching none of the three handled cases falls to the empty else branch,
        // leaving the engine untouched while the jobs started above keep running.
        val runestoneMode = runestone_mode_e.fromIntToEnum(PreferenceKeyManager.getRunestoneModeFromPreference(context))
        val inferenceEngineManager = InferenceEngineManager.getInstance(context)
        when (runestoneMode) {
            runestone_mode_e.STANDALONE_MODE -> {
                IaLog.d(LOG_TAG, "Starting runestone on [STANDALONE] mode")
                // Companion below differs only by stopping monitoring, so moving from standalone
                // to companion through this path turns monitoring off while the always-on analyzer
                // stays running.
                inferenceEngineManager!!.contextEngineStart(ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_MONITORING)
                inferenceEngineManager.contextEngineStart(ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALWAYS)
            }
            runestone_mode_e.COMPANION_MODE -> {
                IaLog.d(LOG_TAG, "Starting runestone on [COMPANION] mode")
                inferenceEngineManager!!.contextEngineStop(ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_MONITORING)
                inferenceEngineManager.contextEngineStart(ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALWAYS)
            }
            // The keep-alive service, batch jobs and receivers started above stay running here;
            // only the engine is left alone.
            runestone_mode_e.NON_COMPANION_MODE -> {
                IaLog.d(LOG_TAG, "Current runestone on [NON_COMPANION] mode")
            }
            else -> {
            }
        }
    }

    fun runestoneStop(context: Context, mainHandler: Handler) {
        IaLog.d(LOG_TAG, "Stopping runestone gear service")
        val inferenceEngineManager = InferenceEngineManager.getInstance(context)
        // All run types are stopped before terminate(), and teardown runs roughly in reverse of
        // the start order, ending with the keep-alive service.
        inferenceEngineManager!!.contextEngineStop(ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALL)
        InferenceEngineManager.terminate()
        PolicyBatchJob.getInstance().stop(context)
        RunestoneStatusBatchJob.getInstance().stop(context)
        SAStatusLoggingBatchJob.getInstance().stop(context)
        BroadcastReceiverUtils.instance.unregisterReceivers(context)
        RunestoneManager.stopKeepAliveService(context)
    }

    fun processModeChange(context: Context, newMode: runestone_mode_e) {
        IaLog.d(LOG_TAG, "new mode = " + newMode.name)
        runestoneStart(context)
    }
}

/*
 * Reacts to runestone mode-change broadcasts while this analyzer is running: each broadcast posts
 * work to the main handler, which reads the stored mode from preferences and passes it to
 * ModeService.processModeChange. start registers the receiver only when confirmRunningStatus(true)
 * returns true, and stop unregisters it only when confirmRunningStatus(false) returns true, so a
 * repeated start or stop just logs a warning. analyze and init do nothing but log.
 */
package com.samsung.android.watch.runestone.mobileSync

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler

import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzer
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager

class RunestoneModeEffectService(
    private val mContext: Context,
    private val mMainHandler: Handler
) :
    ContextAnalyzer() {


    val LOG_TAG = "RUNESTONE_MODE_EFFECT"
    /**
     * One receiver instance is kept so that unregisterReceivers removes the same object that
     * registerReceivers added.
     */
    private val mModeChangeEventReceiver = ModeChange()

    override fun analyze() {
        IaLog.d(LOG_TAG, "[RunestoneModeEffectService] analyze")
    }

    override fun init() {
        IaLog.d(LOG_TAG, "[RunestoneModeEffectService] init")
    }

    override fun start() {
        IaLog.d(LOG_TAG, "[RunestoneModeEffectService] begin start")
        if (!confirmRunningStatus(true)) {
            IaLog.w(LOG_TAG, "[RunestoneModeEffectService] already started")
            return
        }
        registerReceivers()
    }

    override fun stop() {
        IaLog.d(LOG_TAG, "[RunestoneModeEffectService] begin stop")
        if (!confirmRunningStatus(false)) {
            IaLog.w(LOG_TAG, "[RunestoneModeEffectService] not started yet")
            return
        }
        unregisterReceivers()
    }

    private fun registerReceivers() {
        IaLog.d(LOG_TAG, "[RunestoneModeEffectService] begin register event for mode change")
        // The action string and the RunestoneModeMonitor simple name match those that
        // RunestoneModeMonitor.notifyModeChange passes to notifyCommonEvent, which pairs this
        // receiver with the broadcasts sent there.
        AnalysisEventHelper.registerCommonReceiver(
            mContext, "com.samsung.runestone.contextanalytics.analyzers.EVENT_RUNESTONE_MODE_CHANGED",
            RunestoneModeMonitor::class.java.simpleName, mModeChangeEventReceiver
        )
    }

    private fun unregisterReceivers() {
        AnalysisEventHelper.unregisterReceiver(mContext, mModeChangeEventReceiver)
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        // The !! throws a NullPointerException if the base class returns null.
        return super.getAnalyzerType()!!
    }

    inner class ModeChange : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            IaLog.d(LOG_TAG,  "=======> enter Mode change receiver <========")
            if (intent == null || intent.action == null || mMainHandler == null) {
                IaLog.w(LOG_TAG,  "invalid param in mode change receiver")
                return
            }
            IaLog.d(
                LOG_TAG,
                "[ModeChange] Action=" + intent.action + ", categories=" + intent.categories.toString()
            )
            // The preference read and the mode processing run on the handler's thread, not inside
            // onReceive.
            mMainHandler.post(Runnable {
                if (mContext == null) {
                    return@Runnable
                }
                val now = System.currentTimeMillis()
                // The mode is read back from preferences, not from the intent, and context!!
                // throws if the broadcast arrives with a null context.
                val prefModeValue = PreferenceKeyManager.getRunestoneModeFromPreference(context!!)
                val currMode = runestone_mode_e.fromIntToEnum(prefModeValue)
                ModeService.processModeChange(mContext, currMode)
            })
        }
    }


}

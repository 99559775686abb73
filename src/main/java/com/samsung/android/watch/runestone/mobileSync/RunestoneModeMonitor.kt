/*
 * Tracks the watch's runestone mode. The mode is derived first from stored preference flags and
 * later from the mobile service status, then persisted as the enum ordinal, with
 * EVENT_RUNESTONE_MODE_CHANGED broadcast after each write. runestoneModeMonitorInit and
 * analyzeModeChange decide the mode, notifyModeChange writes and announces it, and
 * runestoneGetCurrentMode reads it back. analyzeModeChange and the effect service's receiver
 * consult the stored preference, not mMode.
 */
package com.samsung.android.watch.runestone.mobileSync

import android.content.Context

import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager

object RunestoneModeMonitor  {
    val LOG_TAG = "RUNESTONE-MODE-MONITOR"
    /**
     * Only runestoneModeMonitorInit assigns this, so changes made later by analyzeModeChange are
     * not reflected here.
     */
    var mMode = runestone_mode_e.UNKNOWN_MODE

    fun runestoneModeMonitorInit (context:Context) {
        val enable = PreferenceKeyManager.getRunestoneStatusFromPreference(context)
        if (!enable) {
            IaLog.w(LOG_TAG, "runestone not enabled, no need check mode status")
            return
        }
        // analyzeModeChange sets this flag to true when entering companion mode. While it is
        // false, the watch stays in NON_COMPANION_MODE whatever the connection state.
        val BeforeMode = PreferenceKeyManager.getRunestoneCompanionModeBeforeFromPreference(context)
        if(!BeforeMode) {
            mMode = runestone_mode_e.NON_COMPANION_MODE
            IaLog.d(LOG_TAG,"Runestone gear init mode: NON_COMPANION_MODE")
        } else {
            val MobileRunning = PreferenceKeyManager.getRunestoneIsMobileRunningFromPreference(context)
            val ConnectStatus = PreferenceKeyManager.getRunestoneBtConnectStatus(context)
            // Both flags are needed: if the mobile is running but Bluetooth is disconnected, for
            // example, the result is STANDALONE_MODE.
            if (MobileRunning && ConnectStatus) {
                mMode = runestone_mode_e.COMPANION_MODE
                IaLog.f(LOG_TAG,"Runestone gear init mode: COMPANION_MODE")
            } else {
                mMode = runestone_mode_e.STANDALONE_MODE
                IaLog.f(LOG_TAG,"Runestone gear init mode: STANDALONE_MODE")
            }
        }
        // This line is reached only when runestone is enabled, and it writes and broadcasts even
        // if the stored mode already matches.
        notifyModeChange(context,mMode)
    }

    fun runestoneGetCurrentMode(context: Context): runestone_mode_e {
        val prefModeValue = PreferenceKeyManager.getRunestoneModeFromPreference(context)
        val currMode = runestone_mode_e.fromIntToEnum(prefModeValue)
        return currMode
    }

    fun runestoneSetCurrentMode(context: Context, mode: runestone_mode_e) {
        // The mode is stored as its ordinal, which fromIntToEnum maps back, so this depends on the
        // enum's declaration order.
        val prefModeValue = mode.ordinal
        PreferenceKeyManager.setRunestoneModeToPreference(context,prefModeValue)
    }

    fun analyzeModeChange(context: Context, mobileServiceStatus: Int): runestone_mode_e {

        // Only 1 means on; 0 or any other value counts as off.
        val mobileServiceOn = mobileServiceStatus == 1
        var result = runestone_mode_e.UNKNOWN_MODE

        // The flag is saved before the enable check, so it is recorded even when runestone is
        // disabled.
        PreferenceKeyManager.setRunestoneIsRuningMobileFromPreference(context,mobileServiceOn)
        val enable = PreferenceKeyManager.getRunestoneStatusFromPreference(context)
        if (enable) {
            val mode: runestone_mode_e = runestoneGetCurrentMode(context)
            if (mobileServiceOn) {
                result = runestone_mode_e.COMPANION_MODE
                // If the mode is already companion, the method returns COMPANION_MODE without
                // writing or broadcasting again.
                if (mode != runestone_mode_e.COMPANION_MODE) {
                    PreferenceKeyManager.setRunestoneCompanionModeBeforeToPreference(context,true)
                    runestoneSetCurrentMode(context, runestone_mode_e.COMPANION_MODE)
                    IaLog.d(LOG_TAG,"[analyzeModeChange] Mode changed to COMPANION MODE")
                    notifyModeChange(context, result)
                }
            } else if (mode == runestone_mode_e.COMPANION_MODE) {
                result = runestone_mode_e.STANDALONE_MODE
                IaLog.w(LOG_TAG,"[analyzeModeChange] Mode changed to STANDALONE MODE")
                notifyModeChange(context, result)
            }
        } else {
            IaLog.w(LOG_TAG,"[analyzeModeChange] current runestone service not enable")
        }

        return result
    }

    fun notifyModeChange(context: Context, mode: runestone_mode_e) {
        when(mode) {
            runestone_mode_e.NON_COMPANION_MODE -> {
                IaLog.w(LOG_TAG,"result is NON_COMPANION_MODE")
                runestoneSetCurrentMode(context, runestone_mode_e.NON_COMPANION_MODE)
            }
            runestone_mode_e.COMPANION_MODE -> {
                IaLog.w(LOG_TAG,"result is COMPANION_MODE")
                runestoneSetCurrentMode(context, runestone_mode_e.COMPANION_MODE)
            }
            runestone_mode_e.STANDALONE_MODE -> {
                IaLog.w(LOG_TAG,"result is STANDALONE_MODE")
                runestoneSetCurrentMode(context, runestone_mode_e.STANDALONE_MODE)
            }
            else -> {
                IaLog.w(LOG_TAG,"result is UNKNOWN_MODE")
                runestoneSetCurrentMode(context, runestone_mode_e.UNKNOWN_MODE)
            }
        }

        // Listeners get no mode from this call and read it back from preferences, which is why the
        // write above comes first.
        AnalysisEventHelper.notifyCommonEvent(
            context,
            "com.samsung.runestone.contextanalytics.analyzers.EVENT_RUNESTONE_MODE_CHANGED",
            RunestoneModeMonitor::class.java.simpleName
        )
    }
}

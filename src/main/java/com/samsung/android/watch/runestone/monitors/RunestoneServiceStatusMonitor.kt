/*
 * Watches one status broadcast action whose category is RESUME, PAUSE or RESET, and carries out
 * each transition on the main handler. start and stop, guarded by confirmRunningStatus, register
 * and unregister one shared receiver. Each transition updates the service status, timestamps or
 * mode in preferences and sends a whole status message to the mobile side. PAUSE and RESET also
 * stop all engines through ModeService, and RESET additionally clears every preference and deletes
 * all database data.
 */
package com.samsung.android.watch.runestone.monitors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler

import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzer
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.mobileSync.MobileDataGenerator
import com.samsung.android.watch.runestone.mobileSync.RunestoneDateLayerManager
import com.samsung.android.watch.runestone.mobileSync.runestone_mode_e
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager

import com.samsung.android.watch.runestone.databaseManager.DBTableInfoRetrieve
import com.samsung.android.watch.runestone.mobileSync.ModeService
import com.samsung.android.watch.runestone.mobileSync.RunestoneModeMonitor
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.utils.RunestoneInternerError
import com.samsung.android.watch.runestone.utils.RunestoneUtils

class RunestoneServiceStatusMonitor(context: Context, mainHandler: Handler) : ContextAnalyzer() {
    val LOG_TAG = "RUNESTONE-SERVICE-STATUS-MONITOR"

    internal val mContext: Context
    internal val mMainHandler: Handler

    /**
     * One instance is registered for all three categories and is the same object later passed to
     * unregisterReceivers, so it must stay the same while the monitor runs.
     */
    private val mServiceStatusReceiver: ServiceStatusReceiver = ServiceStatusReceiver()

    /**
     * Assigns the two vals declared above without initializers.
     */
    init {
        this.mContext = context
        this.mMainHandler = mainHandler
    }

    override fun init() {
        IaLog.d(LOG_TAG, "RunestoneServiceStatusMonitor init")
    }

    override fun start() {
        IaLog.d(LOG_TAG, "RunestoneServiceStatusMonitor start")

        // A false result from confirmRunningStatus(true) means already running, so repeated starts
        // never register the receiver again.
        if (!confirmRunningStatus(true)) {
            IaLog.w(LOG_TAG, "[RunestoneServiceStatusMonitor] already started")
            return  // already started
        }

        registerReceivers()
    }

    override fun stop() {
        IaLog.d(LOG_TAG, "RunestoneServiceStatusMonitor stop")

        // Unregistering happens only on the switch from running to stopped; stop before start only
        // logs.
        if (!confirmRunningStatus(false)) {
            IaLog.w(LOG_TAG, "[RunestoneServiceStatusMonitor] not started yet")
            return  // not started yet
        }

        unregisterReceivers()
    }

    override fun analyze() {
        IaLog.d(LOG_TAG, "RunestoneServiceStatusMonitor analyze")
        super.analyze()
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALWAYS
    }

    private inner class ServiceStatusReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            IaLog.d(LOG_TAG, "=======> enter Service Status change receiver <========")

            // A missing intent or action ends handling before preferences are read or anything is
            // posted.
            if (null == intent || null == intent.action || null == mMainHandler) {
                IaLog.w(LOG_TAG, "invalid param in mode change receiver")
                return
            }

            // The stored mode is read on the receiving thread, before the posted block runs;
            // context!! throws if the broadcast arrives with a null context.
            val runestoneMode = PreferenceKeyManager.getRunestoneModeFromPreference(context!!)
            val mode = runestone_mode_e.fromIntToEnum(runestoneMode)

            IaLog.d(LOG_TAG, "[ServiceStatusReceiver] Action=" + intent.action
                    + ", categories=" + intent.categories.toString())
            // Transition work runs later on the main handler. Categories are checked in the order
            // RESUME, PAUSE, RESET, so an intent carrying several runs only the first match.
            mMainHandler.post {
                when {
                    intent.categories.contains("RUNESTONE_SERVICE_RESUME") -> {
                        IaLog.d(LOG_TAG, "receive runestone RESUME event")
                        // RESUME marks the service enabled and stamps the enable time before the
                        // mode is chosen from whether the mobile side is running.
                        PreferenceKeyManager.setRunestoneStatusToPreference(context!!, true)
                        PreferenceKeyManager.setRunestoneEnableTime(context!!, System.currentTimeMillis())
                        val connectedStatus = PreferenceKeyManager.getRunestoneIsMobileRunningFromPreference(context!!)
                        // Mobile running means COMPANION, otherwise STANDALONE. COMPANION is
                        // announced only when the stored mode differs; STANDALONE always, as PAUSE
                        // stores it without an announcement and only the announcement starts the engine.
                        when {
                            connectedStatus -> {
                                if (mode != runestone_mode_e.COMPANION_MODE) {
                                    IaLog.d(LOG_TAG, "Mode changed to [COMPANION] mode")
                                    RunestoneModeMonitor.notifyModeChange(mContext,
                                            runestone_mode_e.COMPANION_MODE)
                                }
                            }
                            else -> {
                                IaLog.d(LOG_TAG, "Mode changed to [STAND ALONE] mode")
                                RunestoneModeMonitor.notifyModeChange(mContext,
                                        runestone_mode_e.STANDALONE_MODE)
                            }
                        }
                        //send runestone resume event to mobile
                        sendConfigureDataToMobile(mContext)
                        // The status message goes out after the status, time and mode changes
                        // above, within the same posted block.
                        IaLog.d(LOG_TAG, "send watch service status info to mobile side")
                    }
                    intent.categories.contains("RUNESTONE_SERVICE_PAUSE") -> {
                        IaLog.d(LOG_TAG, "receive runestone PAUSE event")
                        // PAUSE records the disabled status and time and sets the current mode to
                        // STANDALONE directly, not through notifyModeChange, then reports to the
                        // mobile side and stops everything.
                        PreferenceKeyManager.setRunestoneStatusToPreference(mContext, false)
                        PreferenceKeyManager.setRunestoneDisableTime(mContext, System.currentTimeMillis())
                        RunestoneModeMonitor.runestoneSetCurrentMode(mContext,
                                runestone_mode_e.STANDALONE_MODE)
                        //send runestone pause event to mobile
                        sendConfigureDataToMobile(mContext)
                        IaLog.d(LOG_TAG, "need stop all engine and collector")
                        ModeService.runestoneStop(mContext, mMainHandler)
                    }
                    intent.categories.contains("RUNESTONE_SERVICE_RESET") -> {
                        // RESET tells the app and the setting service, reporting NETWORK_ERROR,
                        // and sends the status to the mobile side while preferences still hold
                        // their values. Only after that are preferences cleared, engines stopped
                        // and the database emptied.
                        IaLog.d(LOG_TAG, "receive runestone RESET event")
                        RunestoneUtils.sendRunestoneStatesToApp(mContext, false)
                        RunestoneSettingService.sendRunestoneStatusChangedEventToSetting(
                                RunestoneInternerError.NETWORK_ERROR)

                        //send runestone reset event to mobile
                        sendConfigureDataToMobile(mContext)
                        //clear all shared preference info
                        PreferenceKeyManager.removeAllPreferenceInfo(mContext)
                        IaLog.d(LOG_TAG, "need stop all engine and collector")
                        ModeService.runestoneStop(mContext, mMainHandler)

                        //delete all data in db
                        DBTableInfoRetrieve.deleteAllDataInDb(mContext)
                    }
                }
            }
        }
    }

    /**
     * Registers the same receiver three times for one action, once per category, so RESUME, PAUSE
     * and RESET all reach onReceive.
     */
    private fun registerReceivers() {
        IaLog.d(LOG_TAG, "[RunestoneServiceStatusMonitor] begin register event for monitor service status change")

        //register for runestone button resume
        AnalysisEventHelper.registerCommonReceiver(mContext,
                "com.samsung.runestone.contextanalytics.analyzers.EVENT_RUNESTONE_SERVICE_STATUS_CHANGED",
                "RUNESTONE_SERVICE_RESUME", mServiceStatusReceiver)
        //register for runestone button pause
        AnalysisEventHelper.registerCommonReceiver(mContext,
                "com.samsung.runestone.contextanalytics.analyzers.EVENT_RUNESTONE_SERVICE_STATUS_CHANGED",
                "RUNESTONE_SERVICE_PAUSE", mServiceStatusReceiver)
        //register for runestone reset
        AnalysisEventHelper.registerCommonReceiver(mContext,
                "com.samsung.runestone.contextanalytics.analyzers.EVENT_RUNESTONE_SERVICE_STATUS_CHANGED",
                "RUNESTONE_SERVICE_RESET", mServiceStatusReceiver)
    }

    private fun unregisterReceivers() {
        // A single call with the shared receiver is the whole teardown for the three
        // registrations.
        AnalysisEventHelper.unregisterReceiver(mContext, mServiceStatusReceiver)
    }

    /**
     * Builds the whole status message first, then sends it only when a RunestoneDateLayerManager
     * instance exists; with no instance, the message is dropped without a log.
     */
    fun sendConfigureDataToMobile(context: Context) {
        val msg = MobileDataGenerator.generateWholeStatusMessage(context)

        val mobileSync: RunestoneDateLayerManager? = RunestoneDateLayerManager.instance

        if (null != mobileSync) {
            //send to mobile
            mobileSync.sendConfigure(context, msg)
        }
    }
}

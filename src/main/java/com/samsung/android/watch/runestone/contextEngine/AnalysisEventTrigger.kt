/*
 * Turns screen and charger broadcasts into analysis events. While started, an inner receiver
 * tracks whether the screen is off and power is connected, and each time both hold it schedules a
 * recheck one second later on the main handler. If the recheck still passes, it notifies the
 * screen-off-and-charging event and, in standalone mode, the place and pattern events,
 * rate-limited by mLastAnalysisTime. Every broadcast also stops monitoring analyzers once
 * standalone sync data is older than thirty days.
 */
package com.samsung.android.watch.runestone.contextEngine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler
import com.samsung.android.watch.runestone.mobileSync.RunestoneModeMonitor
import com.samsung.android.watch.runestone.mobileSync.runestone_mode_e
import com.samsung.android.watch.runestone.utils.DeviceInfo
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.TimeUtils
import java.util.Locale
import java.util.concurrent.TimeUnit

class AnalysisEventTrigger(context: Context?, mainHandler: Handler?) : ContextAnalyzer() {
    val LOG_TAG = "RUNESTONE-ANALYZE-EVENT-TRIGGER"
    /**
     * Age beyond which the last sync counts as expired; 30 days is 2,592,000,000 ms.
     */
    val RUNESTONE_DATA_EXPIRED_TIME = TimeUnit.DAYS.toMillis(30)
    /**
     * 12 * 60 * 60 * 1000 = 43,200,000 ms, which fits in Int; it is compared against the Long gap
     * between standalone analyses.
     */
    val MIN_ANALYSIS_PERIOD = (12 * 60 * 60 * 1000).toInt() // 12 hours
    private var mContext : Context? = null
    private var mMainHandler : Handler? = null
    /**
     * Zero means no standalone analysis since start, which makes the next passing recheck send all
     * four standalone events.
     */
    private var mLastAnalysisTime : Long = 0

    init {
        mContext = context
        mMainHandler = mainHandler
    }

    // Created after mContext is set, since the receiver reads the initial device state from it
    private var mAnalysisBroadcastReceiver = AnalysisBroadcastReceiver()

    override fun init() {
        IaLog.d(LOG_TAG, "[AnalysisEventTrigger] init")
    }

    override fun start() {
        IaLog.d(LOG_TAG, "[AnalysisEventTrigger] begin start")
        // A second start returns here, so the receiver is never registered twice.
        if( !confirmRunningStatus(true) ) {
            IaLog.w(LOG_TAG, "[AnalysisEventTrigger] already started")
            return
        }

        registerBroadcastReceiver()
    }

    override fun stop() {
        IaLog.d(LOG_TAG, "[AnalysisEventTrigger] begin stop")
        if( !confirmRunningStatus(false) ) {
            IaLog.w(LOG_TAG, "[AnalysisEventTrigger] not started yet")
            return
        }

        // Resetting to zero makes the first passing recheck after the next start send all
        // standalone events again instead of waiting out the 12-hour period.
        mLastAnalysisTime = 0
        unregisterBroadcastReceiver()
    }

    override fun analyze() {
        IaLog.d(LOG_TAG, "[AnalysisEventTrigger] analyze")

        IaLog.d(LOG_TAG, "[AnalysisEventTrigger] analyze - end")
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALWAYS
    }

    private fun registerBroadcastReceiver() {
        val filter = IntentFilter().apply {
            addAction(Intent.ACTION_SCREEN_ON)
            addAction(Intent.ACTION_SCREEN_OFF)
            addAction(Intent.ACTION_POWER_CONNECTED)
            addAction(Intent.ACTION_POWER_DISCONNECTED)
        }
        // A fresh receiver is built so its screen and power flags are read from the device at
        // registration, not at construction.
        mAnalysisBroadcastReceiver = AnalysisBroadcastReceiver()
        mContext!!.registerReceiver(mAnalysisBroadcastReceiver, filter)
    }

    private fun unregisterBroadcastReceiver() {
        if(mContext == null) {
            IaLog.w(LOG_TAG, "[AnalysisEventTrigger] invalid context")
            return
        }

        try {
            // Android throws IllegalArgumentException for a receiver that is not registered; it is
            // logged instead of propagated.
            mContext!!.unregisterReceiver(mAnalysisBroadcastReceiver)
        } catch ( exception: IllegalArgumentException ) {
            IaLog.w(LOG_TAG, "[AnalysisEventTrigger] Receiver is not registered.")
        }
    }

    fun isRunestoneDataExpired(): Boolean {
        val latestSyncTime : Long = PreferenceKeyManager.getLatestRunestoneSyncTimeFromPreference(mContext!!)
        // A negative stored time is treated as unknown, so the data is reported as not expired.
        if( latestSyncTime < 0) { // invalid value
            return false
        }

        // The comparison is strict: a sync exactly 30 days ago is not expired, but one 30 days and
        // 1 ms ago is.
        return TimeUtils.getCurrentTimeInMillisecond() - latestSyncTime > RUNESTONE_DATA_EXPIRED_TIME
    }

    companion object {
        /**
         * Delay before the condition is rechecked, so a state that flips back within one second
         * fires nothing.
         */
        private val ANALYSIS_DELAY_TIME = TimeUnit.SECONDS.toMillis(1)
    }
    /**
     * Keeps its own screen and charging flags, seeded from DeviceInfo and then changed only by the
     * registered broadcasts.
     */
    inner class AnalysisBroadcastReceiver : BroadcastReceiver() {
        private var mScreenState : Boolean = DeviceInfo.isScreenOn(mContext)
        private var mPowerConnectionState : Boolean = DeviceInfo.isPowerConnected(mContext)

        override fun onReceive(context: Context?, intent: Intent?) {
            when {
                context == null || intent == null || mMainHandler == null -> {
                    return
                }
            }

            IaLog.d(LOG_TAG, "Action=" + intent.action + ", categories=" + intent.categories)
            when (intent.action) {
                Intent.ACTION_POWER_CONNECTED -> {
                    mPowerConnectionState = true
                }
                Intent.ACTION_POWER_DISCONNECTED -> {
                    mPowerConnectionState = false
                }
                Intent.ACTION_SCREEN_ON -> {
                    mScreenState = true
                }
                Intent.ACTION_SCREEN_OFF -> {
                    mScreenState = false
                }
            }

            // Runs on every broadcast, not only qualifying ones, so expired standalone data stops
            // monitoring even while the screen is on.
            if(RunestoneModeMonitor.runestoneGetCurrentMode(mContext!!) == runestone_mode_e.STANDALONE_MODE
                && isRunestoneDataExpired())
            {
                IaLog.w(LOG_TAG, "Data expired in Standalone mode, stop Monitoring")
                InferenceEngineManager.getInstance()?.contextEngineStop(ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_MONITORING)
            }

            if(!isAnalysisCondition()){
                return
            }

            // Each qualifying broadcast posts its own recheck; if the screen turns on or the
            // charger is removed within the second, the recheck sees the updated flags and sends
            // nothing.
            mMainHandler!!.postDelayed({
                IaLog.d(LOG_TAG, "Delayed Post - Recheck analysis condition")

                if( mContext == null ) {
                    return@postDelayed
                }

                if( isAnalysisCondition() ) {
                    AnalysisEventHelper.notifyEvent(
                        mContext!!,
                        "com.samsung.runestone.contextanalytics.analyzers.EVENT_SCREEN_OFF_AND_POWER_CONNECTED",
                        AnalysisEventTrigger::class.java
                    )
                    if(RunestoneModeMonitor.runestoneGetCurrentMode(mContext!!) == runestone_mode_e.STANDALONE_MODE)
                    {
                        val curTime = TimeUtils.getCurrentTimeInMillisecond()

                        // This is the first standalone analysis since start, so all four events
                        // are sent and the time is recorded.
                        if(mLastAnalysisTime <= 0){
                            AnalysisEventHelper.notifyEvent(mContext!!,
                                "com.samsung.runestone.contextanalytics.analyzers.EVENT_COMMUTING_PATTERN_CHANGED",
                                AnalysisEventTrigger::class.java)

                            AnalysisEventHelper.notifyEvent(mContext!!,
                                "com.samsung.runestone.contextanalytics.analyzers.EVENT_ANALYZED_PLACE_CHANGED",
                                AnalysisEventTrigger::class.java)

                            AnalysisEventHelper.notifyEvent(mContext!!,
                                "com.samsung.runestone.contextanalytics.analyzers.EVENT_COUNTRY_MAPPING_CHANGED",
                                AnalysisEventTrigger::class.java)

                            AnalysisEventHelper.notifyEvent(mContext!!,
                                "com.samsung.runestone.contextanalytics.analyzers.EVENT_DAILY_LIVING_AREA_CHANGED",
                                AnalysisEventTrigger::class.java)

                            mLastAnalysisTime = curTime

                        } else if (mLastAnalysisTime > 0 && (curTime - mLastAnalysisTime >= MIN_ANALYSIS_PERIOD)){
                            AnalysisEventHelper.notifyEvent(mContext!!,
                                "com.samsung.runestone.contextanalytics.analyzers.EVENT_COMMUTING_PATTERN_CHANGED",
                                AnalysisEventTrigger::class.java)

                            mLastAnalysisTime = curTime
                        }
                    }
                }
            }, ANALYSIS_DELAY_TIME)
        }

        fun isAnalysisCondition() : Boolean {
            IaLog.d(LOG_TAG, String.format(Locale.US, "Analysis Condition Status - Screen State (OFF) : %s, Power Connected : %s",
                !mScreenState, mPowerConnectionState))
            return (!mScreenState && mPowerConnectionState)
        }
    }
}

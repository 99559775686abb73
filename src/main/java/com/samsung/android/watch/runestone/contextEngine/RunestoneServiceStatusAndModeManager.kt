/*
 * Keeps one process-wide manager that owns a dedicated handler thread and two context analyzers, a
 * mode effect service and a status monitor, held in a map keyed by analyzer type. Construction
 * builds the thread and handler, creates both analyzers with that handler, then initializes and
 * starts them, so monitoring already runs when getInstance first returns. serviceStart and
 * serviceStop later start or stop every analyzer in the map. terminate discards pending handler
 * work, quits the thread and drops the instance.
 */
package com.samsung.android.watch.runestone.contextEngine

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.samsung.android.watch.runestone.mobileSync.RunestoneModeEffectService
import com.samsung.android.watch.runestone.monitors.RunestoneServiceStatusMonitor
import com.samsung.android.watch.runestone.utils.IaLog

class RunestoneServiceStatusAndModeManager private constructor(private var mContext: Context?) {
    val LOG_TAG = "RUNESTONE-SERVICE-MODE-MANAGER"

    private val mMainHandler: Handler? // Handler running on the manager's own background thread
    private val mSupportedServiceMap = mutableMapOf<context_analyzer_type, ContextAnalyzer>()

    companion object {
        private var sInstance : RunestoneServiceStatusAndModeManager? = null

        @Synchronized
        fun getInstance(context: Context): RunestoneServiceStatusAndModeManager {
            if (sInstance == null) {
                sInstance = RunestoneServiceStatusAndModeManager(context)
            }
            return sInstance!!
        }

        @Synchronized
        fun initialize(context: Context): RunestoneServiceStatusAndModeManager {
            return getInstance(context)
        }

        @Synchronized
        fun terminate() {
            if (sInstance != null) {
                if (sInstance!!.mMainHandler != null) {
                    sInstance!!.mMainHandler?.removeCallbacksAndMessages(null)
                    sInstance!!.mMainHandler?.looper?.quit()
                }
                // The next getInstance call then builds a new manager with a new thread rather
                // than reusing the quit one.
                sInstance = null
            }
        }
    }
    @Synchronized
    fun serviceStart() {
        IaLog.d(LOG_TAG, "service status and mode monitor start")
        mSupportedServiceMap.values.forEach { it.start() }
    }

    @Synchronized
    fun serviceStop() {
        IaLog.d(LOG_TAG, "service status and mode monitor stop")
        mSupportedServiceMap.values.forEach { it.stop() }
    }

    /**
     * This block runs after the property initializers declared above it, so mSupportedServiceMap
     * already exists when initService fills it.
     */
    init {
        IaLog.i(LOG_TAG, "create instance")
        val handlerThread = HandlerThread("serviceStatusAndModeManagerThread", 1)
        handlerThread.start()
        mMainHandler = Handler(handlerThread.looper)
        initService()
    }

    private fun initService() {
        IaLog.d(LOG_TAG, "initService")
        mSupportedServiceMap[context_analyzer_type.RUNESTONE_MODE_MONITOR] = RunestoneModeEffectService(mContext!!, mMainHandler!!)
        mSupportedServiceMap[context_analyzer_type.RUNESTONE_STATUS_MONITOR] = RunestoneServiceStatusMonitor(mContext!!, mMainHandler)

        // All of the init calls finish before the first start call runs.
        mSupportedServiceMap.values.forEach { it.init() }
        mSupportedServiceMap.values.forEach { it.start() }
    }
    
}

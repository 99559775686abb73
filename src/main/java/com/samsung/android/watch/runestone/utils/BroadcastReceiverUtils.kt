/*
 * Lazily created singleton that registers and unregisters two broadcast receivers as a pair: one
 * for location-service and emergency-state actions, and one for debug-mode actions. Both receiver
 * objects are built once in init and reused. A companion flag makes repeated registerReceivers
 * calls no-ops until unregisterReceivers clears it. Pass unregisterReceivers the same Context used
 * for registering, because Android tracks registrations per context.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Context
import android.content.IntentFilter
import com.samsung.android.watch.runestone.debugmode.DebugModeReceiver
import com.samsung.android.watch.runestone.sensor.GeofenceManager

class BroadcastReceiverUtils private constructor() {
    private val mGeofenceStatusBroadcastReceiver: GeofenceManager.GeofenceStatusBroadcastReceiver

    private val mDebugModeReceiver: DebugModeReceiver

    init {
        mGeofenceStatusBroadcastReceiver = GeofenceManager.GeofenceStatusBroadcastReceiver()
        mDebugModeReceiver = DebugModeReceiver()
    }

    fun registerReceivers(context: Context) {
        if (mIsRegisted == true) {
            IaLog.d(LOG_TAG, "it has been already registered")
            return
        }

        registerGeofenceStatusBroadcastReceiver(context)
        registerDebugModeReceiver(context)
        // This is set only after both registrations return, so an exception from either leaves the
        // flag false.
        mIsRegisted = true
    }

    fun unregisterReceivers(context: Context) {
        if (mIsRegisted == true) {
            try {
                IaLog.d(LOG_TAG, "unregister Receivers")
                context.unregisterReceiver(mGeofenceStatusBroadcastReceiver)
                context.unregisterReceiver(mDebugModeReceiver)
            } catch (e: IllegalArgumentException) {
                IaLog.d(LOG_TAG, "receiver not registered")
                e.printStackTrace()
            }
            mIsRegisted = false
        }
    }

    private fun registerGeofenceStatusBroadcastReceiver(context: Context) {
        IaLog.d(LOG_TAG, "registered GeofenceStatusBroadcastReceiver")
        val geofenceIntentFilter = IntentFilter()
        geofenceIntentFilter.addAction("com.samsung.android.location.SERVICE_READY")
        geofenceIntentFilter.addAction("com.samsung.location.SERVICE_READY")
        geofenceIntentFilter.addAction("com.samsung.intent.action.EMERGENCY_STATE_CHANGED")
        context.registerReceiver(mGeofenceStatusBroadcastReceiver, geofenceIntentFilter)
    }

    private fun registerDebugModeReceiver(context: Context?) {
        if (context == null) {
            return
        }
        IaLog.d(LOG_TAG, "registered DebugModeReceiver")
        val intentFilter = IntentFilter()
        intentFilter.addAction("com.samsung.android.watch.runestone.debugmode.EXPORT_DATABASES")
        intentFilter.addAction("com.samsung.android.watch.runestone.debugmode.INFERENCE_ENGINE_START_ANAYSIS")
        // Only senders holding the given permission can deliver these actions. The null scheduler
        // means onReceive runs on the main thread.
        context.registerReceiver(mDebugModeReceiver,
                intentFilter,
                "com.samsung.android.watch.runestone.debugmode.ACCESS_DEBUG_MODE",
                null)
    }

    companion object {
        const val LOG_TAG = "RUNESTONE-BROADCASE-RECEIVER-UTILS"
        private var sInstance: BroadcastReceiverUtils? = null
        /**
         * Lives in the companion, so the registered state is process-wide.
         */
        private var mIsRegisted = false

        val instance: BroadcastReceiverUtils
            get() {
                // Double-checked locking: the outer check skips the lock once the instance exists,
                // and the inner check stops two racing threads from both constructing it.
                if (sInstance == null) {
                    synchronized(BroadcastReceiverUtils::class.java) {
                        if (sInstance == null) {
                            sInstance = BroadcastReceiverUtils()
                        }
                    }
                }
                return sInstance!!
            }
    }
}

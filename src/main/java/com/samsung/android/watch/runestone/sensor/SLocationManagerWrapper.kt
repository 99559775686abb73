/*
 * Forwards geofence add and remove calls, and start and stop, unchanged to one SLocationInterface:
 * the GeofenceDetector instance cast to that interface. The constructor is private, so the only
 * way to get a wrapper is getInstance, which creates one instance on first use and reuses it
 * afterwards.
 */
package com.samsung.android.watch.runestone.sensor

import android.content.Context
import android.content.Intent
import android.os.Handler

class SLocationManagerWrapper private constructor(private val mSLocationInterface: SLocationInterface) {

    fun addGeofence(context: Context,
                    latitude: Double,
                    longitude: Double,
                    radius: Int,
                    bssids: Array<String>?,
                    requestId: String, intent: Intent): Int {
        return mSLocationInterface.addGeopointGeofence(context, latitude, longitude, radius,
                bssids, requestId, intent)
    }

    fun removeGeofence(context: Context, requestId: String): Int {
        return mSLocationInterface.removeGeofence(context, requestId)
    }

    fun start(context: Context) {
        mSLocationInterface.start(context)
    }

    fun stop(context: Context) {
        mSLocationInterface.stop(context)
    }

    companion object {

        private var sInstance: SLocationManagerWrapper? = null

        /**
         * Synchronized so that two threads racing on the first call cannot build two wrappers.
         * Only the first call's context and handler reach GeofenceDetector; later arguments are
         * ignored. The return type is nullable, but sInstance is always set before it is returned.
         */
        @Synchronized
        fun getInstance(context: Context, mainHandler: Handler): SLocationManagerWrapper? {
            if (sInstance == null)
                sInstance = SLocationManagerWrapper(GeofenceDetector.getInstance(context, mainHandler) as SLocationInterface)
            return sInstance
        }
    }
}

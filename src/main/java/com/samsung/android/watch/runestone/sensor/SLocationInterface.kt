/*
 * Declares what a geofence backend provides: adding a point-and-radius fence under a request id
 * with an intent to deliver, removing it by that id, and start and stop calls.
 */
package com.samsung.android.watch.runestone.sensor

import android.content.Context
import android.content.Intent

interface SLocationInterface {
    fun addGeopointGeofence(context: Context,
                    latitude: Double,
                    longitude: Double,
                    radius: Int,
                    wifiBssid: Array<String>?,
                    geofenceRequestId: String,
                    notificationIntent: Intent): Int
    fun removeGeofence(context: Context, geofenceRequestId: String): Int
    fun start(context: Context)
    fun stop(context: Context)
}

/*
 * Groups stateless location helpers: great-circle distance in metres, checks that reject
 * placeholder coordinates, and conversion of latitude and longitude to Earth-centred Cartesian
 * coordinates. getLastKnownLocation first runs the coarse-location permission check. It then
 * chooses between the cached GPS and network fixes by accuracy, recency and age.
 */
package com.samsung.android.watch.runestone.dataModel

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import android.location.Location
import android.location.LocationManager

import androidx.core.content.ContextCompat

import com.samsung.android.watch.runestone.utils.IaLog

import kotlin.Pair

object LocationUtil {

    val LOG_TAG = "RUNESTONE_LOCATION_UTIL"

    /**
     * Applies the haversine formula on a sphere of radius 6,371 km and returns metres. For one
     * degree of latitude along a meridian: deltaPhi ≈ 0.017453 rad, a ≈ 7.615e-5, c ≈ 0.017453, d
     * ≈ 111,195 m.
     */
    fun getDistance(startLatitude: Double, startLongitude: Double, endLatitude: Double, endLongitude: Double): Double {
        val R = 6371 // earth radius in kilometer

        //haversine function
        val phi1 = Math.toRadians(startLatitude)
        val phi2 = Math.toRadians(endLatitude)
        val deltaPhi = Math.toRadians(endLatitude) - Math.toRadians(startLatitude)
        val deltaLambda = Math.toRadians(endLongitude) - Math.toRadians(startLongitude)

        val a = Math.sin(deltaPhi / 2.0) * Math.sin(deltaPhi / 2.0) +
                Math.cos(phi1) * Math.cos(phi2) * Math.sin(deltaLambda/2.0)* Math.sin(deltaLambda/2.0)
        val c = 2.0 * Math.atan2(Math.sqrt(a), Math.sqrt(1-a))

        val d = R * c * 1000 // to meter
        return Math.abs(d)
    }

    /**
     * In both pairs, first is latitude and second is longitude.
     */
    fun getDistance(src: Pair<Double, Double>, dst: Pair<Double, Double>): Double {
        return getDistance(src.first, src.second, dst.first, dst.second)
    }

    fun isValid(location: Location?): Boolean {
        return location != null && isValid(location.latitude, location.longitude)
    }

    fun isValid(location: LocationLog?): Boolean {
        return location != null && isValid(location.latitude, location.longitude)
    }

    /**
     * (0.0, 0.0) and (-1.0, -1.0) count as invalid, so a real fix at exactly those coordinates is
     * rejected too.
     */
    fun isValid(latitude: Double, longitude: Double): Boolean {
        return !((latitude == 0.0 && longitude == 0.0) || (latitude == -1.0 && longitude == -1.0))
    }

    /**
     * loc[0] is latitude and loc[1] is longitude, in degrees; theta is the angle from the north
     * pole. The 6,378.1 km radius differs from the one in getDistance. Example: (0, 0) maps to
     * (6378.1, 0, 0), and latitude 90 maps to about (0, 0, 6378.1).
     */
    fun geometricToVector(loc : DoubleArray) : DoubleArray {
        val radius = 6378.1 // radius of earth , in km
        var vector = arrayOfNulls<Double>(3)
        val theta = Math.toRadians(90 - loc[0])
        val phi  = Math.toRadians(loc[1])

        vector[0] = radius * Math.sin(theta) * Math.cos(phi)
        vector[1] = radius * Math.sin(theta) * Math.sin(phi)
        vector[2] = radius * Math.cos(theta)

        return arrayOf(vector[0]!!.toDouble(), vector[1]!!.toDouble(), vector[2]!!.toDouble()).toDoubleArray()
    }


    /**
     * Checks only ACCESS_COARSE_LOCATION.
     */
    fun checkPermission(context: Context): Boolean {
        val allowed: Boolean = (
                ContextCompat.checkSelfPermission(context, Manifest.permission.ACCESS_COARSE_LOCATION)
                        == PackageManager.PERMISSION_GRANTED)

        IaLog.d(LOG_TAG, "permission status: $allowed" )
        return allowed
    }

    /**
     * get location
     * @minLocationAccuracy: minimum accuracy (meters)
     */
    fun getLastKnownLocation(context: Context, expireTime: Long, minLocationAccuracy: Float): Location? {
        // Returns null without permission. Each provider's cached fix counts only if its accuracy
        // is strictly below minLocationAccuracy. The chosen fix must then be younger than
        // expireTime ms measured against the wall clock.
        val lm = context.getSystemService(Context.LOCATION_SERVICE) as LocationManager

        if (!checkPermission(context) ) {
            return null
        }
        val gpsLocation = lm.getLastKnownLocation(LocationManager.GPS_PROVIDER)
        val networkLocation = lm.getLastKnownLocation(LocationManager.NETWORK_PROVIDER)
        var loc: Location? = null

        if (gpsLocation != null && gpsLocation.accuracy < minLocationAccuracy) {
            loc = gpsLocation
        }
        if (networkLocation != null && networkLocation.accuracy < minLocationAccuracy) {
            // When both fixes qualify, the newer one wins; equal times go to the network fix.
            loc = if (loc != null) {
                // both fine - take the more recent one
                if (gpsLocation!!.time > networkLocation.time) {
                    gpsLocation // GPS is more recent
                } else {
                    networkLocation
                }
            } else {
                networkLocation // only network is fine
            }
        }

        if(loc != null) {
            loc = if (System.currentTimeMillis() - loc.time < expireTime) loc else null
        }

        if(loc!=null) {
            IaLog.d(LOG_TAG,"last known location: ${loc}" )
        } else {
            IaLog.d(LOG_TAG,"last known location is empty!" )
        }
        return loc

    }

}

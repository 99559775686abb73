/*
 * Records a home location together with a geohash prefix that names its area, plus its creation
 * and update times. isSameLocation treats any point within MAX_DISTANCE_DIFFERENCE of the stored
 * coordinates as the same place.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.Geohash

class HomeHistory(latitude: Double, longitude: Double) {
    /**
     * This stays -1 until a caller assigns an id.
     */
    var mId: Long = -1
    var mGeohash: String
    var mLatitude: Double
    var mLongitude: Double
    var mLastUpdateTime: Long
    var mCreateTime: Long
    val MAX_DISTANCE_DIFFERENCE: Double = 500.0

    companion object {
        const val AREA_GEOHASH_LEVEL = 7
    }

    init {
        // A single reading feeds both timestamps, so a new entry has equal create and update
        // times.
        val UTCTime = System.currentTimeMillis()
        mGeohash = ""
        mLatitude = latitude
        mLongitude = longitude
        var lnLatHash = Geohash.encodeGeohash(mLatitude, mLongitude)
        // The hash is cut to its first seven characters to name the area rather than the exact
        // point.
        mGeohash = lnLatHash.substring(0, AREA_GEOHASH_LEVEL)
        mLastUpdateTime = UTCTime
        mCreateTime = UTCTime
    }

    override fun toString(): String {
        return ("CreateTime : " + mCreateTime + " , LastUpdateTime : " + mLastUpdateTime + ", Geohash : " + mGeohash
                + ". Latitude & Longitude : " + mLatitude + "," + mLongitude)
    }

    fun isSameLocation(compLat: Double, compLng: Double): Boolean {
        var compDiff: Double = LocationUtil.getDistance(mLatitude, mLongitude, compLat, compLng)
        // The bound is inclusive, so a distance of exactly 500.0 still counts as the same
        // location.
        if (compDiff <= MAX_DISTANCE_DIFFERENCE) {
            return true
        } else {
            return false
        }
    }
}

/*
 * Describes one area by a geohash string, a tour count, and a start and an end latitude-longitude
 * pair, all given at construction.
 */
package com.samsung.android.watch.runestone.dataModel

class DailyLivingArea(
    id: Long,
    geohash: String,
    tourCount: Int,
    startLatitude: Double,
    startLongitude: Double,
    endLatitude: Double,
    endLongitude: Double
) {
    var mId: Long = id
    var mGeohash: String = geohash
    var mTourCount: Int = tourCount
    var mStartLatitude: Double = startLatitude
    var mStartLongitude: Double = startLongitude
    var mEndLatitude: Double = endLatitude
    var mEndLongitude: Double = endLongitude

    fun getId(): Long = mId

    fun setId(id: Long) {
        mId = id
    }

    /**
     * Only the id has a setter. These values are read-only properties over public m-prefixed vars,
     * which can still be assigned directly.
     */
    val endLongitude: Double get() = mEndLongitude

    val endLatitude: Double get() = mEndLatitude

    val startLongitude: Double get() = mStartLongitude

    val startLatitude: Double get() = mStartLatitude

    val geohash: String get() = mGeohash

    val tourCount: Int get() = mTourCount

    override fun toString(): String {
        // Prints only the geohash and tour count, leaving out the id and coordinates.
        return "Geohash : $mGeohash, TourCount : $mTourCount"
    }
}

/*
 * Holds one place cluster: a position, a time span and the motion type seen there. The mutable
 * fields hold the data, and the latitude, longitude, startTime and endTime properties read and
 * write those same fields, so both access paths always agree.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class PlaceClusterResource {

    private var mMotionType = MotionType.UNKNOWN

    var mLatitude: Double = 0.0
    var mLongitude: Double = 0.0
    var mStartTime: Long = 0
    var mEndTime: Long = 0

    fun setPosition(latitude: Double, longitude: Double) {
        mLatitude = latitude
        mLongitude = longitude
    }

    fun getMotionType(): MotionType {
        return mMotionType
    }

    fun setMotionType(motionType: MotionType?) {
        // Passing null throws a NullPointerException here instead of storing an unknown value.
        mMotionType = motionType!!
    }

    var latitude: Double set(latitude) {
        mLatitude = latitude
    }

    get() {
        return mLatitude
    }

    var longitude: Double set(longitude) {
        mLongitude = longitude
    }

    get() {
        return mLongitude
    }

    var startTime: Long get() {
        return mStartTime
    }

    set(startTime) {
        mStartTime = startTime
    }

    var endTime: Long get() {
        return mEndTime
    }

    set(endTime) {
        mEndTime = endTime
    }

    /**
     * Derived on each read, never stored; start 1000 and end 4000 give 3000, and an end earlier
     * than the start gives a negative value.
     */
    val duration: Long get() {
        return mEndTime - mStartTime
    }

    override fun toString(): String {
        return "MotionType : $mMotionType / ${TimeUtils.getLocalDateTimeStr(mStartTime)} ~ ${
            TimeUtils.getLocalDateTimeStr(mEndTime)
        } / $mLatitude, $mLongitude"
    }
}

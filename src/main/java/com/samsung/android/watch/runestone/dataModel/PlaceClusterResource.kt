package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class PlaceClusterResource {

    /**
     * This stays UNKNOWN until setMotionType is called.
     */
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
        // Passing null throws NullPointerException here.
        mMotionType = motionType!!
    }

    fun setLatitude(latitude: Double) {
        mLatitude = latitude
    }

    fun getLatitude(): Double {
        return mLatitude
    }

    fun setLongitude(longitude: Double) {
        mLongitude = longitude
    }

    fun getLongitude(): Double {
        return mLongitude
    }

    fun getStartTime(): Long {
        return mStartTime
    }

    fun setStartTime(startTime: Long) {
        mStartTime = startTime
    }

    fun getEndTime(): Long {
        return mEndTime
    }

    fun setEndTime(endTime: Long) {
        mEndTime = endTime
    }

    /**
     * This is in the same units as the timestamps, for example start 1000 and end 4000 gives 3000.
     * It is negative if the end is before the start.
     */
    fun getDuration(): Long {
        return mEndTime - mStartTime
    }

    override fun toString(): String {
        return "MotionType : $mMotionType / ${TimeUtils.getLocalDateTimeStr(mStartTime)} ~ ${
            TimeUtils.getLocalDateTimeStr(mEndTime)
        } / $mLatitude, $mLongitude"
    }
}

package com.samsung.android.watch.runestone.dataModel

import android.location.Location

import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.TimeZone

/**
 * A timestamp of -1 means "no time". For it, the formatted time string stays empty.
 */
class LocationLog {
    var mId = -1L
    var mLatitude = 0.0
    var mLongitude = 0.0
    var mAltitude = 0.0
    var mProvider = "unknown"
    var mAccuracy = 0.0 //meter
    var mBearing = 0.0 //degree
    var mSpeed = 0.0 //meter/sec
    var mTimestamp = -1L //UTC
    var mTimeString = ""
    /**
     * Defaults to the zone from TimeUtils, while the Location constructor uses
     * TimeZone.getDefault().
     */
    var mTimeZoneId = TimeUtils.getLocaleTimezone()

    constructor() {}

    /**
     * mTimeString is derived only at construction or through setTimestamp. Assigning mTimestamp
     * directly leaves it stale.
     */
    constructor(id: Long, latitude: Double, longitude: Double, timestamp: Long) {
        mId = id
        mLatitude = latitude
        mLongitude = longitude
        mTimestamp = timestamp
        if (timestamp != -1L)
            mTimeString = TimeUtils.getLocalDateTimeStr(mTimestamp)
    }

    constructor(latitude: Double, longitude: Double, timestamp: Long) {
        mLatitude = latitude
        mLongitude = longitude
        mTimestamp = timestamp
        if (timestamp != -1L)
            mTimeString = TimeUtils.getLocalDateTimeStr(mTimestamp)
    }

    constructor(latitude: Double, longitude: Double, altitude: Double, provider: String,
                accuracy: Double, bearing: Double, speed: Double, timestamp: Long) {
        mLatitude = latitude
        mLongitude = longitude
        mAltitude = altitude
        mProvider = provider
        mAccuracy = accuracy
        mBearing = bearing
        mSpeed = speed
        mTimestamp = timestamp
        if (timestamp != -1L)
            mTimeString = TimeUtils.getLocalDateTimeStr(mTimestamp)
    }

    constructor(id: Long, latitude: Double, longitude: Double, altitude: Double, provider: String,
                accuracy: Double, bearing: Double, speed: Double, timestamp: Long) {
        mId = id
        mLatitude = latitude
        mLongitude = longitude
        mAltitude = altitude
        mProvider = provider
        mAccuracy = accuracy
        mBearing = bearing
        mSpeed = speed
        mTimestamp = timestamp
        if (timestamp != -1L)
            mTimeString = TimeUtils.getLocalDateTimeStr(mTimestamp)
    }

    constructor(timestamp: Long, provider: String) {
        mProvider = provider
        mTimestamp = timestamp
        if (timestamp != -1L)
            mTimeString = TimeUtils.getLocalDateTimeStr(mTimestamp)
    }

    /**
     * timestamp is taken from the argument, not from location.time, so the two may differ.
     */
    constructor(location: Location, timestamp: Long) {
        mLatitude = location.getLatitude()
        mLongitude = location.getLongitude()
        mAltitude = location.getAltitude()
        mProvider = location.provider
        mAccuracy = location.getAccuracy().toDouble()
        mBearing = location.getBearing().toDouble()
        mSpeed = location.speed.toDouble()
        mTimestamp = timestamp
        mTimeZoneId = TimeZone.getDefault().id
        if (mTimestamp != -1L)
            mTimeString = TimeUtils.getLocalDateTimeStr(mTimestamp)
    }

    fun setId(id: Long) {
        mId = id
    }

    fun getId(): Long {
        return mId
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

    fun setAltitude(altitude: Double) {
        mAltitude = altitude
    }

    fun getAltitude(): Double {
        return mAltitude
    }

    fun setProvider(provider: String) {
        mProvider = provider
    }

    fun getProvider(): String {
        return mProvider
    }

    fun setAccuracy(accuracy: Double) {
        mAccuracy = accuracy
    }

    fun getAccuracy(): Double {
        return mAccuracy
    }

    fun setBearing(bearing: Double) {
        mBearing = bearing
    }

    fun getBearing(): Double {
        return mBearing
    }

    fun setSpeed(speed: Double) {
        mSpeed = speed
    }

    fun getSpeed(): Double {
        return mSpeed
    }

    fun setTimestamp(timestamp: Long) {
        mTimestamp = timestamp
        // Unlike the constructors, this clears a previously formatted string when the timestamp is
        // set back to -1.
        mTimeString = if (timestamp != -1L) TimeUtils.getLocalDateTimeStr(mTimestamp) else ""
    }

    fun getTimestamp(): Long {
        return mTimestamp
    }

    fun setTimeZoneId(timeZoneId: String) {
        mTimeZoneId = timeZoneId
    }

    fun getTimeZoneId() = mTimeZoneId

    /**
     * Overrides the derived string with no check that it matches mTimestamp.
     */
    fun setTimeString(timeString: String) {
        mTimeString = timeString
    }

    fun getTimeString(): String = mTimeString


}

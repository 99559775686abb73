/*
 * Holds one mutable location sample: coordinates, altitude, provider, accuracy in metres, bearing,
 * speed, a UTC timestamp, a time zone id and a cached display string. The constructors fill
 * different subsets of the fields and leave the rest at their defaults. Each constructor derives
 * mTimeString from the timestamp through TimeUtils.getLocalDateTimeStr unless the timestamp is -1.
 * The Kotlin properties below read and write the m-prefixed fields directly; only the timestamp
 * setter keeps the display string in step.
 */
package com.samsung.android.watch.runestone.dataModel

import android.location.Location

import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.TimeZone

class LocationLog {
    /**
     * -1 marks an id not yet assigned. The default coordinates (0.0, 0.0) are rejected by
     * LocationUtil.isValid.
     */
    var mId = -1L
    var mLatitude = 0.0
    var mLongitude = 0.0
    var mAltitude = 0.0
    var mProvider = "unknown"
    var mAccuracy = 0.0 //meter
    var mBearing = 0.0 //degree
    var mSpeed = 0.0 //meter/sec
    /**
     * -1 means no timestamp, and the constructors and setter then leave or make mTimeString empty.
     */
    var mTimestamp = -1L //UTC
    /**
     * Assigning mTimestamp directly skips the refresh that the timestamp setter performs.
     */
    var mTimeString = ""
    var mTimeZoneId = TimeUtils.getLocaleTimezone()

    constructor() {}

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
     * Copies an Android Location, widening its Float accuracy, bearing and speed to Double; a null
     * provider becomes "unknown". The timestamp comes from the argument, not from location.time.
     * The zone is the device default rather than TimeUtils.getLocaleTimezone().
     */
    constructor(location: Location, timestamp: Long) {
        mLatitude = location.getLatitude()
        mLongitude = location.getLongitude()
        mAltitude = location.getAltitude()
        mProvider = location.provider ?: "unknown"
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

    /**
     * These properties have no backing fields of their own and forward to the m-fields, so both
     * names always show the same value.
     */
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

    var altitude: Double set(altitude) {
        mAltitude = altitude
    }

    get() {
        return mAltitude
    }

    var provider: String set(provider) {
        mProvider = provider
    }

    get() {
        return mProvider
    }

    var accuracy: Double set(accuracy) {
        mAccuracy = accuracy
    }

    get() {
        return mAccuracy
    }

    var bearing: Double set(bearing) {
        mBearing = bearing
    }

    get() {
        return mBearing
    }

    var speed: Double set(speed) {
        mSpeed = speed
    }

    get() {
        return mSpeed
    }

    var timestamp: Long set(timestamp) {
        mTimestamp = timestamp
        // Recomputes the display string, or clears it when the timestamp is reset to -1.
        mTimeString = if (timestamp != -1L) TimeUtils.getLocalDateTimeStr(mTimestamp) else ""
    }

    get() {
        return mTimestamp
    }

    var timeZoneId: String set(timeZoneId) {
        mTimeZoneId = timeZoneId
    }

    get() = mTimeZoneId

    /**
     * Set independently of timestamp, so the two can disagree afterwards.
     */
    var timeString: String set(timeString) {
        mTimeString = timeString
    }

    get() = mTimeString


}

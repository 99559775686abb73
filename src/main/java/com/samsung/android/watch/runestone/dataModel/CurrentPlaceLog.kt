package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

/**
 * Records which place the device was at and when, with the place's category, its registration type
 * and a confidence score.
 */
class CurrentPlaceLog(
    placeCategory: PlaceCategory,
    registeredType: PlaceRegisteredType,
    placeId: Long, time: Long,
    confidence: Float
) {
    var mPlaceCategory = placeCategory
    var mRegisteredType = registeredType
    var mPlaceId = placeId
    var mTime = time
    /**
     * Taken from the locale timezone when this log object is created, not derived from mTime.
     */
    var mTimeZoneId: String = TimeUtils.getLocaleTimezone()
    var mConfidence = confidence

    fun getRegisteredType(): PlaceRegisteredType = mRegisteredType

    fun setRegisteredType(registeredType: PlaceRegisteredType) {
        mRegisteredType = registeredType
    }

    fun getPlaceId(): Long = mPlaceId

    fun setPlaceId(placeId: Long) {
        mPlaceId = placeId
    }

    fun getPlaceCategory(): PlaceCategory = mPlaceCategory

    fun setPlaceCategory(placeCategory: PlaceCategory) {
        mPlaceCategory = placeCategory
    }

    fun getTime(): Long = mTime

    fun setTime(time: Long) {
        mTime = time
    }

    fun getTimeZoneId(): String = mTimeZoneId

    fun setTimeZoneId(timeZoneId: String) {
        mTimeZoneId = timeZoneId
    }

    fun getConfidence(): Float = mConfidence

    fun setConfidence(confidence: Float) {
        mConfidence = confidence
    }

    /**
     * Only mTime is formatted through TimeUtils. The place id and confidence print as raw values.
     */
    override fun toString(): String {
        return "CurrentPlaceLog{" +
                "mPlaceCategory=" + mPlaceCategory +
                ", mRegisteredType=" + mRegisteredType +
                ", mPlaceId=" + mPlaceId +
                ", mTime=" + TimeUtils.getLocalDateTimeStr(mTime) +
                ", mTimeZoneId='" + mTimeZoneId +
                ", mConfidence='" + mConfidence +
                '}'
    }
}

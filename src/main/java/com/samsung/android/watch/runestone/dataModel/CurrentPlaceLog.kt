/*
 * Logs which place was current at a moment: its PlaceCategory, its PlaceRegisteredType, a numeric
 * id, a Long time and a Float confidence. Each unprefixed property reads and writes the matching
 * m-prefixed field, so either name can be used.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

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
     * Taken once when the log is built, not at the logged time, so set timeZoneId to record a
     * different zone.
     */
    var mTimeZoneId: String = TimeUtils.getLocaleTimezone()
    var mConfidence = confidence

    var registeredType: PlaceRegisteredType get() = mRegisteredType

    set(registeredType) {
        mRegisteredType = registeredType
    }

    var placeId: Long get() = mPlaceId

    set(placeId) {
        mPlaceId = placeId
    }

    var placeCategory: PlaceCategory get() = mPlaceCategory

    set(placeCategory) {
        mPlaceCategory = placeCategory
    }

    var time: Long get() = mTime

    set(time) {
        mTime = time
    }

    var timeZoneId: String get() = mTimeZoneId

    set(timeZoneId) {
        mTimeZoneId = timeZoneId
    }

    var confidence: Float get() = mConfidence

    set(confidence) {
        mConfidence = confidence
    }

    override fun toString(): String {
        // Only the time goes through TimeUtils.getLocalDateTimeStr, while category, type, id and
        // confidence print as they are.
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

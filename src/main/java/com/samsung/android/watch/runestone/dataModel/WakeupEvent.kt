/*
 * Holds one wake-up estimate: a state, the wake-up moment, an expiry, a window start and end, a
 * base time, a time zone, a confidence and a sampling flag. Each value sits in an m-prefixed var,
 * and a plain-named property reads and writes that same var, so both names always agree. The full
 * constructor first runs the no-arg one, which fills every default, and then overwrites everything
 * except the time zone. toString renders each timestamp through TimeUtils.getLocalDateTimeStr.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class WakeupEvent {
    /**
     * Defaults are state UNKNOWN, every time -1, confidence 0 and sampling counted as enough.
     */
    constructor() {
        mWakeupEventState = WakeupEventState.UNKNOWN
        mWakeupTimestamp = -1L
        mExpiredTime = -1L
        mWindowStartTime = -1L
        mWindowEndTime = -1L
        mBaseTime = -1L
        // The zone is read once, when the object is built, not when it is later used.
        mTimeZoneId = TimeUtils.getLocaleTimezone()
        mIsEnoughSampling = true
        mConfidence = 0f
    }

    /**
     * This constructor has no zone parameter; through this() the event keeps the locale zone
     * unless timeZoneId is set afterwards.
     */
    constructor(
        state: WakeupEventState,
        wakeupTime: Long,
        expiredTime: Long,
        startTime: Long,
        endTime: Long,
        baseTime: Long,
        confidence: Float,
        isEnoughSampling: Boolean
    ) : this() {
        mWakeupEventState = state
        mWakeupTimestamp = wakeupTime
        mExpiredTime = expiredTime
        mWindowStartTime = startTime
        mWindowEndTime = endTime
        mBaseTime = baseTime
        mConfidence = confidence
        mIsEnoughSampling = isEnoughSampling
    }

    /**
     * These vars have no initializer, so a new one must be assigned in constructor(), which the
     * other constructor reaches through this().
     */
    var mWakeupEventState: WakeupEventState
    var wakeupEventState: WakeupEventState
        get() = mWakeupEventState
        set(mWakeupEventState) {
            // The setter parameter shadows the field name, so this. is needed to reach the field
            // rather than the read-only parameter.
            this.mWakeupEventState = mWakeupEventState
        }

    var mWakeupTimestamp: Long
    var wakeupTimestamp: Long
        get() = mWakeupTimestamp
        set(mWakeupTimestamp) {
            this.mWakeupTimestamp = mWakeupTimestamp
        }

    var mExpiredTime: Long
    var expiredTime: Long
        get() = mExpiredTime
        set(mExpiredTime) {
            this.mExpiredTime = mExpiredTime
        }

    var mWindowStartTime: Long
    var windowStartTime: Long
        get() = mWindowStartTime
        set(startTime) {
            this.mWindowStartTime = startTime
        }

    var mWindowEndTime: Long
    var windowEndTime: Long
        get() = mWindowEndTime
        set(endTime) {
            this.mWindowEndTime = endTime
        }

    var mBaseTime: Long
    var baseTime: Long
        get() = mBaseTime
        set(baseTime) {
            this.mBaseTime = baseTime
        }

    var mTimeZoneId: String
    var timeZoneId: String
        get() = mTimeZoneId
        set(timeZoneId) {
            this.mTimeZoneId = timeZoneId
        }

    var mConfidence: Float
    var confidence: Float
        get() = mConfidence
        set(confidence) {
            this.mConfidence = confidence
        }

    var mIsEnoughSampling: Boolean
    var isEnoughSampling: Boolean
        get() = mIsEnoughSampling
        set(isEnoughSampling) {
            this.mIsEnoughSampling = isEnoughSampling
        }

    override fun toString(): String {
        return "WakeupEvent{" +
                "mWakeupEventState=" + mWakeupEventState +
                ", mWakeupTimestamp=" + TimeUtils.getLocalDateTimeStr(mWakeupTimestamp) +
                ", mExpiredTime=" + TimeUtils.getLocalDateTimeStr(mExpiredTime) +
                ", mWindowStartTime=" + TimeUtils.getLocalDateTimeStr(mWindowStartTime) +
                ", mWindowEndTime=" + TimeUtils.getLocalDateTimeStr(mWindowEndTime) +
                ", mBaseTime=" + TimeUtils.getLocalDateTimeStr(mBaseTime) +
                ", mTimeZoneId=" + mTimeZoneId +
                ", mConfidence=" + mConfidence +
                ", mIsEnoughSampling=" + mIsEnoughSampling +
                "}"
    }
}

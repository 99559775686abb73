/*
 * Describes one sleep-time event: a state from SleepTimeEventState, a base LocalTime, a timestamp,
 * start and end times, a confidence with a sampling flag, a reference id, and the timezone id
 * captured at construction. The second constructor sets the state, base time, timestamp,
 * confidence, sampling flag and reference id, and leaves start and end at -1 for the caller to
 * set. The m-prefixed fields and the properties share the same storage.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class SleepTimeEvent {
    var mSleepTimeEventState = SleepTimeEventState.UNKNOWN
    /**
     * A value of -1 means unset for start, end, timestamp and reference id; the state starts as
     * UNKNOWN and confidence starts at 0.
     */
    var mStartTime: Long = -1
    var mEndTime: Long = -1
    var mBaseTime = LocalTime(0L)
    var mTimestamp: Long = -1
    /**
     * Read once from TimeUtils.getLocaleTimezone() per instance; later changes go only through
     * this field or the timeZoneId property.
     */
    var mTimeZoneId: String = TimeUtils.getLocaleTimezone()
    var mConfidence: Float = 0.0f
    var mIsEnoughSampling = true
    var mReferenceId: Long = -1

    constructor()

    constructor(sleepTimeEventState: SleepTimeEventState,
                baseTime: LocalTime,
                timestamp: Long,
                confidence: Float,
                isEnoughSampling: Boolean,
                referenceId: Long) : this() {
        this.mSleepTimeEventState = sleepTimeEventState
        this.mBaseTime = baseTime
        this.mTimestamp = timestamp
        this.mConfidence = confidence
        this.mIsEnoughSampling = isEnoughSampling
        this.mReferenceId = referenceId
    }

    var sleepTimeEventState: SleepTimeEventState
        get() = mSleepTimeEventState
        set(sleepTimeEventState) {
            mSleepTimeEventState = sleepTimeEventState
        }

    var startTime: Long
        get() = mStartTime
        set(startTime) {
            mStartTime = startTime
        }

    var endTime: Long
        get() = mEndTime
        set(endTime) {
            mEndTime = endTime
        }

    var timestamp: Long
        get() = mTimestamp
        set(timestamp) {
            mTimestamp = timestamp
        }

    var baseTime: LocalTime
        get() = mBaseTime
        set(baseTime) {
            mBaseTime = baseTime
        }

    var timeZoneId: String
        get() = mTimeZoneId
        set(timeZoneId) {
            mTimeZoneId = timeZoneId
        }

    var confidence: Float
        get() = mConfidence
        set(confidence) {
            mConfidence = confidence
        }

    var isEnoughSampling: Boolean
        get() = mIsEnoughSampling
        set(isEnoughSampling) {
            mIsEnoughSampling = isEnoughSampling
        }

    var referenceId: Long
        get() = mReferenceId
        set(referenceId) {
            mReferenceId = referenceId
        }

    /**
     * The three Long times are passed through TimeUtils.getLocalDateTimeStr, including -1 when
     * unset, while the base time uses its own toString.
     */
    override fun toString(): String {
        return "SleepTimeEvent{" +
                "mSleepTimeEventState=" + sleepTimeEventState +
                ", mStartTime=" + TimeUtils.getLocalDateTimeStr(startTime) +
                ", mEndTime=" + TimeUtils.getLocalDateTimeStr(endTime) +
                ", mBaseTime=" + baseTime +
                ", mTimestamp=" + TimeUtils.getLocalDateTimeStr(timestamp) +
                ", mTimeZoneId=" + timeZoneId +
                ", mConfidence=" + confidence +
                ", mIsEnoughSampling=" + isEnoughSampling +
                ", mReferenceId=" + referenceId +
                '}'
    }

}

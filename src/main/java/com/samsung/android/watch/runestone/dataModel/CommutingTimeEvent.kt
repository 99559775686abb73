/*
 * Holds one commuting-time event: a state, a start time, an end time, a LocalTime base time, a
 * timestamp, a time zone, a confidence, a sampling flag and a reference id. Each value lives in a
 * public m field with a matching property. The full constructor sets the state, base time,
 * timestamp, confidence, sampling flag and reference id. The start time, end time and time zone
 * keep their defaults until set. toString formats the three Long times with
 * TimeUtils.getLocalDateTimeStr.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class CommutingTimeEvent {
    var mCommutingTimeEventState: CommutingTimeEventState = CommutingTimeEventState.UNKNOWN
    var mStartTime: Long = 0L
    /**
     * No constructor sets the start or end time, so both stay 0 until their setters run. toString
     * still formats those zeros as date-time strings.
     */
    var mEndTime: Long = 0L
    var mBaseTime: LocalTime = LocalTime(0L)
    var mTimestamp: Long = 0L
    /**
     * The zone is read when the object is created, and neither constructor takes one, so only
     * timeZoneId can change it.
     */
    var mTimeZoneId: String = TimeUtils.getLocaleTimezone()
    var mConfidence: Float = 0F
    /**
     * This is true for the no-argument constructor. The full constructor replaces it with its
     * isEnoughSampling argument.
     */
    var mIsEnoughSampling: Boolean = true
    /**
     * This is 0 unless the full constructor or the setter gives it a value.
     */
    var mReferenceId: Long = 0

    constructor()
    constructor(commutingTimeEventState: CommutingTimeEventState, baseTime: LocalTime, timestamp: Long, confidence: Float, isEnoughSampling:Boolean, referenceId: Long) {
        this.mCommutingTimeEventState = commutingTimeEventState
        this.mBaseTime = baseTime
        this.mTimestamp = timestamp
        this.mConfidence = confidence
        this.mIsEnoughSampling = isEnoughSampling
        this.mReferenceId = referenceId
    }

    /**
     * Each property goes straight to its m field, so code using the field and code using the
     * property see the same value.
     */
    var commutingTimeEventState: CommutingTimeEventState get() {
        return mCommutingTimeEventState
    }

    set(commutingTimeEventState) {
        this.mCommutingTimeEventState = commutingTimeEventState
    }

    var startTime: Long get() {
        return mStartTime
    }

    set(startTime) {
        this.mStartTime = startTime
    }

    var endTime: Long get() {
        return mEndTime
    }

    set(endTime) {
        this.mEndTime = endTime
    }

    var baseTime: LocalTime get() {
        return mBaseTime
    }

    set(baseTime) {
        this.mBaseTime = baseTime
    }

    var timestamp: Long get() {
        return mTimestamp
    }

    set(timestamp) {
        this.mTimestamp = timestamp
    }

    var timeZoneId: String get() {
        return mTimeZoneId
    }

    set(timeZoneId) {
        this.mTimeZoneId = timeZoneId
    }

    var confidence: Float get() {
        return mConfidence
    }

    set(confidence) {
        this.mConfidence = confidence
    }

    var isEnoughSampling: Boolean get() {
        return mIsEnoughSampling
    }

    set(isEnoughSampling) {
        this.mIsEnoughSampling = isEnoughSampling
    }

    var referenceId: Long get() {
        return mReferenceId
    }

    set(referenceId) {
        this.mReferenceId = referenceId
    }

    override fun toString(): String {
        return "CommutingTimeEvent{" +
                "mCommutingTimeEventState=" + mCommutingTimeEventState +
                ", mStartTime=" + TimeUtils.getLocalDateTimeStr(mStartTime) +
                ", mEndTime=" + TimeUtils.getLocalDateTimeStr(mEndTime) +
                ", mBaseTime=" + mBaseTime +
                ", mTimestamp=" + TimeUtils.getLocalDateTimeStr(mTimestamp) +
                ", mTimeZoneId=" + mTimeZoneId +
                ", mConfidence=" + mConfidence +
                ", mIsEnoughSampling=" + mIsEnoughSampling +
                ", mReferenceId=" + mReferenceId +
                '}'
    }
}

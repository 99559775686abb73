/*
 * Holds one commuting event: its state, a timestamp, an expiry time, a time zone, two confidence
 * values and a sampling flag. Each value lives in a public m-prefixed field, and a property of the
 * same name reads and writes it. The no-argument constructor keeps every default. The other two
 * set the state, timestamp and expiry, and optionally the confidence, leaving the rest at their
 * defaults.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class CommutingEvent {
    var mCommutingEventState: CommutingEventState = CommutingEventState.FINISH_COMMUTING
    var mTimestamp: Long = 0L
    var mExpiredTime: Long = 0L
    /**
     * The zone is read once, when the object is created, so it stays fixed until timeZoneId is
     * set.
     */
    var mTimeZoneId: String = TimeUtils.getLocaleTimezone()
    var mConfidence: Float = 0F
    var mConfidenceByVisitPattern: Float = 0F
    /**
     * This defaults to true, so events from every constructor count as sufficiently sampled unless
     * it is set false.
     */
    var mIsEnoughSampling: Boolean = true

    constructor()
    constructor(commutingEventState: CommutingEventState, timestamp: Long, expiredTime: Long) {
        this.mCommutingEventState = commutingEventState
        this.mTimestamp = timestamp
        this.mExpiredTime = expiredTime
    }
    constructor(commutingEventState: CommutingEventState, timestamp: Long, expiredTime: Long, confidence: Float) {
        this.mCommutingEventState = commutingEventState
        this.mTimestamp = timestamp
        this.mExpiredTime = expiredTime
        this.mConfidence = confidence
    }

    /**
     * Each property has no storage of its own and goes straight to its m field, so a write through
     * either one is seen by the other.
     */
    var commutingEventState: CommutingEventState get() {
        return mCommutingEventState
    }

    set(commutingEventState) {
        this.mCommutingEventState = commutingEventState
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

    var confidenceByVisitPattern: Float get() {
        return mConfidenceByVisitPattern
    }

    set(confidenceByVisitPattern) {
        this.mConfidenceByVisitPattern = confidenceByVisitPattern
    }

    var isEnoughSampling: Boolean get() {
        return mIsEnoughSampling
    }

    set(isEnoughSampling) {
        this.mIsEnoughSampling = isEnoughSampling
    }

    var expiredTime: Long get() {
        return mExpiredTime
    }

    set(expiredDelayTime) {
        this.mExpiredTime = expiredDelayTime
    }

    /**
     * Zero times are still passed through TimeUtils.getLocalDateTimeStr, so an unset expiry prints
     * as whatever that call makes of 0.
     */
    override fun toString(): String {
        return "CommutingEvent{" +
                "mCommutingEventState=" + mCommutingEventState +
                ", mTimestamp=" + TimeUtils.getLocalDateTimeStr(mTimestamp) +
                ", mExpiredTime=" + TimeUtils.getLocalDateTimeStr(mExpiredTime) +
                ", mTimeZoneId=" + mTimeZoneId +
                ", mConfidence=" + mConfidence +
                ", mConfidenceByVisitPattern=" + mConfidenceByVisitPattern +
                ", mIsEnoughSampling=" + mIsEnoughSampling +
                '}'
    }
}

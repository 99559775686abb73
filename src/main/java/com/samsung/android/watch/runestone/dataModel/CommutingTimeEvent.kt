package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

/**
 * Neither constructor sets mStartTime, mEndTime or mTimeZoneId. They stay at 0 and at the locale
 * zone read at creation until their setters run.
 */
class CommutingTimeEvent {
    var mCommutingTimeEventState: CommutingTimeEventState = CommutingTimeEventState.UNKNOWN
    var mStartTime: Long = 0L
    var mEndTime: Long = 0L
    var mBaseTime: LocalTime = LocalTime(0L)
    var mTimestamp: Long = 0L
    var mTimeZoneId: String = TimeUtils.getLocaleTimezone()
    var mConfidence: Float = 0F
    /**
     * True for the no-argument constructor. The full constructor always overwrites it with the
     * caller's value.
     */
    var mIsEnoughSampling: Boolean = true
    /**
     * Zero unless it is passed to the full constructor or set through setReferenceId.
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

    fun getCommutingTimeEventState(): CommutingTimeEventState {
        return mCommutingTimeEventState
    }

    fun setCommutingTimeEventState(commutingTimeEventState: CommutingTimeEventState) {
        this.mCommutingTimeEventState = commutingTimeEventState
    }

    fun getStartTime(): Long {
        return mStartTime
    }

    fun setStartTime(startTime: Long) {
        this.mStartTime = startTime
    }

    fun getEndTime(): Long {
        return mEndTime
    }

    fun setEndTime(endTime: Long) {
        this.mEndTime = endTime
    }

    fun getBaseTime(): LocalTime {
        return mBaseTime
    }

    fun setBaseTime(baseTime: LocalTime) {
        this.mBaseTime = baseTime
    }

    fun getTimestamp(): Long {
        return mTimestamp
    }

    fun setTimestamp(timestamp: Long) {
        this.mTimestamp = timestamp
    }

    fun getTimeZoneId(): String {
        return mTimeZoneId
    }

    fun setTimeZoneId(timeZoneId: String) {
        this.mTimeZoneId = timeZoneId
    }

    fun getConfidence(): Float {
        return mConfidence
    }

    fun setConfidence(confidence: Float) {
        this.mConfidence = confidence
    }

    fun isEnoughSampling(): Boolean {
        return mIsEnoughSampling
    }

    fun setEnoughSampling(isEnoughSampling: Boolean) {
        this.mIsEnoughSampling = isEnoughSampling
    }

    fun getReferenceId(): Long {
        return mReferenceId
    }

    fun setReferenceId(referenceId: Long) {
        this.mReferenceId = referenceId
    }

    /**
     * The three Long times go through TimeUtils.getLocalDateTimeStr, so unset start and end times
     * still print as the date-time for 0. mBaseTime uses the toString of LocalTime.
     */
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

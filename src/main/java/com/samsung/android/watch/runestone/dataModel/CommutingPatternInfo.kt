/*
 * Holds one analyzed commuting pattern for a WeekType. It has four LocalTime values for home-out,
 * work-in, work-out and home-in, each with a standard deviation, plus a confidence, two flags, an
 * analysis time, an id and a creation time. The constructor sets the times, the confidence, the
 * flags and the analysis time. The deviations, the id and the creation time stay zero until their
 * setters run. Every accessor reads or writes a public m field, so both routes share one value.
 */
package com.samsung.android.watch.runestone.dataModel

/**
 * Kotlin runs the field initializers and the init block in source order. The init block sits below
 * the declarations, so the constructor arguments overwrite the defaults. If it were moved above
 * them, the defaults would run afterwards and reset every argument to zero.
 */
class CommutingPatternInfo(weekType: WeekType, homeOutTime: LocalTime, workInTime: LocalTime,
                           workOutTime: LocalTime, homeInTime: LocalTime, confidence: Double,
                           isConfident: Boolean, isEnoughSampling: Boolean, analyzedTime: Long) {
    var mId: Long = 0
    var mWeekType: WeekType = WeekType.UNKNOWN
    var mHomeOutTime: LocalTime = LocalTime(0)
    var mWorkInTime: LocalTime = LocalTime(0)
    var mWorkOutTime: LocalTime = LocalTime(0)
    var mHomeInTime: LocalTime = LocalTime(0)
    /**
     * None of the four deviations is a constructor argument, so each one reads 0.0 until a caller
     * sets it.
     */
    var mHomeOutTimeSd: Double = 0.0
    var mWorkInTimeSd: Double = 0.0
    var mWorkOutTimeSd: Double = 0.0
    var mHomeInTimeSd: Double = 0.0
    var mConfidence: Double = 0.0
    var mIsConfident: Boolean = false
    var mIsEnoughSampling: Boolean = false
    var mAnalyzedTime: Long = 0
    /**
     * This is set only through setCreateTime and is left out of toString.
     */
    var mCreateTime: Long = 0

    init {
        mWeekType = weekType
        mHomeOutTime = homeOutTime
        mWorkInTime = workInTime
        mWorkOutTime = workOutTime
        mHomeInTime = homeInTime
        mConfidence = confidence
        mIsConfident = isConfident
        mIsEnoughSampling = isEnoughSampling
        mAnalyzedTime = analyzedTime
    }

    var weekType: WeekType get() {
        return mWeekType
    }

    set(weekType) {
        this.mWeekType = weekType!!
    }

    var homeOutTime: LocalTime get() {
        return mHomeOutTime
    }

    set(homeOutTime) {
        this.mHomeOutTime = homeOutTime
    }

    var workInTime: LocalTime get() {
        return mWorkInTime
    }

    set(workInTime) {
        this.mWorkInTime = workInTime
    }

    var workOutTime: LocalTime get() {
        return mWorkOutTime
    }

    set(workOutTime) {
        this.mWorkOutTime = workOutTime
    }

    var homeInTime: LocalTime get() {
        return mHomeInTime
    }

    set(homeInTime) {
        this.mHomeInTime = homeInTime
    }

    var homeOutTimeSd: Double get() {
        return mHomeOutTimeSd
    }

    set(homeOutTimeSd) {
        this.mHomeOutTimeSd = homeOutTimeSd
    }

    var workInTimeSd: Double get() {
        return mWorkInTimeSd
    }

    set(workInTimeSd) {
        this.mWorkInTimeSd = workInTimeSd
    }

    var workOutTimeSd: Double get() {
        return mWorkOutTimeSd
    }

    set(workOutTimeSd) {
        this.mWorkOutTimeSd = workOutTimeSd
    }

    var homeInTimeSd: Double get() {
        return mHomeInTimeSd
    }

    set(homeInTimeSd) {
        this.mHomeInTimeSd = homeInTimeSd
    }

    var confidence: Double get() {
        return mConfidence
    }

    set(mConfidence) {
        this.mConfidence = mConfidence
    }

    var isConfident: Boolean get() {
        return mIsConfident
    }

    set(isConfident) {
        this.mIsConfident = isConfident
    }

    var isEnoughSampling: Boolean get() {
        return mIsEnoughSampling
    }

    set(isEnoughSampling) {
        this.mIsEnoughSampling = isEnoughSampling
    }

    var analyzedTime: Long get() {
        return mAnalyzedTime
    }

    set(analyzedTime) {
        this.mAnalyzedTime = analyzedTime
    }

    /**
     * The creation time is reached through explicit getCreateTime and setCreateTime functions
     * rather than a property.
     */
    fun getCreateTime(): Long {
        return mCreateTime
    }

    fun setCreateTime(createTime: Long) {
        this.mCreateTime = createTime
    }

    /**
     * The id is not a constructor argument, so it is 0 until set.
     */
    var id: Long get() {
        return mId
    }

    set(id) {
        this.mId = id
    }

    /**
     * The LocalTime fields print through their own toString, and mCreateTime does not appear.
     */
    override fun toString(): String {
        return "CommutingPatternInfo{" +
                "mId=" + mId +
                ", mWeekType=" + mWeekType +
                ", mHomeOutTime=" + mHomeOutTime +
                ", mWorkInTime=" + mWorkInTime +
                ", mWorkOutTime=" + mWorkOutTime +
                ", mHomeInTime=" + mHomeInTime +
                ", mHomeOutTimeSd=" + mHomeOutTimeSd +
                ", mWorkInTimeSd=" + mWorkInTimeSd +
                ", mWorkOutTimeSd=" + mWorkOutTimeSd +
                ", mHomeInTimeSd=" + mHomeInTimeSd +
                ", mConfidence=" + mConfidence +
                ", mIsConfident=" + mIsConfident +
                ", mIsEnoughSampling=" + mIsEnoughSampling +
                ", mAnalyzedTime=" + mAnalyzedTime +
                '}'
    }
}

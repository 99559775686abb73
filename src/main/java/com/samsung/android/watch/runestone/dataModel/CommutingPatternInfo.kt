package com.samsung.android.watch.runestone.dataModel

/**
 * The constructor sets the four times, confidence, both flags and the analysis time. The id, the
 * creation time and the four standard deviations start at zero and need their setters.
 */
class CommutingPatternInfo(weekType: WeekType, homeOutTime: LocalTime, workInTime: LocalTime,
                           workOutTime: LocalTime, homeInTime: LocalTime, confidence: Double,
                           isConfident: Boolean, isEnoughSampling: Boolean, analyzedTime: Long) {
    /**
     * Stays zero until setId is called, because the constructor never sets it.
     */
    var mId: Long = 0
    var mWeekType: WeekType = WeekType.UNKNOWN
    var mHomeOutTime: LocalTime = LocalTime(0)
    var mWorkInTime: LocalTime = LocalTime(0)
    var mWorkOutTime: LocalTime = LocalTime(0)
    var mHomeInTime: LocalTime = LocalTime(0)
    var mHomeOutTimeSd: Double = 0.0
    var mWorkInTimeSd: Double = 0.0
    var mWorkOutTimeSd: Double = 0.0
    var mHomeInTimeSd: Double = 0.0
    var mConfidence: Double = 0.0
    var mIsConfident: Boolean = false
    var mIsEnoughSampling: Boolean = false
    var mAnalyzedTime: Long = 0
    var mCreateTime: Long = 0

    /**
     * Runs after the property initializers above, so the constructor values replace the defaults.
     * Moving this block above them would let the defaults overwrite the arguments.
     */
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

    fun getWeekType(): WeekType {
        return mWeekType
    }

    /**
     * Accepts a nullable type, but null throws NullPointerException before the assignment, which
     * leaves the previous week type in place.
     */
    fun setWeekType(weekType: WeekType?) {
        this.mWeekType = weekType!!
    }

    fun getHomeOutTime(): LocalTime {
        return mHomeOutTime
    }

    fun setHomeOutTime(homeOutTime: LocalTime) {
        this.mHomeOutTime = homeOutTime
    }

    fun getWorkInTime(): LocalTime {
        return mWorkInTime
    }

    fun setWorkInTime(workInTime: LocalTime) {
        this.mWorkInTime = workInTime
    }

    fun getWorkOutTime(): LocalTime {
        return mWorkOutTime
    }

    fun setWorkOutTime(workOutTime: LocalTime) {
        this.mWorkOutTime = workOutTime
    }

    fun getHomeInTime(): LocalTime {
        return mHomeInTime
    }

    fun setHomeInTime(homeInTime: LocalTime) {
        this.mHomeInTime = homeInTime
    }

    fun getHomeOutTimeSd(): Double {
        return mHomeOutTimeSd
    }

    fun setHomeOutTimeSd(homeOutTimeSd: Double) {
        this.mHomeOutTimeSd = homeOutTimeSd
    }

    fun getWorkInTimeSd(): Double {
        return mWorkInTimeSd
    }

    fun setWorkInTimeSd(workInTimeSd: Double) {
        this.mWorkInTimeSd = workInTimeSd
    }

    fun getWorkOutTimeSd(): Double {
        return mWorkOutTimeSd
    }

    fun setWorkOutTimeSd(workOutTimeSd: Double) {
        this.mWorkOutTimeSd = workOutTimeSd
    }

    fun getHomeInTimeSd(): Double {
        return mHomeInTimeSd
    }

    fun setHomeInTimeSd(homeInTimeSd: Double) {
        this.mHomeInTimeSd = homeInTimeSd
    }

    fun getConfidence(): Double {
        return mConfidence
    }

    /**
     * The parameter shadows the property, so this. is required. Without it the assignment targets
     * the read-only parameter and does not compile.
     */
    fun setConfidence(mConfidence: Double) {
        this.mConfidence = mConfidence
    }

    fun isConfident(): Boolean {
        return mIsConfident
    }

    fun setConfident(isConfident: Boolean) {
        this.mIsConfident = isConfident
    }

    fun isEnoughSampling(): Boolean {
        return mIsEnoughSampling
    }

    fun setEnoughSampling(isEnoughSampling: Boolean) {
        this.mIsEnoughSampling = isEnoughSampling
    }

    fun getAnalyzedTime(): Long {
        return mAnalyzedTime
    }

    fun setAnalyzedTime(analyzedTime: Long) {
        this.mAnalyzedTime = analyzedTime
    }

    fun getCreateTime(): Long {
        return mCreateTime
    }

    fun setCreateTime(createTime: Long) {
        this.mCreateTime = createTime
    }

    fun getId(): Long {
        return mId
    }

    fun setId(id: Long) {
        this.mId = id
    }

    /**
     * mCreateTime is not printed, and the four LocalTime values use their own toString.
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

/*
 * Stores an analyzed sleep pattern for one week type: wakeup and bed times with their standard
 * deviations, a confidence score with a confident flag, a sampling-sufficiency flag, and analysis
 * and creation times. Each m-prefixed field is public and is also wrapped by a plain property, so
 * both names read and write the same storage. The id stays -1 until a caller assigns it through
 * either name.
 */
package com.samsung.android.watch.runestone.dataModel

class SleepPatternInfo {
    var mId: Long = -1
    /**
     * Both times default to a LocalTime built from 0L, and sampling counts as enough until it is
     * set otherwise.
     */
    var mWeekType = WeekType.UNKNOWN
    var mWakeupTime = LocalTime(0L)
    var mBedtime = LocalTime(0L)
    var mIsEnoughSampling = true
    var mWakeupTimeSd: Double = 0.0
    var mBedtimeSd: Double = 0.0
    /**
     * Confidence is a Double here, while PreferredContent and SleepTimeEvent keep theirs as Float.
     */
    var mConfidence: Double = 0.0
    var mIsConfident: Boolean = false
    var mAnalyzedTime: Long = 0
    var mCreateTime: Long = 0

    constructor()

    constructor(weekType: WeekType,
                wakeupTime: LocalTime,
                bedtime: LocalTime,
                wakeupTimeSd: Double,
                bedtimeSd: Double,
                confidence: Double,
                isConfident: Boolean,
                isEnoughSampling: Boolean,
                analyzedTime: Long) : this() {
        this.mWeekType = weekType
        this.mWakeupTime = wakeupTime
        this.mBedtime = bedtime
        this.mWakeupTimeSd = wakeupTimeSd
        this.mBedtimeSd = bedtimeSd
        this.mConfidence = confidence
        this.mIsConfident = isConfident
        this.mIsEnoughSampling = isEnoughSampling
        this.mAnalyzedTime = analyzedTime
        // Creation time is not a constructor argument; it stays 0 until the createTime property is
        // set.
        this.mCreateTime = 0
    }

    var id: Long
        get() = mId
        set(id) {
            mId = id
        }

    /**
     * The property type is nullable but the field is not: assigning null throws a
     * NullPointerException from the !! check, so only non-null week types can be stored.
     */
    var weekType: WeekType?
        get() = mWeekType
        set(weekType) {
            mWeekType = weekType!!
        }

    var wakeupTime: LocalTime
        get() = mWakeupTime
        set(wakeupTime) {
            mWakeupTime = wakeupTime
        }

    var bedtime: LocalTime
        get() = mBedtime
        set(bedtime) {
            mBedtime = bedtime
        }

    var wakeupTimeSd: Double
        get() = mWakeupTimeSd
        set(wakeupTimeSd) {
            mWakeupTimeSd = wakeupTimeSd
        }

    var bedtimeSd: Double
        get() = mBedtimeSd
        set(bedtimeSd) {
            mBedtimeSd = bedtimeSd
        }

    var confidence: Double
        get() = mConfidence
        set(confidence) {
            mConfidence = confidence
        }

    var isConfident: Boolean
        get() = mIsConfident
        set(isConfident) {
            mIsConfident = isConfident
        }

    var isEnoughSampling: Boolean
        get() = mIsEnoughSampling
        set(isEnoughSampling) {
            mIsEnoughSampling = isEnoughSampling
        }

    var analyzedTime: Long
        get() = mAnalyzedTime
        set(analyzedTime) {
            mAnalyzedTime = analyzedTime
        }

    var createTime: Long
        get() = mCreateTime
        set(createTime) {
            mCreateTime = createTime
        }

    /**
     * The text leaves out both standard deviations and the creation time.
     */
    override fun toString(): String {
        return "SleepPatternInfo{" +
                "mId=" + this.id +
                ", mWeekType=" + this.weekType +
                ", mBedtime=" + this.bedtime.toString() +
                ", mWakeupTime=" + this.wakeupTime.toString() +
                ", mConfidence=" + this.confidence +
                ", mIsConfident=" + this.isConfident +
                ", mIsEnoughSampling=" + this.isEnoughSampling +
                ", mAnalyzedTime=" + this.analyzedTime +
                '}'
    }

}

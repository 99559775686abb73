/*
 * Holds the result of a time-of-day analysis: an average LocalTime, its standard deviation and a
 * confidence. Each value can be read and written through both the m-prefixed fields and the plain
 * properties.
 */
package com.samsung.android.watch.runestone.dataModel

class TimeAnalysisResult {
    var mAverageTime = LocalTime(0L)
    var mStandardDeviation: Double = 0.0
    var mConfidence: Double = 0.0

    constructor()

    /**
     * A null averageTime keeps the LocalTime(0L) default instead of failing.
     */
    constructor(averageTime: LocalTime?, standardDeviation: Double, confidence: Double) {
        if (null != averageTime) {
            mAverageTime = averageTime
        }
        mStandardDeviation = standardDeviation
        mConfidence = confidence
    }

    /**
     * A negative deviation or confidence marks a result invalid; the all-zero default counts as
     * valid.
     */
    val isValid: Boolean
        get() = mStandardDeviation >= 0 && mConfidence >= 0

    var averageTime: LocalTime get() {
        return mAverageTime
    }

    set(averageTime) {
        mAverageTime = averageTime
    }

    var standardDeviation: Double get() {
        return mStandardDeviation
    }

    set(standardDeviation) {
        mStandardDeviation = standardDeviation
    }

    var confidence: Double get() {
        return mConfidence
    }

    set(confidence) {
        mConfidence = confidence
    }

    override fun toString(): String {
        return "TimeAnalysisResult{" +
                "mAverageTime=" + mAverageTime.toString() +
                ", mStandardDeviation=" + mStandardDeviation +
                ", mConfidence=" + mConfidence +
                '}'
    }
}

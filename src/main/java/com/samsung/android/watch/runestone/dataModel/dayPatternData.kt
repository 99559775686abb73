/*
 * Holds a start time, an end time and a confidence, all zero until assigned.
 */
package com.samsung.android.watch.runestone.dataModel

class dayPatternData() {
    var mStartTime: Long = 0L
    var mEndTime: Long = 0L
    var mConfidence: Double = 0.0
}

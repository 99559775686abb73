/*
 * Holds one analyzed sleep span: start and end times, an ignore flag, the analysis time and a week
 * type derived from the start through WeekType.getDayOfWeek. The constructor and the startTime
 * setter keep the week type in step with the start. A value of -1 is the unset marker for the id
 * and the times.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class SleepTimeStats(analyzedTime: Long, ignoreSleep: Boolean, startTime: Long, endTime: Long) {
    var mId: Long = -1
    var mAnalyzedTime: Long = -1
    var mStartTime: Long = -1
    var mEndTime: Long = -1
    var mWeekType: WeekType = WeekType.UNKNOWN
    var mTimeZoneId: String = TimeUtils.getLocaleTimezone()
    var mIgnoreSleep: Boolean = false

    init {
        mId = -1
        mAnalyzedTime = analyzedTime
        mIgnoreSleep = ignoreSleep
        mStartTime = startTime
        mEndTime = endTime
        // A start of -1 leaves the week type at UNKNOWN.
        if (startTime != -1L) {
            mWeekType = WeekType.getDayOfWeek(mStartTime)
        }
    }

    var id: Long
        get() = mId
        set(id) {
            mId = id
        }

    var analyzedTime: Long
        get() = mAnalyzedTime
        set(analyzedTime) {
            mAnalyzedTime = analyzedTime
        }

    var ignoreSleep: Boolean
        get() = mIgnoreSleep
        set(ignoreSleep) {
            mIgnoreSleep = ignoreSleep
        }

    var startTime: Long
        get() = mStartTime
        set(startTime) {
            mStartTime = startTime
            // Assigning -1 keeps the previous week type, while any other start overwrites a value
            // set through weekType, so set weekType after startTime if it must differ.
            if (startTime != -1L) {
                mWeekType = WeekType.getDayOfWeek(mStartTime)
            }
        }

    var endTime: Long
        get() = mEndTime
        set(endTime) {
            mEndTime = endTime
        }

    var weekType: WeekType?
        get() = mWeekType
        set(weekType) {
            // Assigning null throws a NullPointerException from the !! check.
            mWeekType = weekType!!
        }

    var timeZoneId: String
        get() = mTimeZoneId
        set(timeZoneId) {
            mTimeZoneId = timeZoneId
        }

    override fun toString(): String {
        return "SleepTimeStats{" +
                "mId=" + id +
                ", mAnalyzedTime=" + analyzedTime +
                ", mIgnoreSleep=" + ignoreSleep +
                ", mStartTime=" + startTime +
                ", mEndTime=" + endTime +
                ", mWeekType=" + weekType +
                ", mTimeZoneId='" + timeZoneId + '\''.toString() +
                '}'.toString()
    }

    fun getDuration(): Long {
        // A plain difference in the units of the stored times: a start of 1000 and an end of 4000
        // give 3000, and unset times at -1 enter the subtraction as they are.
        return endTime - startTime
    }
}

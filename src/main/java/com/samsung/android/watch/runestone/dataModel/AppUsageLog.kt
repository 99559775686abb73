/*
 * Records one app usage span, a package and class with start and end times, and keeps a local
 * date-time string for each time plus a timezone ID. The constructor and the startTime and endTime
 * setters refresh the matching string only when the time is not -1. So -1 means unset and leaves
 * the previous string in place, which starts out empty.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class AppUsageLog(
    pkgName: String,
    className: String,
    startTime: Long,
    endTime: Long, timezone: String) {

    private var mPackageName: String = ""
    private var mClassName: String = ""

    private var mStartTime: Long = -1L
    private var mEndTime: Long = -1L

    /**
     * These stay empty until a time other than -1 is stored.
     */
    private var mStartTimeString: String = ""
    private var mEndTimeString: String = ""

    private var mTimezoneId: String = ""

    var packageName: String get() {
        return mPackageName
    }

    set(pkgName) {
        mPackageName = pkgName
    }

    var className: String get() {
        return mClassName
    }

    set(className) {
        mClassName = className
    }

    var startTime: Long get() {
        return mStartTime
    }

    set(mStartTime) {
        this.mStartTime = mStartTime
        // Setting -1 keeps the old string, so startTimeString can then describe an earlier time.
        if (mStartTime != -1L) {
            mStartTimeString = TimeUtils.getLocalDateTimeStr(this.mStartTime)
        }
    }

    var endTime: Long get() {
        return mEndTime
    }

    set(mEndTime) {
        this.mEndTime = mEndTime
        if (mEndTime != -1L) {
            mEndTimeString = TimeUtils.getLocalDateTimeStr(this.mEndTime)
        }
    }

    val startTimeString: String get() {
        return mStartTimeString
    }

    val endTimeString: String get() {
        return mEndTimeString
    }

    var timezoneId: String get() {
        return mTimezoneId
    }

    set(timezone) {
        mTimezoneId = timezone
    }

    init {
        mPackageName = pkgName
        mClassName = className
        mStartTime = startTime
        mEndTime = endTime
        // An empty timezone argument falls back to TimeUtils.getLocaleTimezone().
        if (timezone.length == 0) mTimezoneId = TimeUtils.getLocaleTimezone() else mTimezoneId = timezone
        if (mStartTime != -1L) {
            mStartTimeString = TimeUtils.getLocalDateTimeStr(mStartTime)
        }
        if (mEndTime != -1L) {
            mEndTimeString = TimeUtils.getLocalDateTimeStr(mEndTime)
        }
    }

    /**
     * The times are formatted again here instead of reading the cached strings, so -1 values are
     * passed to TimeUtils too.
     */
    override fun toString(): String {
        return "AppUsageLog{" +
                "mPackageName=" + mPackageName +
                ", mClassName=" + mClassName +
                ", mStartTime=" + mStartTime +
                ", mEndTime=" + mEndTime +
                ", mStartTimeString=" + TimeUtils.getLocalDateTimeStr(mStartTime) +
                ", mEndTimeString=" + TimeUtils.getLocalDateTimeStr(mEndTime) +
                ", mTimezoneId='" + mTimezoneId + '\''.toString() +
                '}'.toString()
    }


}

package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class AppUsageLog(
    pkgName: String,
    className: String,
    startTime: Long,
    endTime: Long, timezone: String) {

    private var mPackageName: String = ""
    private var mClassName: String = ""

    /**
     * -1 marks an unset time; its string then stays empty.
     */
    private var mStartTime: Long = -1L
    private var mEndTime: Long = -1L

    private var mStartTimeString: String = ""
    private var mEndTimeString: String = ""

    private var mTimezoneId: String = ""

    fun getPackageName(): String {
        return mPackageName
    }

    fun setPackageName(pkgName: String) {
        mPackageName = pkgName
    }

    fun getClassName(): String {
        return mClassName
    }

    fun setClassName(className: String) {
        mClassName = className
    }

    fun getStartTime(): Long {
        return mStartTime
    }

    /**
     * Setting -1 keeps the previously formatted string; setEndTime behaves the same way.
     */
    fun setStartTime(mStartTime: Long) {
        this.mStartTime = mStartTime
        if (mStartTime != -1L) {
            mStartTimeString = TimeUtils.getLocalDateTimeStr(this.mStartTime)
        }
    }

    fun getEndTime(): Long {
        return mEndTime
    }

    fun setEndTime(mEndTime: Long) {
        this.mEndTime = mEndTime
        if (mEndTime != -1L) {
            mEndTimeString = TimeUtils.getLocalDateTimeStr(this.mEndTime)
        }
    }

    fun getStartTimeString() : String {
        return mStartTimeString
    }

    fun getEndTimeString() : String {
        return mEndTimeString
    }

    fun getTimezoneId(): String {
        return mTimezoneId
    }

    fun setTimezoneId(timezone: String) {
        mTimezoneId = timezone
    }

    /**
     * Declared after the property initializers so these assignments are not overwritten by their
     * defaults; an empty timezone falls back to the locale's.
     */
    init {
        mPackageName = pkgName
        mClassName = className
        mStartTime = startTime
        mEndTime = endTime
        if (timezone.length == 0) mTimezoneId = TimeUtils.getLocaleTimezone() else mTimezoneId = timezone
        if (mStartTime != -1L) {
            mStartTimeString = TimeUtils.getLocalDateTimeStr(mStartTime)
        }
        if (mEndTime != -1L) {
            mEndTimeString = TimeUtils.getLocalDateTimeStr(mEndTime)
        }
    }

    /**
     * Times are formatted afresh from the raw values, not from the cached strings, including -1.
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

/*
 * Carries one CPU usage sample for an app: total and foreground usage, the event time, and the
 * hour and WeekType stored with it.
 */
package com.samsung.android.watch.runestone.dataModel

class CpuUsageLog(appId: String, eventTime: Long, cpuUsage: Int, foregroundCpuUsage: Int, hour: Int, dow: WeekType) {
    var mAppId = appId
    var mEventTime = eventTime
    /**
     * Starts empty and has no setter here, so only direct writes to this public var change it.
     */
    var mEventTimeText : String = ""
    var mCpuUsage = cpuUsage
    var mForegroundCpuUsage = foregroundCpuUsage
    /**
     * Not a constructor argument, so it reads -1 until setBackgroundCpuUsage is called.
     */
    var mBackgroundCpuUsage = -1
    /**
     * Stored as given: nothing here derives hour or dow from mEventTime, so callers must keep them
     * in step.
     */
    var mHour = hour
    var mDow: WeekType = dow

    fun getAppId(): String = mAppId

    fun getEventTime(): Long = mEventTime

    fun getCpuUsage(): Int = mCpuUsage

    fun getForegroundCpuUsage(): Int = mForegroundCpuUsage

    fun getBackgroundCpuUsage(): Int = mBackgroundCpuUsage

    fun getEventTimeText(): String = mEventTimeText

    fun getHour(): Int = mHour

    fun getDow(): WeekType = mDow

    fun setCpuUsage(cpuUsage: Int) {
        mCpuUsage = cpuUsage
    }

    fun setForegroundCpuUsage(foregroundCpuUsage: Int) {
        mForegroundCpuUsage = foregroundCpuUsage
    }

    fun setBackgroundCpuUsage(backgroundCpuUsage: Int) {
        mBackgroundCpuUsage = backgroundCpuUsage
    }

    fun setHour(hour: Int) {
        mHour = hour
    }

    fun setDow(dow: WeekType) {
        mDow = dow
    }
}

/*
 * Holds one analyzed commute as four commute timestamps (home-out, work-in, work-out, home-in)
 * plus the time the analysis ran. Each is a Long that starts at -1, but the constructor arguments
 * always replace it. The id and device id are not constructor inputs, so they stay -1 and null
 * until setId and setDeviceId are called.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class CommutingTimeStats(
    homeOutTime: Long,
    workInTime: Long,
    workOutTime: Long,
    homeInTime: Long,
    analyzedTime: Long
) {
    var mId = -1L
    var mDeviceId: String? = null
    var mHomeOutTime = -1L
    var mWorkInTime = -1L
    var mWorkOutTime = -1L
    var mHomeInTime = -1L
    var mAnalyzedTime = -1L
    /**
     * Evaluated once per instance at construction, so an object built before a zone change keeps
     * the older zone unless setTimeZoneId is called.
     */
    var mTimeZoneId: String = TimeUtils.getLocaleTimezone()

    /**
     * Runs after the property initializers above, so the -1 defaults of the five times are
     * overwritten by the arguments.
     */
    init {
        mHomeOutTime = homeOutTime
        mWorkInTime = workInTime
        mWorkOutTime = workOutTime
        mHomeInTime = homeInTime
        mAnalyzedTime = analyzedTime
    }

    fun getId(): Long = mId

    fun setId(id: Long) {
        mId = id
    }

    fun getDeviceId(): String? = mDeviceId

    fun setDeviceId(deviceId: String?) {
        mDeviceId = deviceId
    }

    /**
     * Property form over mHomeOutTime, so reading or writing either name touches the same field.
     */
    var homeOutTime: Long get() = mHomeOutTime

    set(homeOutTime) {
        mHomeOutTime = homeOutTime
    }

    fun getWorkInTime(): Long = mWorkInTime

    fun setWorkInTime(workInTime: Long) {
        mWorkInTime = workInTime
    }

    fun getWorkOutTime(): Long = mWorkOutTime

    fun setWorkOutTime(workOutTime: Long) {
        mWorkOutTime = workOutTime
    }

    fun getHomeInTime(): Long = mHomeInTime

    fun setHomeInTime(homeInTime: Long) {
        mHomeInTime = homeInTime
    }

    fun getAnalyzedTime(): Long = mAnalyzedTime

    fun setAnalyzedTime(analyzedTime: Long) {
        mAnalyzedTime = analyzedTime
    }

    fun getTimeZoneId(): String = mTimeZoneId

    fun setTimeZoneId(timeZoneId: String) {
        mTimeZoneId = timeZoneId
    }

    override fun toString(): String {
        // Formats each of the five times with TimeUtils.getLocalDateTimeStr, prints the zone id
        // raw, and leaves out mId and mDeviceId.
        return "CommutingTimeStats{" +
                "mHomeOutTime=" + TimeUtils.getLocalDateTimeStr(mHomeOutTime) +
                ", mWorkInTime=" + TimeUtils.getLocalDateTimeStr(mWorkInTime) +
                ", mWorkOutTime=" + TimeUtils.getLocalDateTimeStr(mWorkOutTime) +
                ", mHomeInTime=" + TimeUtils.getLocalDateTimeStr(mHomeInTime) +
                ", mTimeZoneId=" + mTimeZoneId +
                ", mAnalyzedTime=" + TimeUtils.getLocalDateTimeStr(mAnalyzedTime) +
                '}'
    }

}

/*
 * Records a DailyLivingAreaState with a timestamp, an expiry time and the time zone captured at
 * construction. The no-argument constructor leaves UNKNOWN and -1 for both times. The
 * three-argument one sets the state and both times but not the zone, which changes only through
 * setTimeZoneId.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class DailyLivingAreaLog {
    var mState: DailyLivingAreaState = DailyLivingAreaState.UNKNOWN
    var mTimeStamp = -1L
    var mExpireTime = -1L
    var mTimeZoneId: String = TimeUtils.getLocaleTimezone()

    constructor()

    constructor(state: DailyLivingAreaState, timeStamp: Long, expireTime: Long) {
        mState = state
        mTimeStamp = timeStamp
        mExpireTime = expireTime
    }

    var dailyLivingAreaState: DailyLivingAreaState get() = mState

    set(state) {
        mState = state
    }

    var timeStamp: Long get() = mTimeStamp

    set(timeStamp) {
        mTimeStamp = timeStamp
    }

    var expireTime: Long get() = mExpireTime

    set(expireTime) {
        mExpireTime = expireTime
    }

    fun getTimeZoneId(): String = mTimeZoneId

    fun setTimeZoneId(timeZoneId: String) {
        mTimeZoneId = timeZoneId
    }

    override fun toString(): String {
        // Both times print as raw Long values and are not passed through
        // TimeUtils.getLocalDateTimeStr.
        return "DailyLivingAreaLog{" +
            "mState=" + mState +
            ", mTimeStamp=" + mTimeStamp +
            ", mExpireTime=" + mExpireTime +
            ", mTimeZoneId='" + mTimeZoneId + '\'' +
            '}'
    }
}

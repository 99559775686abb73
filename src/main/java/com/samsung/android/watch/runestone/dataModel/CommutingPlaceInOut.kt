/*
 * Records one entry to or exit from home or work: a CommutingPlaceState, the time it happened and
 * its time zone id. All three come from the constructor and can be changed through plain get and
 * set functions.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class CommutingPlaceInOut(state: CommutingPlaceState, time: Long, timezoneId: String) {
    var mState: CommutingPlaceState = CommutingPlaceState.UNKNOWN
    var mTime: Long = 0
    /**
     * The initializer calls TimeUtils.getLocaleTimezone(), but the init block replaces that value
     * with the timezoneId argument straight away.
     */
    var mTimeZoneId: String = TimeUtils.getLocaleTimezone()

    init {
        mState = state
        mTime = time
        mTimeZoneId = timezoneId
    }

    fun getState(): CommutingPlaceState {
        return mState
    }

    fun setState(state: CommutingPlaceState) {
        this.mState = state
    }

    fun getTime(): Long {
        return mTime
    }

    fun setTime(time: Long) {
        this.mTime = time
    }

    fun getTimeZoneId():String{
        return mTimeZoneId
    }

    fun setTimeZoneId(timeZoneId:String){
        this.mTimeZoneId = timeZoneId
    }
}

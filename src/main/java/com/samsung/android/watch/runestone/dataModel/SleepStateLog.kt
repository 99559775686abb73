/*
 * Records a single sleep state value at a given time, together with a display string for that time
 * and the timezone id that is current when the log is created.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class SleepStateLog(sleepState: Int, time: Long, timeString: String) {
    var mTime: Long = -1
    var mTimeString: String = ""
    /**
     * Captured from TimeUtils once per instance, at construction.
     */
    var mTimezoneId: String = TimeUtils.getLocaleTimezone()
    var mSleepState: Int = -1

    init {
        mSleepState = sleepState
        mTime = time
        // Without a given time string, the local date-time of the log time is used
        mTimeString = if (timeString.isEmpty()) TimeUtils.getLocalDateTimeStr(mTime) else timeString
    }

    var sleepState: Int
        get() = mSleepState
        set(sleepState) {
            mSleepState = sleepState
        }

    var time: Long
        get() = mTime
        set(time) {
            // Changing the time does not recompute the time string chosen at construction.
            mTime = time
        }

    var timezoneId: String
        get() = mTimezoneId
        set(timezoneId) {
            mTimezoneId = timezoneId
        }

    var timeString: String
        get() = mTimeString
        set(timeString) {
            mTimeString = timeString
        }
}

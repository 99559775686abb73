/*
 * A manual check that empties the current-place log, the commuting patterns and the commuting
 * event list, then seeds fresh data and starts a CommutingEventMonitor. It inserts one HOME place
 * log stamped an hour ago and two commuting patterns, one for weekdays and one for weekends. The
 * weekday pattern's home-out and work-in times are computed from the current clock, while the
 * other times are fixed LocalTime values. The monitor is built last, after all rows are written,
 * and runs on its own HandlerThread.
 */
package com.samsung.android.watch.runestone.monitors.test

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.samsung.android.watch.runestone.dataModel.CommutingPatternInfo
import com.samsung.android.watch.runestone.dataModel.CurrentPlaceLog
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceRegisteredType
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.CommutingTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CommutingEventMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CurrentPlaceMonitorDataBase
import com.samsung.android.watch.runestone.monitors.CommutingEventMonitor
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils
import java.util.concurrent.TimeUnit

object testCommunitingEventMonitor {
    val LOG_TAG: String = "RUNESTONE-TEST-COMMUTING-EVNET-MONITOR"

    public fun test(context: Context)
    {
        IaLog.d(LOG_TAG, "enter test communitor event monitor")

        // head deleting...
        CurrentPlaceMonitorDataBase.getInstance(context).clearCurrentPlaceLog()
        CommutingTimeDataBase.getInstance(context).clearCommutingPatternInfo()
        // The clears run before any insert so rows left from an earlier run do not mix with the
        // seeded data; the event list is trimmed by a timestamp 100 ms past now.
        CommutingEventMonitorDataBase.getInstance(context).deleteCommutingEventList(TimeUtils.getCurrentTimeInMillisecond() + 100)

        // current place log
        var currentTime = TimeUtils.getCurrentTimeInMillisecond() - 1 * 60 * 60 * 1000
        val currentPlaceLog = CurrentPlaceLog(PlaceCategory.HOME, PlaceRegisteredType.ANALYZED_PLACE, 2, currentTime, 0.9f)
        CurrentPlaceMonitorDataBase.getInstance(context).insertCurrentPlaceLog(currentPlaceLog)

        val thread = HandlerThread("InferenceEngineManagerThread", 1)
        thread.start()
        // The handler is bound to the new thread's looper, so work the monitor posts runs off the
        // caller's thread.
        val handler = Handler(thread.looper)

        // pattern info insert
        var nowTime = TimeUtils.getCurrentTimeInMillisecond()
        // Relative times: if now is 10:00, home-out becomes 08:00 and work-in 09:00.
        var tempHomeOutLocalTime = LocalTime.fromDateTime(nowTime - TimeUnit.HOURS.toMillis(2))
        var tempWorkInLocalTime = LocalTime.fromDateTime(nowTime - TimeUnit.HOURS.toMillis(1))
        var workOutLocalTime = LocalTime(69521628)
        var homeInLocalTime = LocalTime(70519480)
        IaLog.d(LOG_TAG, "homeOut time = " + tempHomeOutLocalTime.toString())
        IaLog.d(LOG_TAG, "work in Time = " + tempWorkInLocalTime.toString())
        var temp = CommutingPatternInfo(WeekType.WEEKDAY, tempHomeOutLocalTime, tempWorkInLocalTime, workOutLocalTime, homeInLocalTime, 0.73, true, true, currentTime)
        CommutingTimeDataBase.getInstance(context).insertCommutingPatternInfo(temp)

        tempHomeOutLocalTime = LocalTime(23922000)
        tempWorkInLocalTime = LocalTime(28865435)
        workOutLocalTime = LocalTime(66661430)
        homeInLocalTime = LocalTime(67891447)
        // The temp variables are reused for the weekend row, which uses fixed times only.
        temp = CommutingPatternInfo(WeekType.WEEKEND, tempHomeOutLocalTime, tempWorkInLocalTime, workOutLocalTime, homeInLocalTime, 0.15, false, true, currentTime)
        CommutingTimeDataBase.getInstance(context).insertCommutingPatternInfo(temp)

        val commutingEventMonitor = CommutingEventMonitor(context, handler)

        // Started only after the place log and both patterns are inserted, so the monitor finds
        // them on start.
        commutingEventMonitor.start()
    }
}

/*
 * A manual check that empties the commuting patterns and the commuting-time event list, then seeds
 * one weekday pattern and starts a CommutingTimeEventMonitor on its own HandlerThread. The
 * pattern's home-out and work-in times are taken from the current clock, and its work-out and
 * home-in times are fixed LocalTime values.
 */
package com.samsung.android.watch.runestone.monitors.test

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.samsung.android.watch.runestone.dataModel.CommutingPatternInfo
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.CommutingTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CommutingTimeEventMonitorDataBase
import com.samsung.android.watch.runestone.monitors.CommutingTimeEventMonitor
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils
import java.util.concurrent.TimeUnit

object testCommutingTimeEventMonitor {
    val LOG_TAG: String = "RUNESTONE-TEST-COMMUTING-TIME-EVENT-MONITOR"

    fun testCommutingTimeMonitor(context: Context)
    {
        // head deleting...
        CommutingTimeDataBase.getInstance(context).clearCommutingPatternInfo()
        // Clears run first so only the pattern inserted below is present; the event list is
        // trimmed by a timestamp 100 ms past now.
        CommutingTimeEventMonitorDataBase.getInstance(context).deleteCommutingTimeEventList(TimeUtils.getCurrentTimeInMillisecond() + 100)

        // pattern info insert
        var currentTime = TimeUtils.getCurrentTimeInMillisecond() - 1 * 60 * 60 * 1000
        var nowTime = TimeUtils.getCurrentTimeInMillisecond()
        // If now is 10:00, home-out becomes 09:59 and work-in 09:00, one hour earlier than
        // home-out.
        var tempHomeOutLocalTime = LocalTime.fromDateTime(nowTime - TimeUnit.MINUTES.toMillis(1))
        var tempWorkInLocalTime = LocalTime.fromDateTime(nowTime - TimeUnit.HOURS.toMillis(1))
        var workOutLocalTime = LocalTime(69521628)
        var homeInLocalTime = LocalTime(70519480)
        IaLog.d(LOG_TAG, "homeOut time = " + tempHomeOutLocalTime.toString())
        IaLog.d(LOG_TAG, "work in Time = " + tempWorkInLocalTime.toString())
        var temp = CommutingPatternInfo(WeekType.WEEKDAY, tempHomeOutLocalTime, tempWorkInLocalTime, workOutLocalTime, homeInLocalTime, 0.73, true, true, currentTime)
        CommutingTimeDataBase.getInstance(context).insertCommutingPatternInfo(temp)

        val thread = HandlerThread("InferenceEngineManagerThread", 1)
        thread.start()
        // The monitor gets a handler on this thread's looper, so its posted work leaves the
        // caller's thread.
        val handler = Handler(thread.looper)

        val commutingTimeEventMonitor = CommutingTimeEventMonitor(context, handler)
        // Started after the pattern row is inserted.
        commutingTimeEventMonitor.start()
    }
}

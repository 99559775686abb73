/*
 * Test helper that stores one fixed sleep-time event as a TPO context event and writes the latest
 * stored events to the log. testQueryContext first deletes events relative to the current time,
 * then inserts the fixed event through insertTpoContextToDb, then reads the events back and logs
 * them. Both functions get the database singleton from the given context.
 */
package com.samsung.android.watch.runestone.dbInterface

import android.content.Context
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.SleepTimeEvent
import com.samsung.android.watch.runestone.dataModel.SleepTimeEventState
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent.TpoContext
import com.samsung.android.watch.runestone.databaseManager.monitor.TpoContextDataBase
import com.samsung.android.watch.runestone.monitors.TpoEventGenerator
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

object testCaseDB {
    var LOG_TAG = "RUNESTONE-DB-TEST"
        private set

    fun insertTpoContextToDb(context: Context) {
        val event = SleepTimeEvent()
        event.sleepTimeEventState = SleepTimeEventState.fromString("BEFORE_BEDTIME")
        event.timestamp = 1587426903000L
        event.baseTime = LocalTime(1587426903000L)
        event.confidence = 0.9.toFloat()
        event.mIsEnoughSampling = true
        event.mReferenceId = -1L
        event.startTime = 1587689701000L
        event.endTime = 1587689701000L
        // The generated event can be null; then the map stays empty, and an empty map is still
        // passed to the database.
        val newEvent = TpoEventGenerator.generateSleepTimeEventContext(
            event,
            TimeUtils.getCurrentTimeInMillisecond(),
            true
        )
        if (newEvent != null) {
            newEvent!!.setTriggerContext(true)
        }
        // Keyed by context, so the map holds at most one event per TPO context; only
        // BEFORE_BEDTIME is used here.
        val events: MutableMap<TpoContext, TpoContextEvent> = LinkedHashMap()
        if (newEvent != null) {
            events.put(TpoContext.BEFORE_BEDTIME, newEvent!!)
        }

        TpoContextDataBase.getInstance(context!!).insertTpoEventList(
            events,
            TimeUtils.getCurrentTimeInMillisecond()
        )
    }


    fun testQueryContext(context: Context) {
        TpoContextDataBase.getInstance(context!!)
            .deleteTpoContextEventList(TimeUtils.getCurrentTimeInMillisecond())
        insertTpoContextToDb(context!!)
        val events = ArrayList<TpoContextEvent>()
        IaLog.d(LOG_TAG, "get tpo event list in db")
        // The call fills events in place, and each entry is then logged on its own line.
        TpoContextDataBase.getInstance(context!!).readLatestTpoContextEventList(events, 0L)
        for (event in events) {
            IaLog.d(LOG_TAG, event.toString())
        }
    }
}

/*
 * Keeps a history of sleep time events in the sleep_time_event_monitor table, reached through the
 * inference engine's database helper. A single shared instance, built on the application context,
 * writes each SleepTimeEvent as one row, storing every time both as epoch milliseconds and as
 * readable text. It reads back the row with the newest timestamp, rewrites the end time of rows
 * found by their start time, and deletes rows by start time. createSleepTimeEventMonitorTable must
 * have run on the database before the other calls, and each call fetches the helper again from
 * InfrerenceEngineDbManager.
 */
package com.samsung.android.watch.runestone.databaseManager.monitor

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.SleepTimeEvent
import com.samsung.android.watch.runestone.dataModel.SleepTimeEventState
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.dbInterface.InfrerenceEngineHelper
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

class SleepTimeMonitorDataBase private constructor(var mContext: Context) {
    val LOG_TAG = "RUESTONE-SLEEP-TIME-DATA-BASE"

    companion object {

        var mInstance: SleepTimeMonitorDataBase? = null
        /**
         * The table is dropped before it is created, so running this on an existing database
         * erases every stored event. created_at defaults to the insert time as seconds since the
         * epoch times 1000, so it only has whole-second resolution.
         */
        fun createSleepTimeEventMonitorTable(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS sleep_time_event_monitor")
            db.execSQL("CREATE TABLE IF NOT EXISTS sleep_time_event_monitor("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "sleep_event_category TEXT,"
                    + "start_time INTEGER,"
                    + "start_time_text TEXT,"
                    + "end_time INTEGER,"
                    + "end_time_text TEXT,"
                    + "timestamp INTEGER,"
                    + "timestamp_text TEXT DEFAULT NULL,"
                    + "timezone_id TEXT DEFAULT NULL,"
                    + "base_time INTEGER,"
                    + "base_time_text TEXT,"
                    + "confidence FLOAT,"
                    + "is_enough_sampling INTEGER,"
                    + "reference_id INTEGER,"
                    + "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)"
                    + ");")
        }

        /**
         * Synchronized so that two threads making the first call at the same moment still create
         * only one instance. Only the application context is kept, whatever context the caller
         * passes in.
         */
        @Synchronized
        fun getInstance(context: Context): SleepTimeMonitorDataBase {
            if (mInstance == null) {
                mInstance = SleepTimeMonitorDataBase(context.applicationContext)
            }
            return mInstance!!
        }
    }

    // # sleep_time_event_monitor
    fun insertSleepTimeEvent(ste: SleepTimeEvent) {
        IaLog.i(LOG_TAG, "insertSleepTimeEvent")
        val values: ContentValues = ContentValues()
        // The category is written with toString and read back with SleepTimeEventState.fromString,
        // so these two must keep producing and accepting the same text.
        values.put("sleep_event_category", ste.sleepTimeEventState.toString())
        values.put("start_time", ste.startTime)
        values.put("start_time_text", TimeUtils.getLocalDateTimeStr(ste.startTime))
        values.put("end_time", ste.endTime)
        values.put("end_time_text", TimeUtils.getLocalDateTimeStr(ste.endTime))
        values.put("timestamp", ste.timestamp)
        values.put("timestamp_text", TimeUtils.getLocalDateTimeStr(ste.timestamp))
        values.put("timezone_id", ste.timeZoneId)
        // The base time is stored as milliseconds, and the read path rebuilds it with LocalTime's
        // milliseconds constructor; base_time_text is for display only and is never read back.
        values.put("base_time", ste.baseTime.timeInMillis)
        values.put("base_time_text", ste.baseTime.toString())
        values.put("confidence", ste.confidence)
        values.put("is_enough_sampling", ste.mIsEnoughSampling)
        values.put("reference_id", ste.referenceId)
        val inferenceDbHelper: InfrerenceEngineHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        DBInterface.insertByArgs(
            inferenceDbHelper.writableDatabase!!,
            "sleep_time_event_monitor", values, "")
    }

    fun readLatestSleepTimeEvent(): SleepTimeEvent? {
        val cursor: Cursor?
        val columns = arrayOf("sleep_event_category",
            "timestamp",
            "base_time",
            "confidence",
            "is_enough_sampling",
            "reference_id",
            "start_time",
            "end_time")
        var ste: SleepTimeEvent? = null
        IaLog.i(LOG_TAG, "readLatestSleepTimeEvent")
        val inferenceDbHelper: InfrerenceEngineHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        // Sorting by timestamp descending with a limit of "1" returns at most one row, the event
        // with the largest timestamp, which may not be the most recently inserted row.
        cursor = DBInterface.queryByArgs(inferenceDbHelper.readableDatabase!!,
            "sleep_time_event_monitor",
            columns,
            "",
            arrayOf<String>(),
            "",
            "",
            "timestamp DESC",
            "1")
        // The indexes passed to the cursor getters follow the order of the columns array, so
        // reordering that array means changing these indexes too. If the cursor is null or the
        // table is empty, the method returns null. timezone_id and the text columns are not read
        // back.
        if (cursor != null && cursor.moveToFirst()) {
            ste = SleepTimeEvent()
            ste.sleepTimeEventState = SleepTimeEventState.fromString(cursor.getString(0))
            ste.timestamp = cursor.getLong(1)
            ste.baseTime = LocalTime(cursor.getLong(2))
            ste.confidence = cursor.getFloat(3)
            ste.mIsEnoughSampling = cursor.getInt(4) == 1
            ste.mReferenceId = cursor.getLong(5)
            ste.startTime = cursor.getLong(6)
            ste.endTime = cursor.getLong(7)
        }
        if (cursor != null) {
            cursor.close()
        }
        return ste
    }

    /**
     * Only end_time and its text are changed, on every row whose start_time equals the event's
     * start time. If no row matches, nothing is written and no row is inserted.
     */
    fun updateSleepTimeEvent(sleepTimeEvent: SleepTimeEvent) {
        IaLog.i(LOG_TAG, "updateSleepTimeEvent")
        val values: ContentValues = ContentValues()
        values.put("end_time", sleepTimeEvent.endTime)
        values.put("end_time_text", TimeUtils.getLocalDateTimeStr(sleepTimeEvent.endTime))
        val inferenceDbHelper: InfrerenceEngineHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        DBInterface.updateByArgs(
            inferenceDbHelper.writableDatabase!!,
            "sleep_time_event_monitor",
            values,
            "start_time=?",
            arrayOf(sleepTimeEvent.startTime.toString()))
    }

    /**
     * The comparison is inclusive: with untilTime 1000, rows that start at 999 or 1000 are deleted
     * and a row that starts at 1001 is kept.
     */
    fun deleteSleepTimeEvent(untilTime: Long) {
        val inferenceDbHelper: InfrerenceEngineHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        DBInterface.deleteByArgs(
            inferenceDbHelper.writableDatabase!!,
            "sleep_time_event_monitor",
            "start_time <=?",
            arrayOf(untilTime.toString()))
    }
}

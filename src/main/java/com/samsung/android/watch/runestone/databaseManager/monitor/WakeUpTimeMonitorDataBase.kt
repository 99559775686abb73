/*
 * Stores wakeup events in the wakeup_event_monitor table of the database reached through
 * InfrerenceEngineDbManager, and reads them back. One instance per process comes from getInstance
 * and holds the application context. Inserting turns a WakeupEvent into a row that keeps each
 * timestamp both as a number and as local-time text from TimeUtils. Reading asks for nine columns
 * and rebuilds WakeupEvent objects from them, adding them to a list the caller passes in. The
 * companion's table builder takes a database directly, so it is used without an instance.
 */
package com.samsung.android.watch.runestone.databaseManager.monitor

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.WakeupEvent
import com.samsung.android.watch.runestone.dataModel.WakeupEventState
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

class WakeUpTimeMonitorDataBase private constructor(context: Context) {
    val LOG_TAG = "RUNESTONE-WAKE-UP-DATA-BASE"
    var mContext: Context = context

    companion object {
        var mInstance: WakeUpTimeMonitorDataBase? = null
        /**
         * Synchronized so two threads cannot both see null and each build an instance; only the
         * application context is kept, so no shorter-lived context is held for the instance's
         * lifetime.
         */
        @Synchronized
        fun getInstance(_context: Context): WakeUpTimeMonitorDataBase {
            if (mInstance == null) {
                val context = _context.applicationContext
                mInstance = WakeUpTimeMonitorDataBase(context)
            }
            return mInstance as WakeUpTimeMonitorDataBase
        }

        /**
         * The table is dropped first, so each call discards every stored event before creating an
         * empty table; created_at defaults to strftime('%s','now') Unix seconds times 1000, so a
         * row inserted at second 1700 gets 1700000.
         */
        fun createWakeupEventMonitorTable(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS wakeup_event_monitor")
            db.execSQL("CREATE TABLE IF NOT EXISTS wakeup_event_monitor(_id INTEGER PRIMARY KEY AUTOINCREMENT,wakeup_event_category TEXT,wakeup_timestamp INTEGER,wakeup_timestamp_text TEXT,expired_time INTEGER,expired_time_text TEXT,start_time INTEGER,start_time_text TEXT,end_time INTEGER,end_time_text TEXT,timezone_id TEXT DEFAULT NULL,base_time INTEGER,base_time_text TEXT,confidence FLOAT,is_enough_sampling INTEGER,created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000));")
        }
    }

    /**
     * Each *_text column is built from the numeric value stored beside it; the read path below
     * ignores the text columns; the row id returned by insertByArgs is discarded, so a failed
     * insert only shows in DBInterface's log.
     */
    fun dbMonitorInsertWakeupEvent(we: WakeupEvent) {
        IaLog.i(LOG_TAG, "dbMonitorInsertWakeupEvent")
        val ctxValues = ContentValues().apply {
            put("wakeup_event_category", we.wakeupEventState.toString())
            put("wakeup_timestamp", we.wakeupTimestamp)
            put("wakeup_timestamp_text", TimeUtils.getLocalDateTimeStr(we.wakeupTimestamp))
            put("expired_time", we.expiredTime)
            put("expired_time_text", TimeUtils.getLocalDateTimeStr(we.expiredTime))
            put("start_time", we.windowStartTime)
            put("start_time_text", TimeUtils.getLocalDateTimeStr(we.windowStartTime))
            put("end_time", we.windowEndTime)
            put("end_time_text", TimeUtils.getLocalDateTimeStr(we.windowEndTime))
            put("timezone_id", we.timeZoneId)
            put("base_time", we.baseTime.toString())
            put("base_time_text", TimeUtils.getLocalDateTimeStr(we.baseTime))
            put("confidence", we.confidence)
            put("is_enough_sampling", we.mIsEnoughSampling)
        }
        InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.let {
            DBInterface.insertByArgs(it.writableDatabase!!, "wakeup_event_monitor", ctxValues, "")
        }
    }

    /**
     * Rows are appended to wakeupEventList, which is never cleared; selection, selectionArgs,
     * orderBy and limit go straight to the SQLite query with no grouping.
     */
    fun dbMonitorReadWakeupEventList(
        wakeupEventList: ArrayList<WakeupEvent>,
        selection: String,
        selectionArgs: Array<String>,
        orderBy: String,
        limit: String
    ) {
        // The getX(index) calls below depend on this order: index 0 is the category and 8 is
        // is_enough_sampling, so change the two together.
        val columns = arrayOf(
            "wakeup_event_category",
            "wakeup_timestamp",
            "expired_time",
            "start_time",
            "end_time",
            "base_time",
            "timezone_id",
            "confidence",
            "is_enough_sampling"
        )
        IaLog.i(LOG_TAG, "dbMonitorReadWakeupEventList")
        InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.let {
            val cursor = DBInterface.queryByArgs(
                it.readableDatabase!!,
                "wakeup_event_monitor",
                columns,
                selection,
                selectionArgs,
                "",
                "",
                orderBy,
                limit
            )

            // With a null cursor or no matching rows, moveToFirst is skipped or false and the list
            // is left unchanged.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    val we = WakeupEvent().apply {
                        // Reverses the toString() used on insert.
                        wakeupEventState = WakeupEventState.fromString(cursor.getString(0))
                        wakeupTimestamp = cursor.getLong(1)
                        expiredTime = cursor.getLong(2)
                        windowStartTime = cursor.getLong(3)
                        windowEndTime = cursor.getLong(4)
                        baseTime = cursor.getLong(5)
                        timeZoneId = cursor.getString(6)
                        confidence = cursor.getFloat(7)
                        // True only when the stored integer is exactly 1.
                        isEnoughSampling = (cursor.getInt(8) == 1)
                    }
                    wakeupEventList.add(we)
                    // The loop ends at the last row; otherwise it steps forward, so every row is
                    // added once.
                    if (cursor.isLast) {
                        break
                    } else {
                        cursor.moveToNext()
                    }
                } while (true)
            }
            cursor?.close()
        }
    }

    /**
     * Returns the WAKEUP-category event with the greatest wakeup_timestamp, or null if there is
     * none; for example, with stored timestamps 100 and 200, DESC with LIMIT 1 yields the one at
     * 200.
     */
    fun dbMonitorReadLatestWakeupEvent(): WakeupEvent? {
        val wakeUpEventList = ArrayList<WakeupEvent>()
        val selection = "wakeup_event_category=?"
        val selectionArgs = arrayOf(
            WakeupEventState.WAKEUP.toString()
        )
        val orderBy = "wakeup_timestamp DESC"
        val limit = "1"

        dbMonitorReadWakeupEventList(
            wakeUpEventList as ArrayList<WakeupEvent>,
            selection,
            selectionArgs,
            orderBy,
            limit)
        return if (wakeUpEventList.isNotEmpty())
            wakeUpEventList.first()
        else null
    }
}

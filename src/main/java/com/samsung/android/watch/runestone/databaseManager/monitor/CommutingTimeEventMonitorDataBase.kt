/*
 * Reads, writes and prunes commuting time events in the commuting_time_event_monitor table of the
 * inference engine database, using one shared instance from getInstance. Every read goes through
 * readCommutingTimeEventList, which turns each cursor row into a CommutingTimeEvent and appends it
 * to a list the caller supplies. The two helper reads only set the sort column and a limit of one.
 * Inserts store each time as milliseconds and as local date-time text, but reads return only the
 * numeric columns. The table must already exist, built by createCommutingTimeEventMonitorTable.
 */
package com.samsung.android.watch.runestone.databaseManager.monitor

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.CommutingTimeEvent
import com.samsung.android.watch.runestone.dataModel.CommutingTimeEventState
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

// This is designed for table which has commuting time event info
class CommutingTimeEventMonitorDataBase private constructor(cxt: Context) {
    var mContext = cxt
    val LOG_TAG = "RUNESTONE-COMMUTING-TIME-EVENT-DATA-BASE"

    /**
     * Appends one event per matching row to commutingTimeEventList without clearing it, so
     * existing entries stay ahead of the new ones; a null cursor or no matching rows leaves the
     * list unchanged. selection, orderBy and limit go straight to DBInterface.queryByArgs, with
     * empty group-by and having arguments.
     */
    fun readCommutingTimeEventList(
        commutingTimeEventList: ArrayList<CommutingTimeEvent>,
        selection: String,
        selectionArgs: Array<String>,
        orderBy: String,
        limit: String
    ) {
        // Get Commuting Time Monitor Table Fields
        val columns =
            arrayOf(
                "commuting_event_category",
                "start_time",
                "end_time",
                "timestamp",
                "timezone_id",
                "base_time",
                "confidence",
                "is_enough_sampling",
                "reference_id"
            )

        IaLog.i(LOG_TAG, "readCommutingTimeEventList")

        val db =
            InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase!!
        val cursor: Cursor? =
            DBInterface.queryByArgs(
                db,
                "commuting_time_event_monitor",
                columns,
                selection,
                selectionArgs,
                "",
                "",
                orderBy,
                limit
            )

        if (cursor != null && cursor.moveToFirst()) {
            // The body runs once moveToFirst has succeeded, and the loop stops after the last row
            // because isLast is checked before moveToNext.
            do {
                val commutingTimeEvent = CommutingTimeEvent()

                commutingTimeEvent.commutingTimeEventState =
                    CommutingTimeEventState.fromString(cursor.getString(0))
                commutingTimeEvent.startTime = cursor.getLong(1)
                commutingTimeEvent.endTime = cursor.getLong(2)
                commutingTimeEvent.timestamp = cursor.getLong(3)
                commutingTimeEvent.timeZoneId = cursor.getString(4)
                commutingTimeEvent.baseTime = LocalTime(cursor.getLong(5))
                commutingTimeEvent.confidence = cursor.getFloat(6)
                // Only a stored 1 maps to true; 0 or any other number gives false.
                commutingTimeEvent.isEnoughSampling = (cursor.getInt(7) == 1)
                commutingTimeEvent.referenceId = cursor.getLong(8)

                commutingTimeEventList.add(commutingTimeEvent)
            } while (!cursor.isLast() && cursor.moveToNext())
        }
        cursor?.close()
    }

    /**
     * Returns the row with the largest timestamp, or null when the table is empty; for stored
     * timestamps 500, 900 and 700 the 900 row is returned.
     */
    fun readLatestCommutingTimeEvent(): CommutingTimeEvent? {
        // Sort order is 'DESC', and limit '1'
        val resultList = ArrayList<CommutingTimeEvent>()

        readCommutingTimeEventList(
            resultList,
            "",
            arrayOf(),
            "timestamp DESC",
            "1"
        )
        return if (resultList.isNotEmpty()) {
            resultList.first()
        } else {
            null
        }
    }

    /**
     * Appends at most one event, the one with the latest start_time, to the given list. It returns
     * Unit, so return only passes on readCommutingTimeEventList's empty result.
     */
    fun readCommutingTimeByStartTime(
        commutingTimeEventList: ArrayList<CommutingTimeEvent>
    ) {
        // Sort order is 'DESC', and limit '1'
        return readCommutingTimeEventList(
            commutingTimeEventList,
            "",
            arrayOf(),
            "start_time DESC",
            "1"
        )
    }

    /**
     * Adds one row per call with no duplicate check, so inserting the same event twice stores two
     * rows; _id and created_at come from the table defaults.
     */
    fun insertCommutingTimeEvent(commutingTimeEvent: CommutingTimeEvent) {
        IaLog.i(LOG_TAG, "insertCommutingTimeEvent")
        val value = ContentValues()

        // Store Data
        value.put(
            "commuting_event_category",
            commutingTimeEvent.commutingTimeEventState.toString()
        )
        value.put("start_time", commutingTimeEvent.startTime)
        value.put(
            "start_time_text",
            TimeUtils.getLocalDateTimeStr(commutingTimeEvent.startTime)
        )
        value.put("end_time", commutingTimeEvent.endTime)
        value.put(
            "end_time_text",
            TimeUtils.getLocalDateTimeStr(commutingTimeEvent.endTime)
        )
        value.put("timestamp", commutingTimeEvent.timestamp)
        value.put(
            "timestamp_text",
            TimeUtils.getLocalDateTimeStr(commutingTimeEvent.timestamp)
        )
        // Stored as milliseconds, which readCommutingTimeEventList turns back into a LocalTime.
        value.put("base_time", commutingTimeEvent.baseTime.timeInMillis)
        value.put("base_time_text", commutingTimeEvent.baseTime.toString())
        value.put("timezone_id", commutingTimeEvent.timeZoneId)
        value.put("confidence", commutingTimeEvent.confidence)
        value.put("is_enough_sampling", commutingTimeEvent.mIsEnoughSampling)
        value.put("reference_id", commutingTimeEvent.referenceId)

        val db =
            InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!
        DBInterface.insertByArgs(
            db,
            "commuting_time_event_monitor",
            value,
            ""
        )
    }

    /**
     * Removes every row whose start_time is at or before untilTime; with untilTime 1000, a row
     * starting at exactly 1000 is also deleted.
     */
    fun deleteCommutingTimeEventList(untilTime: Long) {
        val selectionArgs = arrayOf(untilTime.toString())
        val db =
            InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!
        DBInterface.deleteByArgs(db, "commuting_time_event_monitor",
            "start_time <=?",
            selectionArgs
        )
    }

    companion object {
        var mInstance: CommutingTimeEventMonitorDataBase? = null

        /**
         * Synchronized so that threads racing on the first call share one instance. The
         * application context is stored rather than the caller's.
         */
        @Synchronized
        fun getInstance(context: Context): CommutingTimeEventMonitorDataBase {
            if (mInstance == null) {
                mInstance = CommutingTimeEventMonitorDataBase(context.applicationContext)
            }
            return mInstance!!
        }

        /**
         * Drops the table first, so calling this on an existing database discards every stored
         * event and leaves an empty table.
         */
        fun createCommutingTimeEventMonitorTable(db: SQLiteDatabase) {
            val dropCurrentInfoTable = "DROP TABLE IF EXISTS commuting_time_event_monitor"
            db.execSQL(dropCurrentInfoTable)

            // created_at defaults to epoch seconds times 1000, so its values are milliseconds that
            // always end in three zeros.
            val createCurrentInfoTable =
                "CREATE TABLE IF NOT EXISTS " +
                        "commuting_time_event_monitor(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "commuting_event_category TEXT," +
                        "start_time INTEGER," +
                        "start_time_text TEXT," +
                        "end_time INTEGER," +
                        "end_time_text TEXT," +
                        "timestamp INTEGER," +
                        "timestamp_text TEXT DEFAULT NULL," +
                        "timezone_id TEXT DEFAULT NULL," +
                        "base_time INTEGER," +
                        "base_time_text TEXT," +
                        "confidence FLOAT," +
                        "is_enough_sampling INTEGER," +
                        "reference_id INTEGER," +
                        "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");"
            db.execSQL(createCurrentInfoTable)
        }
    }
}

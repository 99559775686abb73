/*
 * Keeps a log of commuting events in the commuting_event_monitor table. Events are inserted one
 * row at a time, the newest can be read back, and older ones are deleted by timestamp. One shared
 * instance fetches the inference database from InfrerenceEngineDbManager for each call, and both
 * read methods go through readCommutingEventList.
 */
package com.samsung.android.watch.runestone.databaseManager.monitor

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.CommutingEvent
import com.samsung.android.watch.runestone.dataModel.CommutingEventState
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

class CommutingEventMonitorDataBase private constructor(context: Context) {
    val LOG_TAG = "RUNESTONE-COMMUTING-EVENT-MONITOR-DATA-BASE"
    var mContext : Context = context

    companion object {
        var mInstance: CommutingEventMonitorDataBase? = null
        /**
         * Synchronized so that only one instance is created; it keeps the first caller's
         * application context.
         */
        @Synchronized
        fun getInstance(context: Context): CommutingEventMonitorDataBase {
            if (mInstance == null) {
                mInstance = CommutingEventMonitorDataBase(context.applicationContext)
            }
            return mInstance!!
        }

        /**
         * Drops the table, discarding every stored event, then recreates it. created_at defaults
         * to the insert time in milliseconds, that is, whole seconds times 1000.
         */
        fun createCommutingEventMonitorTable(db : SQLiteDatabase){
            db.execSQL("DROP TABLE IF EXISTS commuting_event_monitor")
            db.execSQL("CREATE TABLE IF NOT EXISTS commuting_event_monitor(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "commuting_category TEXT," +
                    "timestamp INTEGER," +
                    "timestamp_text TEXT," +
                    "expired_time INTEGER," +
                    "expired_time_text TEXT," +
                    "timezone_id TEXT DEFAULT NULL," +
                    "confidence FLOAT," +
                    "is_enough_sampling INTEGER," +
                    "confidence_by_visit_pattern FLOAT," +
                    "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000));" )
        }
    }

    /**
     * Reads only five columns and appends one CommutingEvent per row to the caller's list without
     * clearing it. The text copies, is_enough_sampling and confidence_by_visit_pattern are not
     * read back, so those fields keep the values a new CommutingEvent starts with. Column order
     * fixes the cursor indexes used below. When no rows match, the list is left unchanged.
     */
    fun readCommutingEventList(commutingEventList : ArrayList<CommutingEvent>, selection :String, selectionArgs: Array<String>,orderBy: String, limit : String): Unit {
        val columns = arrayOf("commuting_category", "timestamp", "expired_time", "confidence", "timezone_id")
        var event : CommutingEvent ?= null
        var cursor : Cursor ?= null

        IaLog.i(LOG_TAG, "readCommutingEventList")

        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase!!
        cursor = DBInterface.queryByArgs(db, "commuting_event_monitor", columns, selection, selectionArgs, "", "", orderBy, limit)

        if (cursor?.moveToFirst() == true) {
            while (true) {
                event = CommutingEvent()
                event.commutingEventState = CommutingEventState.fromString(cursor.getString(0) as String)
                event.timestamp = cursor.getLong(1)
                event.expiredTime = cursor.getLong(2)
                event.confidence = cursor.getFloat(3)
                event.timeZoneId = cursor.getString(4) as String
                commutingEventList.add(event)

                if (cursor.isLast)
                    break
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    fun readLatestCommutingEvent(): CommutingEvent?{
        val commutingEventList  = java.util.ArrayList<CommutingEvent>()

        // Sorting by timestamp in descending order with a limit of one yields the newest event; an
        // empty table gives null.
        readCommutingEventList(commutingEventList, "", arrayOf<String>(), "timestamp DESC", "1")

        if(!commutingEventList.isEmpty())
            return  commutingEventList.first()
        return null
    }

    fun insertCommutingEvent(commutingEvent : CommutingEvent): Unit {
        val contentValues = ContentValues()

        IaLog.i(LOG_TAG, "insertCommutingEvent")

        contentValues.put("commuting_category", commutingEvent.commutingEventState.toString())
        contentValues.put("timestamp", commutingEvent.timestamp)
        // Alongside each raw timestamp, a readable local-time string from TimeUtils is stored;
        // only the numeric columns are read back.
        contentValues.put("timestamp_text", TimeUtils.getLocalDateTimeStr(commutingEvent.timestamp))
        contentValues.put("expired_time", commutingEvent.expiredTime)
        contentValues.put("expired_time_text", TimeUtils.getLocalDateTimeStr(commutingEvent.expiredTime))
        contentValues.put("timezone_id", commutingEvent.timeZoneId)
        contentValues.put("confidence", commutingEvent.confidence)

        contentValues.put("is_enough_sampling", commutingEvent.mIsEnoughSampling)
        contentValues.put("confidence_by_visit_pattern", commutingEvent.confidenceByVisitPattern)

        // Writes the single row directly, with no transaction around it.
        val db =  InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!
        DBInterface.insertByArgs(db, "commuting_event_monitor", contentValues, "")
    }

    fun deleteCommutingEventList(untilTime : Long): Unit {
        val whereArgs = arrayOf(untilTime.toString())
        val db =  InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!
        // The bound is inclusive: with untilTime 5000, rows at 4999 and 5000 are deleted and a row
        // at 5001 stays.
        DBInterface.deleteByArgs(db, "commuting_event_monitor", "timestamp <=?", whereArgs)
    }

}

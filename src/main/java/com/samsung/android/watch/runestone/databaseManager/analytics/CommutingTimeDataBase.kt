/*
 * Keeps commuting patterns, one row per analysis result tagged with a week type, in the SQLite
 * table commuting_pattern_info, and rebuilds a map keyed by week type from those rows. Callers get
 * the singleton through getInstance and then insert, clear or read; every call reaches the shared
 * database through InfrerenceEngineDbManager using the stored application context. A pattern's
 * four times are written both as epoch milliseconds and as GMT text. Only the millisecond columns
 * are read back, and the standard-deviation columns are not passed into the rebuilt
 * CommutingPatternInfo.
 */
package com.samsung.android.watch.runestone.databaseManager.analytics

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.CommutingPatternInfo
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

/**
 * The constructor is private, so instances come only from getInstance.
 */
class CommutingTimeDataBase private constructor(context: Context) {
    val LOG_TAG = "RUNESTONE-COMMUTING-TIME-DATA-BASE"
    var mContext: Context = context

    companion object {
        /**
         * Drops the table before creating it, so every call discards all stored patterns; IF NOT
         * EXISTS has no effect after the drop.
         */
        fun createCommutingPatternTable(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS commuting_pattern_info")
            // created_at defaults to whole epoch seconds times 1000, so it is in milliseconds but
            // always ends in 000.
            db.execSQL("CREATE TABLE IF NOT EXISTS commuting_pattern_info(_id INTEGER PRIMARY KEY AUTOINCREMENT,week_type TEXT,home_out_time INTEGER,home_out_time_text TEXT,work_in_time INTEGER,work_in_time_text TEXT,work_out_time INTEGER,work_out_time_text TEXT,home_in_time INTEGER,home_in_time_text TEXT,home_out_time_sd FLOAT,work_in_time_sd FLOAT,work_out_time_sd FLOAT,home_in_time_sd FLOAT,confidence FLOAT,is_confident INTEGER,is_enough_sampling INTEGER,analyzed_time INTEGER,created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000));")
        }

        var mInstance: CommutingTimeDataBase? = null
        /**
         * Synchronized on the companion so that concurrent first calls build only one instance;
         * keeping the application context rather than the caller's context avoids holding a
         * short-lived Activity.
         */
        @Synchronized
        fun getInstance(context: Context): CommutingTimeDataBase {
            return mInstance ?: CommutingTimeDataBase(context.applicationContext).also { mInstance = it }
        }
    }

    fun insertCommutingPatternInfo(pattern: CommutingPatternInfo) {
        IaLog.d(LOG_TAG, "insertCommutingPatternInfo")
        val values = ContentValues().apply {
            // Stored as the enum's string form and turned back by WeekType.fromString in
            // readCommutingPatternMap, so the two must stay compatible.
            put("week_type", pattern.weekType.toString())
            put("home_out_time", pattern.homeOutTime.timeInMillis)
            // The text copies are for display only; readCommutingPatternMap rebuilds LocalTime
            // from the millisecond columns.
            put(
                "home_out_time_text",
                TimeUtils.getGmtTimeStr(pattern.homeOutTime.timeInMillis)
            )
            put("work_in_time", pattern.workInTime.timeInMillis)
            put(
                "work_in_time_text",
                TimeUtils.getGmtTimeStr(pattern.workInTime.timeInMillis)
            )
            put("work_out_time", pattern.workOutTime.timeInMillis)
            put(
                "work_out_time_text",
                TimeUtils.getGmtTimeStr(pattern.workOutTime.timeInMillis)
            )
            put("home_in_time", pattern.homeInTime.timeInMillis)
            put(
                "home_in_time_text",
                TimeUtils.getGmtTimeStr(pattern.homeInTime.timeInMillis)
            )
            put("home_out_time_sd", pattern.homeOutTimeSd)
            put("work_in_time_sd", pattern.workInTimeSd)
            put("work_out_time_sd", pattern.workOutTimeSd)
            put("home_in_time_sd", pattern.homeInTimeSd)
            put("confidence", pattern.confidence)
            // Read back as true only when the stored integer equals 1.
            put("is_confident", pattern.isConfident)
            put(
                "is_enough_sampling",
                pattern.isEnoughSampling
            )
            put("analyzed_time", pattern.analyzedTime)
        }

        // The non-null assertion throws NullPointerException if the helper returns no database.
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        DBInterface.insertByArgs(
            db!!,
            "commuting_pattern_info",
            values, ""
        )
    }

    fun clearCommutingPatternInfo() {
        IaLog.d(LOG_TAG, "clearCommutingPatternInfo")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        DBInterface.deleteByArgs(
            db!!, "commuting_pattern_info", "",
            arrayOf<String>()
        )
    }

    /**
     * Fills the caller's map in place without clearing it, so entries for week types absent from
     * the table keep their old values.
     */
    fun readCommutingPatternMap(commutingPatternMap: MutableMap<WeekType, CommutingPatternInfo>) {
        val projection = arrayOf(
            "week_type",
            "home_out_time",
            "work_in_time",
            "work_out_time",
            "home_in_time",
            "home_out_time_sd",
            "work_in_time_sd",
            "work_out_time_sd",
            "home_in_time_sd",
            "confidence",
            "is_confident",
            "is_enough_sampling",
            "analyzed_time",
            "_id"
        )
        IaLog.d(LOG_TAG, "readCommutingPatternMap")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase
        val cursor = DBInterface.queryByArgs(
            db!!, "commuting_pattern_info", projection,
            "", arrayOf<String>(), "", "", "", ""
        )
        // moveToFirst is false on an empty result, so the map is left unchanged.
        if (cursor != null && cursor.moveToFirst()) {
            while (true) {
                // Indices follow the projection order, with week_type at 0 and _id at 13;
                // reordering the projection requires changing these numbers.
                val weekType = WeekType.fromString(cursor.getString(0))
                val homeOutTime = LocalTime(cursor.getLong(1))
                val workInTime = LocalTime(cursor.getLong(2))
                val workOutTime = LocalTime(cursor.getLong(3))
                val homeInTime = LocalTime(cursor.getLong(4))
                val confidence = cursor.getDouble(9)
                val isConfident = cursor.getInt(10) == 1
                val isEnoughSampling = cursor.getInt(11) == 1
                val analyzedTime = cursor.getLong(12)
                val id = cursor.getLong(13)
                // Rows sharing a week type overwrite each other, so the last such row returned by
                // the cursor wins.
                commutingPatternMap[weekType] = CommutingPatternInfo(
                    weekType,
                    homeOutTime,
                    workInTime,
                    workOutTime,
                    homeInTime,
                    confidence,
                    isConfident,
                    isEnoughSampling,
                    analyzedTime
                )
                // Stopping at isLast before moveToNext ends the loop after the final row has been
                // handled.
                if (cursor.isLast) {
                    break
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }
}

/*
 * Records and looks up timing entries for analysis runs in the analyzer_log SQLite table.
 * getInstance returns a single instance that keeps the application context and fetches the
 * inference database helper on each call. The start and done helpers build AnalyzerLog entries
 * with fixed message text and pass them to insertAnalyzerLog. readLatestAnalyzerLog returns the
 * newest entry for a title and message pair, and clearAnalyzerLog prunes entries by time.
 */
package com.samsung.android.watch.runestone.databaseManager.analytics

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.AnalyzerLog
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

/**
 * Analyzer log data base, backed by the analyzer_log table.
 */
class AnalyzerLogDataBase private constructor(context: Context) {
    val LOG_TAG = "RUNESTONE-ANALYZER-LOG-DATA-BASE"

    var mContext: Context? = null


    /**
     * Insert analyzer log.
     *
     * @param analyzerLog analyzer log
     */
    fun insertAnalyzerLog(analyzerLog: AnalyzerLog) {
        IaLog.d(LOG_TAG, "insertAnalyzerLog")
        val insertValues = ContentValues()
        insertValues.put("duration", analyzerLog.mDuration)
        // Duration and time are each stored twice, once as the number and once as text, and only
        // the numeric columns are read back.
        insertValues.put("duration_text", analyzerLog.mDuration.toString())
        insertValues.put("message", analyzerLog.mMessage)
        insertValues.put("title", analyzerLog.mTitle)
        insertValues.put("time", analyzerLog.mTimestamp)
        insertValues.put("time_text", TimeUtils.getLocalDateTimeStr(analyzerLog.mTimestamp))
        val dBHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        val writableDatabase = dBHelper.writableDatabase!!
        DBInterface.insertByArgs(writableDatabase, "analyzer_log", insertValues, "")
    }

    /**
     * Clear analyzer log.
     *
     * @param untilTime the delete up to timestamp
     */
    fun clearAnalyzerLog(untilTime: Long) {
        IaLog.d(LOG_TAG, "clearAnalyzerLog")
        val untilTimeStr = untilTime.toString()
        // The bound is inclusive: with untilTime 1000, rows at 999 and 1000 go and 1001 stays. The
        // argument is text, but the INTEGER affinity of time makes SQLite compare it as a number.
        val whereClause = "time<= ?"
        val whereArgs = arrayOf(untilTimeStr)
        val dBHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        val writableDatabase = dBHelper.writableDatabase!!
        DBInterface.deleteByArgs(writableDatabase, "analyzer_log", whereClause, whereArgs)
    }

    /**
     * Read latest analyzer log.
     *
     * @param title   the analysis type
     * @param message the analysis message
     * @return the analyzer log
     */
    fun readLatestAnalyzerLog(title: String, message: String): AnalyzerLog {
        // These positions fix the cursor indices below: title 0, message 1, duration 2, time 3.
        val Keys = arrayOf("title", "message", "duration", "time")
        IaLog.d(LOG_TAG, "readLatestAnalyzerLog")
        val whereClause = "title=?" + " and " + "message=?"

        val whereArgs = arrayOf(title, message)
        // Newest first with limit 1, so when several runs share a title and message only the
        // latest is returned.
        val order = "time desc"
        val limit = "1"
        val dBHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        val cursor: Cursor? = DBInterface.queryByArgs(
                dBHelper.readableDatabase!!,
                "analyzer_log",
                Keys, whereClause, whereArgs,
                "", "",
                order, limit)
        if (cursor != null && cursor.moveToFirst()) {
            WeekType.fromString(cursor.getString(0))
            LocalTime(cursor.getLong(1))
            val log = AnalyzerLog(
                    cursor.getString(0),
                    cursor.getString(1),
                    cursor.getLong(2),
                    cursor.getLong(3))
            // Closed here because the return skips the close below.
            cursor.close()
            return log
        }
        if (cursor != null) {
            cursor.close()
        }
        // A missing row or a null cursor yields an empty log with zero duration and time instead
        // of null.
        return AnalyzerLog("", "", 0, 0)
    }

    /**
     * Store analysis start log.
     *
     * @param title     the detection type
     * @param timestamp the analysis time
     */
    fun storeAnalysisStartLog(title: String, timestamp: Long) {
        // Uses the fixed message ANALYSIS_START, so readLatestAnalyzerLog with this title and that
        // message finds the latest start.
        insertAnalyzerLog(AnalyzerLog(
                title,
                "ANALYSIS_START",
                timestamp))
    }

    /**
     * Store analysis done log.
     *
     * @param title     the detection type
     * @param duration  the duration
     * @param timestamp the analysis time
     */
    fun storeAnalysisDoneLog(title: String, duration: Long, timestamp: Long) {
        // Pairs with the start entry under the same title and also carries the run's duration.
        insertAnalyzerLog(AnalyzerLog(
                title,
                "ANALYSIS_DONE",
                duration,
                timestamp))
    }

    init {
        mContext = context
    }

    companion object {
        var mInstance: AnalyzerLogDataBase? = null
        /**
         * Lazily creates the one instance under a lock and keeps only the first caller's
         * application context.
         */
        @Synchronized
        fun getInstance(context: Context): AnalyzerLogDataBase {
            if (mInstance == null) {
                mInstance = AnalyzerLogDataBase(context.applicationContext)
            }
            return mInstance!!
        }

        /**
         * Create analyzer log table.
         *
         * @param db the writable database
         */
        fun createAnalyzerLogTable(db: SQLiteDatabase) {
            // Dropping first deletes every stored log each time this runs.
            db.execSQL("DROP TABLE IF EXISTS analyzer_log")
            db.execSQL("CREATE TABLE "
                    + "IF NOT EXISTS analyzer_log"
                    + "("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "title TEXT,"
                    + "message TEXT,"
                    + "duration INTEGER,"
                    + "duration_text TEXT,"
                    + "time INTEGER,"
                    + "time_text TEXT,"
                    + "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)"
                    + ");")
        }
    }
}

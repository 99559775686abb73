/*
 * Stores sleep spans in the sleep_time_stats table and per-week-type sleep patterns in the
 * sleep_pattern_info table, and reads them back. One shared instance comes from getInstance, and
 * each data method looks up the inference database through InfrerenceEngineDbManager on every call
 * and sends the SQL work through DBInterface. Reads don't return new collections: they fill a list
 * or map that the caller passes in, so earlier contents stay unless the caller clears them. The
 * companion's create functions drop and rebuild the tables, so they must run before any insert or
 * read, and any stored rows are lost each time they run.
 */
package com.samsung.android.watch.runestone.databaseManager.analytics

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.SleepPatternInfo
import com.samsung.android.watch.runestone.dataModel.SleepTimeStats
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

/**
 * The constructor is private, so instances are made only through getInstance, which passes in the
 * application context.
 */
class SleepTimeDataBase private constructor(context: Context) {
    /**
     * Holds the context used on every call to look up InfrerenceEngineDbManager and its database
     * helper.
     */
    var mContext: Context = context
    val LOG_TAG = "RUNESTONE-SLEEP-TIME-DATA-BASE"
    
    // sleep time stats --------------------------------------------------------------------------------
    fun insertSleepTimeStats(stats: SleepTimeStats) {
        // The raw millisecond times go in start_time and end_time, and the *_text columns get a
        // readable copy from TimeUtils; _id and created_at are left to the table defaults.
        val values = ContentValues().apply {
            put("start_time", stats.startTime)
            put("start_time_text", TimeUtils.getLocalDateTimeStr(stats.startTime))
            put("end_time", stats.endTime)
            put("end_time_text", TimeUtils.getLocalDateTimeStr(stats.endTime))
            put("ignore_sleep", stats.ignoreSleep)
            put("timezone_id", stats.timeZoneId)
            put("analyzed_time", stats.analyzedTime)
        }
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        DBInterface.insertByArgs(db, "sleep_time_stats", values, "")
    }

    fun insertSleepTimeStatsList(sleepTimeStatsList: ArrayList<SleepTimeStats>) {
        // All rows are built before the transaction opens, so the TimeUtils formatting runs
        // outside it.
        val valuesList = sleepTimeStatsList.map { sleepTimeStats ->
            ContentValues().apply {
                put("start_time", sleepTimeStats.startTime)
                put("start_time_text", TimeUtils.getLocalDateTimeStr(sleepTimeStats.startTime))
                put("end_time", sleepTimeStats.endTime)
                put("end_time_text", TimeUtils.getLocalDateTimeStr(sleepTimeStats.endTime))
                put("ignore_sleep", sleepTimeStats.ignoreSleep)
                put("timezone_id", sleepTimeStats.timeZoneId)
                put("analyzed_time", sleepTimeStats.analyzedTime)
            }
        }

        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        // All rows share one transaction: if any insert throws, setTransactionSuccessful is
        // skipped and endTransaction discards every row of the batch, and the exception is only
        // printed, not passed on to the caller.
        try {
            db.beginTransaction()
            valuesList.forEach {
                DBInterface.insertByArgs(db, "sleep_time_stats", it, "")
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    fun readSleepTimeStatsList(sleepTimeStatsList: ArrayList<SleepTimeStats>) {
        // The column order fixes the cursor indices used below: 0 is _id, 1 is start_time, 2 is
        // end_time, 3 is ignore_sleep and 4 is analyzed_time.
        val columns = arrayOf("_id", "start_time", "end_time", "ignore_sleep", "analyzed_time")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase

        // There is no filter, and rows are ordered by start_time, so records are appended oldest
        // first.
        val cursor = DBInterface.queryByArgs(
            db,
            "sleep_time_stats",
            columns,
            "",
            arrayOf(),
            "",
            "",
            "start_time",
            ""
        )
        // A null cursor or an empty result leaves the list untouched; the loop stops on isLast and
        // doesn't use the return value of moveToNext.
        if (cursor?.moveToFirst() == true) {
            while (true) {
                // The constructor gets analyzed_time, the ignore flag (true only when the stored
                // value is 1), start_time and end_time in that order; the row _id is set
                // afterwards so that updateSleepTimeStatsById can target this row.
                val sleepTimeStats = SleepTimeStats(
                    cursor.getLong(4),
                    cursor.getInt(3) == 1,
                    cursor.getLong(1),
                    cursor.getLong(2)
                ).also { it.id = cursor.getLong(0) }
                // Keeps spans of at most one day in whole seconds, where end is not before start.
                // For example, with start 0, an end of 86_400_999 gives 86400 and is kept, and an
                // end of 86_401_000 gives 86401 and is logged and skipped. A negative span passes
                // the first test, so the second test is what rejects it.
                if (((sleepTimeStats.endTime - sleepTimeStats.startTime) / 1000 <= 24 * 60 * 60) && sleepTimeStats.endTime >= sleepTimeStats.startTime) {
                    sleepTimeStatsList.add(sleepTimeStats)
                } else {
                    IaLog.e(
                        LOG_TAG,
                        "invalid sleep stats record startTime = ${sleepTimeStats.startTime} endTime = ${sleepTimeStats.endTime}"
                    )
                }
                if (cursor.isLast) {
                    break
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    /**
     * 根据指定SQL条件读取SleepTimeStats列表
     * @param sleepTimeStatsList 存储查询结果的列表
     * @param selection SQL WHERE子句
     * @param selectionArgs WHERE子句中的参数
     */
    fun readSleepTimeStatsByCondition(
        sleepTimeStatsList: ArrayList<SleepTimeStats>,
        selection: String,
        selectionArgs: Array<String>
    ) {
        // Uses the same columns and indices as readSleepTimeStatsList, and puts the caller's
        // selection and selectionArgs in place of the empty filter.
        val columns = arrayOf("_id", "start_time", "end_time", "ignore_sleep", "analyzed_time")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase
        
        val cursor = DBInterface.queryByArgs(
            db,
            "sleep_time_stats",
            columns,
            selection,
            selectionArgs,
            "",
            "",
            "start_time",
            ""
        )
        
        // Appends in the same start_time order, with the same null or empty cursor handling and
        // the same one-day validity rule as readSleepTimeStatsList.
        if (cursor?.moveToFirst() == true) {
            while (true) {
                val sleepTimeStats = SleepTimeStats(
                    cursor.getLong(4),
                    cursor.getInt(3) == 1,
                    cursor.getLong(1),
                    cursor.getLong(2)
                ).also { it.id = cursor.getLong(0) }
                
                if (((sleepTimeStats.endTime - sleepTimeStats.startTime) / 1000 <= 24 * 60 * 60) && sleepTimeStats.endTime >= sleepTimeStats.startTime) {
                    sleepTimeStatsList.add(sleepTimeStats)
                } else {
                    IaLog.e(
                        LOG_TAG,
                        "invalid sleep stats record startTime = ${sleepTimeStats.startTime} endTime = ${sleepTimeStats.endTime}"
                    )
                }
                
                if (cursor.isLast) {
                    break
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }
    
    /**
     * Appends only records whose start is strictly later than startTime; the value is bound as a
     * string argument to the placeholder.
     */
    fun readSleepTimeStatsListByTime(sleepTimeStatsList: ArrayList<SleepTimeStats>, startTime: Long) {
        readSleepTimeStatsByCondition(sleepTimeStatsList, "start_time > ?", arrayOf(startTime.toString()))
    }
    
    /**
     * Looks for an exact start_time match and returns the first one in start_time order. It
     * returns null when no row matches and also when the matching rows fail the one-day check.
     */
    fun readSleepTimeStatsListByTime(startTime: Long): SleepTimeStats? {
        val list = arrayListOf<SleepTimeStats>()
        readSleepTimeStatsByCondition(list, "start_time = ?", arrayOf(startTime.toString()))
        return if (list.isNotEmpty()) list[0] else null
    }

    fun clearSleepTimeStatsList() {
        IaLog.d(LOG_TAG, "clearSleepTimeStatsList")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        DBInterface.deleteByArgs(db, "sleep_time_stats", "", arrayOf())
    }

    /**
     * Deletes every record whose start_time is at or before startTime, so the bound is inclusive,
     * unlike the strict bound in readSleepTimeStatsListByTime.
     */
    fun deleteSleepTimeStatsByTime(startTime: Long) {
        val deleteCondition = arrayOf(startTime.toString())
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        DBInterface.deleteByArgs(db, "sleep_time_stats", "start_time<= ?", deleteCondition)
    }

    /**
     * Matches the row on stats.id, so stats should come from a read that set the id. start_time
     * and start_time_text are not written, so the start stays as it was first inserted.
     */
    fun updateSleepTimeStatsById(stats: SleepTimeStats) {
        val values = ContentValues().apply {
            put("end_time", stats.endTime)
            put("end_time_text", TimeUtils.getLocalDateTimeStr(stats.endTime))
            put("ignore_sleep", stats.ignoreSleep)
            put("timezone_id", stats.timeZoneId)
            put("analyzed_time", stats.analyzedTime)
        }

        val updateWhereClause = arrayOf(stats.id.toString())
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        DBInterface.updateByArgs(db, "sleep_time_stats", values, "_id=?", updateWhereClause)
    }

    fun insertSleepPatternListInfo(patternList: List<SleepPatternInfo>) {
        val valuesList = patternList.map { sleepPatternInfo ->
            ContentValues().apply {
                // weekType is stored as its toString text and rebuilt with WeekType.fromString in
                // readSleepPatternInfoMap, so the two must stay in agreement.
                put("week_type", sleepPatternInfo.weekType.toString()) // Enum to String
                // The LocalTime values are stored as timeInMillis and rebuilt with LocalTime(Long)
                // when read.
                put("wakeup_time", sleepPatternInfo.wakeupTime.timeInMillis) // LocalTime to Long
                put("wakeup_time_text", sleepPatternInfo.wakeupTime.getTimeString())
                put("bedtime", sleepPatternInfo.bedtime.timeInMillis) // LocalTime to Long
                put("bedtime_text", sleepPatternInfo.bedtime.getTimeString())
                put("wakeup_time_sd", sleepPatternInfo.wakeupTimeSd)
                put("bedtime_sd", sleepPatternInfo.bedtimeSd)
                put("confidence", sleepPatternInfo.confidence)
                // The Boolean flags are written through ContentValues, and the read side treats
                // them as true only when the stored value is 1.
                put("is_confident", sleepPatternInfo.isConfident)
                put("is_enough_sampling", sleepPatternInfo.isEnoughSampling)
                put("analyzed_time", sleepPatternInfo.analyzedTime)
            }
        }

        // Uses the same all-or-nothing transaction as insertSleepTimeStatsList. Earlier pattern
        // rows are not removed, so repeated inserts add duplicate week types unless
        // clearSleepPatternInfo runs first.
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        try {
            db.beginTransaction()
            valuesList.forEach {
                DBInterface.insertByArgs(db, "sleep_pattern_info", it, "")
            }
            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    fun readSleepPatternInfoMap(sleepPatternMap: MutableMap<WeekType, SleepPatternInfo>) {
        val columns = arrayOf("week_type", "wakeup_time", "bedtime", "wakeup_time_sd", "bedtime_sd", "confidence", "is_confident", "is_enough_sampling", "analyzed_time")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase

        // The rows have no ordering, so when several rows share a week type, whichever is read
        // last wins its map entry.
        val cursor = DBInterface.queryByArgs(
            db,
            "sleep_pattern_info",
            columns,
            "",
            arrayOf(),
            "",
            "",
            "",
            ""
        )
        if (cursor?.moveToFirst() == true) {
            while (true) {
                // The wakeup_time_text and bedtime_text columns are written on insert but not read
                // back here.
                val weekType = WeekType.fromString(cursor.getString(0))
                val wakeupTime = LocalTime(cursor.getLong(1))
                val bedtime = LocalTime(cursor.getLong(2))
                val wakeupTimeSd = cursor.getDouble(3)
                val bedtimeSd = cursor.getDouble(4)
                val confidence = cursor.getDouble(5)
                val isConfident = cursor.getInt(6) == 1
                val isEnoughSampling = cursor.getInt(7) == 1
                val analyzedTime = cursor.getLong(8)

                val sleepPatternInfo = SleepPatternInfo(weekType, wakeupTime, bedtime, wakeupTimeSd, bedtimeSd, confidence, isConfident, isEnoughSampling, analyzedTime)

                // Replaces only the entry for this week type; entries already in the map for other
                // week types are kept.
                sleepPatternMap[weekType] = sleepPatternInfo

                if (cursor.isLast) {
                    break
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    fun clearSleepPatternInfo() {
        IaLog.d(LOG_TAG, "clearSleepPatternInfo")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        DBInterface.deleteByArgs(db, "sleep_pattern_info", "", arrayOf())
    }

    companion object {
        /**
         * Created lazily by getInstance and kept for the life of the process.
         */
        var mInstance: SleepTimeDataBase? = null
        
        /**
         * The method is synchronized, so concurrent first calls create a single instance, and it
         * stores the application context rather than the one passed in.
         */
        @Synchronized
        fun getInstance(context: Context): SleepTimeDataBase {
            if (mInstance == null) mInstance =
                SleepTimeDataBase(context.applicationContext)
            return mInstance!!
        }

        /**
         * The existing table is dropped before CREATE TABLE IF NOT EXISTS runs, so a fresh empty
         * table is always built. The created_at default is the current Unix seconds times 1000,
         * which gives milliseconds with the last three digits zero.
         */
        fun createSleepPatternTable(db: SQLiteDatabase) {
            val createTableSQL = "CREATE TABLE IF NOT EXISTS sleep_pattern_info(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "week_type TEXT," +
                    "wakeup_time INTEGER," +
                    "wakeup_time_text TEXT," +
                    "bedtime INTEGER," +
                    "bedtime_text TEXT," +
                    "wakeup_time_sd FLOAT," +
                    "bedtime_sd FLOAT," +
                    "confidence FLOAT," +
                    "is_confident INTEGER," +
                    "is_enough_sampling INTEGER," +
                    "analyzed_time INTEGER," +
                    "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                    ");"
            db.execSQL("DROP TABLE IF EXISTS sleep_pattern_info")
            db.execSQL(createTableSQL)
        }

        /**
         * Rebuilds sleep_time_stats from scratch in the same way. timezone_id is written on insert
         * but is not among the columns that the read methods select.
         */
        fun createSleepTimeStatsTable(db: SQLiteDatabase) {
            val createTableSQL = "CREATE TABLE IF NOT EXISTS sleep_time_stats(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "start_time INTEGER," +
                    "start_time_text TEXT," +
                    "end_time INTEGER," +
                    "end_time_text TEXT," +
                    "timezone_id TEXT DEFAULT NULL," +
                    "ignore_sleep INTEGER," +
                    "analyzed_time INTEGER," +
                    "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                    ");"
            db.execSQL("DROP TABLE IF EXISTS sleep_time_stats")
            db.execSQL(createTableSQL)
        }
    }
}

/*
 * Stores and reads current-place log entries in the current_place_log table of the inference
 * engine database reached through InfrerenceEngineDbManager. The companion builds the table and
 * hands out one shared instance. Each instance method looks up the database helper on every call
 * and delegates the SQL to DBInterface. CurrentPlaceLog objects are flattened into ContentValues
 * on write, with enums saved through toString, and rebuilt on read through fromString, so those
 * two must stay in step. Reads append to a list the caller supplies rather than returning a new
 * one.
 */
package com.samsung.android.watch.runestone.databaseManager.monitor

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.CurrentPlaceLog
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceRegisteredType
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

class CurrentPlaceMonitorDataBase private constructor(var mContext: Context) {

    companion object {
        var mInstance: CurrentPlaceMonitorDataBase? = null

        /**
         * Lazily creates the single instance under the companion's lock. Only the first caller's
         * context is used, and its application context is kept so the singleton does not hold on
         * to a shorter-lived Activity.
         */
        @Synchronized
        fun getInstance(context: Context): CurrentPlaceMonitorDataBase {
            if (mInstance == null) {
                val mContext = context.applicationContext
                mInstance = CurrentPlaceMonitorDataBase(mContext)
            }
            return mInstance!!
        }

        // Drops any existing table before recreating it, so stored rows are discarded
        fun creatCurrentPlaceMonitorTable(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS current_place_log")
            // created_at defaults to epoch seconds times 1000, so it is in milliseconds but always
            // ends in 000. time_string is written from time through TimeUtils and is never read
            // back by this class.
            db.execSQL("CREATE TABLE IF NOT EXISTS current_place_log("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "place_category TEXT NOT NULL,"
                    + "registered_type TEXT,"
                    + "place_id INTEGER,"
                    + "time INTEGER,"
                    + "time_string TEXT,"
                    + "timezone_id TEXT DEFAULT NULL,"
                    + "confidence FLOAT,"
                    + "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)"
                    + ");")
        }
    }

    val LOG_TAG = "RUNESTONE-CURRENT-PLACE-MONITOR-DATA-BASE"

    fun insertCurrentPlaceLog(place: CurrentPlaceLog) {
        IaLog.i(LOG_TAG, "insertCurrentPlaceLog")
        val values = ContentValues()
        values.put("place_category", place.placeCategory.toString())
        values.put("registered_type", place.registeredType.toString())
        values.put("place_id", place.placeId)
        values.put("time", place.time)
        values.put("time_string", TimeUtils.getLocalDateTimeStr(place.time))
        values.put("timezone_id", place.timeZoneId)
        values.put("confidence", place.confidence)
        // The helper is fetched from the manager on each call instead of being cached in a field.
        val inferenceDbHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        DBInterface.insertByArgs(inferenceDbHelper.writableDatabase!!, "current_place_log", values, "")
    }

    /**
     * Builds every ContentValues first, then inserts them all inside one transaction so the batch
     * lands together. If any insert throws, the exception is printed and not rethrown,
     * setTransactionSuccessful is skipped, and endTransaction rolls back the whole batch. An empty
     * list still opens and commits an empty transaction.
     */
    fun insertCurrentPlaceLogList(placeList: ArrayList<CurrentPlaceLog>) {

        val placeValuesList = ArrayList<ContentValues>()
        for (place in placeList) {
            val values = ContentValues()
            values.put("place_category", place.placeCategory.toString())
            values.put("registered_type", place.registeredType.toString())
            values.put("place_id", place.placeId)
            values.put("time", place.time)
            values.put("time_string", TimeUtils.getLocalDateTimeStr(place.time))
            values.put("timezone_id", place.timeZoneId)
            values.put("confidence", place.confidence)
            placeValuesList.add(values)
        }

        val writableDatabase = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!
        try {
            writableDatabase.beginTransaction()

            for (values in placeValuesList)
                DBInterface.insertByArgs(writableDatabase, "current_place_log", values, "")

            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            writableDatabase.endTransaction()
        }

    }

    /**
     * Queries the six mapped columns and appends one CurrentPlaceLog per row to placeLogList
     * without clearing it first. Empty orderBy and limit strings are passed straight through to
     * DBInterface.
     */
    fun readCurrentPlaceLogList(placeLogList: ArrayList<CurrentPlaceLog>, selection: String,
                                selectionArgs: Array<String>, orderBy: String, limit: String) {
        val columns = arrayOf("place_category", "registered_type", "place_id", "time", "timezone_id", "confidence")

        IaLog.i(LOG_TAG, "readCurrentPlaceLogList")

        val inferenceDbHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        var cursor = DBInterface.queryByArgs(inferenceDbHelper.readableDatabase!!, "current_place_log", columns, selection, selectionArgs, "", "", orderBy, limit)

        if (cursor != null && cursor.moveToFirst()) {
            do {
                // Cursor indexes follow the order of the columns array above, so adding or
                // reordering a column means updating both places.
                var placeCategory = PlaceCategory.fromString(cursor.getString(0))
                var registeredType = PlaceRegisteredType.fromString(cursor.getString(1))
                var placeId = cursor.getLong(2)
                var time = cursor.getLong(3)
                var timeZoneId = cursor.getString(4)
                var confidence = cursor.getFloat(5)

                // The time zone is assigned after construction because the constructor call takes
                // no time zone argument.
                var place = CurrentPlaceLog(placeCategory, registeredType, placeId, time,confidence)
                place.timeZoneId = timeZoneId

                placeLogList.add(place)
            } while (cursor.moveToNext())
        }

        // The cursor is closed whether or not any row matched, and a null cursor leaves the list
        // untouched.
        cursor?.close()
    }

    // Reads every row that shares the most recent time value
    fun readLatestPlaceLogList(placeLogList: ArrayList<CurrentPlaceLog>) {
        // If the newest time is 5000 and two rows carry it, both are appended. On an empty table
        // the subquery yields NULL, time = NULL matches nothing, and the list stays as it was.
        readCurrentPlaceLogList(placeLogList, "time = (select time from current_place_log order by time DESC LIMIT 1)", arrayOf(), "", "")
    }

    fun clearCurrentPlaceLog(){
        val inferenceDbHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        DBInterface.deleteByArgs(inferenceDbHelper.writableDatabase!!, "current_place_log", "", arrayOf())
    }

    /**
     * Deletion is inclusive: with untilTime 1000, rows whose time is 1000 or less are removed,
     * while rows with a NULL time never match.
     */
    fun deleteCurrentPlaceLogList(untilTime: Long) {
        val selectionArgs = arrayOf(untilTime.toString())
        val inferenceDbHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        DBInterface.deleteByArgs(inferenceDbHelper.writableDatabase!!, "current_place_log", "time <= ?", selectionArgs)
    }

}

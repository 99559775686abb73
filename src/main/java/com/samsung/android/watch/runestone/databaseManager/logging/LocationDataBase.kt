/*
 * Stores location fixes in the location_log table and reads them back as LocationLog objects. A
 * single shared instance from getInstance fetches the database through InfrerenceEngineDbManager
 * on every call. Writes go in one at a time or as a batch inside one transaction; reads either
 * take a caller-built selection, order and limit, or a time range that readLocationLogListByTime
 * turns into such a selection. clearLocationLog removes rows up to a given time, and
 * createLocationLogTable must have built the table before any of these run.
 */
package com.samsung.android.watch.runestone.databaseManager.logging

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.LocationLog
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog

class LocationDataBase private constructor(context: Context) {
    val LOG_TAG = "RUNESTONE-LOCATION-DATA-BASE"
    var mContext: Context = context


    companion object {
        var mInstance: LocationDataBase? = null

        /**
         * Synchronized so concurrent first calls build one instance; only the applicationContext
         * is kept.
         */
        @Synchronized
        fun getInstance(context: Context): LocationDataBase {
            if (mInstance == null) {
                mInstance = LocationDataBase(context.applicationContext)
            }
            return mInstance!!
        }

        // create table
        fun createLocationLogTable(db: SQLiteDatabase) {

            // Dropping first wipes every stored location row whenever the table is created.
            val createLocationLogTable = "DROP TABLE IF EXISTS location_log"
            db.execSQL(createLocationLogTable)
            // created_at defaults to insert time in epoch milliseconds, the seconds from strftime
            // times 1000.
            val createDdl = "CREATE TABLE IF NOT EXISTS location_log(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "latitude DOUBLE," +
                    "longitude DOUBLE," +
                    "altitude DOUBLE," +
                    "provider TEXT," +
                    "accuracy FLOAT," +
                    "bearing FLOAT," +
                    "speed FLOAT," +
                    "time INTEGER," +
                    "time_string TEXT," +
                    "timezone_id TEXT DEFAULT NULL," +
                    "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                    ");"
            db.execSQL(createDdl)
        }
    }

    // query location log with sql script
    fun readLocationLogList(locLogList : ArrayList<LocationLog>, selection: String, selectionArgs: Array<String>, orderByExpr: String, limitExpr: String) {

        // selection, orderByExpr and limitExpr reach the query as given, so callers build them
        // with ? placeholders filled from selectionArgs. Rows are appended to locLogList, and
        // columns are read by position in colList order.
        val colList = arrayOf("latitude", "longitude", "altitude", "provider", "accuracy", "bearing", "speed", "time", "timezone_id")
        var cursor: Cursor? = null

        IaLog.d(LOG_TAG, "readLocationLogList")
        val db : SQLiteDatabase = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase
        cursor = DBInterface.queryByArgs(db, "location_log", colList, selection, selectionArgs, "", "", orderByExpr, limitExpr)

        // A null cursor or empty result leaves the list unchanged; the loop stops after the row
        // where isLast is true.
        if (cursor?.moveToFirst() == true) {
            while (true) {
                val latitude : Double = cursor.getDouble(0)
                val longitude: Double = cursor.getDouble(1)
                val altitude : Double = cursor.getDouble(2)
                val provider : String = cursor.getString(3)
                val accuracy : Double = cursor.getDouble(4)
                val bearing : Double = cursor.getDouble(5)
                val speed : Double = cursor.getDouble(6)
                // The stored time is integer-divided by 1000 before it reaches LocationLog, e.g.
                // 12,345,678 becomes 12,345, so readers get a value 1000 times smaller than the
                // one insertLocation wrote.
                val time : Long = (cursor.getLong(7) / 1000)
                locLogList.add(LocationLog(latitude, longitude, altitude, provider, accuracy, bearing, speed, time))
                if (cursor.isLast) {
                    break
                } else {
                    cursor.moveToNext()
                }
            }
        }

        cursor?.close()
    }

    // query location log by time range
    fun readLocationLogListByTime(locLogList : ArrayList<LocationLog>, startTime: Long, endTime: Long) {
        // BETWEEN includes both ends and compares against the raw stored time, so startTime and
        // endTime must be in the unit insertLocation wrote, not the divided value returned;
        // results come oldest first with no limit.
        val selection = "time between ? and ?"
        val selectionArgs = arrayOf(startTime.toString(), endTime.toString())
        val orderByExpr = "time"
        val limitExpr = ""

        readLocationLogList(locLogList, selection, selectionArgs, orderByExpr, limitExpr)
    }

    fun clearLocationLog(untilTime: Long) {
        // Deletes rows with time at or before untilTime, e.g. untilTime 500 removes a row at 500,
        // whereas app usage cleanup keeps its boundary row.
        val selectionArgs = arrayOf(untilTime.toString())
        val db : SQLiteDatabase = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        DBInterface.deleteByArgs(db, "location_log", "time <= ?",  selectionArgs)
    }

    // insert single location record
    fun insertLocation(locationLog: LocationLog) {
        IaLog.i(LOG_TAG, "insertLocation")

        // Runs without an explicit transaction; _id and created_at come from the table defaults.
        val cv = ContentValues()
        cv.put("latitude", locationLog.latitude)
        cv.put("longitude", locationLog.longitude)
        cv.put("altitude", locationLog.altitude)
        cv.put("provider", locationLog.provider)
        cv.put("accuracy", locationLog.accuracy)
        cv.put("bearing", locationLog.bearing)
        cv.put("speed", locationLog.speed)
        cv.put("time", locationLog.timestamp)
        cv.put("time_string", locationLog.timeString)
        cv.put("timezone_id", locationLog.timeZoneId)
        val db : SQLiteDatabase = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        DBInterface.insertByArgs(db, "location_log", cv ,"")
    }

    // insert multiple record
    fun insertLocation(locationList: ArrayList<LocationLog>) {
        IaLog.i(LOG_TAG, "insertLocation list")
        val contentValues = mutableListOf<ContentValues>()
        locationList.forEach{ locLog ->
            contentValues.add(ContentValues().apply {
                this.put("latitude", locLog.latitude)
                this.put("longitude", locLog.longitude)
                this.put("altitude", locLog.altitude)
                this.put("provider", locLog.provider)
                this.put("accuracy", locLog.accuracy)
                this.put("bearing", locLog.bearing)
                this.put("speed", locLog.speed)
                this.put("time", locLog.timestamp)
                this.put("time_string", locLog.timeString)
                this.put("timezone_id", locLog.timeZoneId)
            })
        }

        val db : SQLiteDatabase = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        db.apply {
            try {
                this.beginTransaction()
                contentValues.forEach {
                    DBInterface.insertByArgs(this, "location_log", it,"")
                }
                this.setTransactionSuccessful()
            } catch (se: Exception) {
                se.printStackTrace()
            } finally {
                this.endTransaction()
            }
        }
    }
}

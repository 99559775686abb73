/*
 * Stores daily living areas in the SQLite table daily_living_area, each row holding a geohash, a
 * tour count and start and end coordinates. Callers get the singleton through getInstance; inserts
 * write a whole list in one transaction. Reads append matching rows to a caller-supplied list, and
 * readDailyLivingAreaListWithMinCount narrows them by tour count through the general reader. Every
 * call reaches the shared database through InfrerenceEngineDbManager using the stored application
 * context.
 */
package com.samsung.android.watch.runestone.databaseManager.analytics

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.DailyLivingArea
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog

import java.util.ArrayList

class DailyLivingAreaDataBase private constructor(context: Context) {
    val LOG_TAG = "RUNESTONE-DAILY-LIVING-DATA-BASE"
    var mContext: Context = context

    companion object {
        /**
         * Drops the table before creating it, so each call discards all stored areas.
         */
        fun createDailyLivingTable(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS daily_living_area")
            db.execSQL("CREATE TABLE IF NOT EXISTS daily_living_area(_id INTEGER PRIMARY KEY AUTOINCREMENT,geohash TEXT,tour_count INTEGER,start_lat DOUBLE,start_lng DOUBLE,end_lat DOUBLE,end_lng DOUBLE,created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000));")
        }

        var mInstance: DailyLivingAreaDataBase? = null
        /**
         * Synchronized so that concurrent first calls create one instance bound to the application
         * context.
         */
        @Synchronized
        fun getInstance(context: Context): DailyLivingAreaDataBase {
            return mInstance ?: DailyLivingAreaDataBase(context.applicationContext).also { mInstance = it }
        }
    }

    fun clearDailyLivingAreaList() {
        // The non-null assertion throws NullPointerException if the helper returns no database.
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        DBInterface.deleteByArgs(db!!, "daily_living_area", "", arrayOf<String>())
    }

    /**
     * An empty list is logged as an error and returns before the database is opened.
     */
    fun insertDailyLivingAreaList(dailyLivingAreaList: ArrayList<DailyLivingArea>) {
        if (dailyLivingAreaList.isEmpty()) {
            IaLog.e(LOG_TAG, "dailyLivingAreaList is empty")
            return
        }

        IaLog.d(LOG_TAG, "insertDailyLivingAreaList")
        // All ContentValues are built before the transaction starts, so the transaction spans only
        // the inserts.
        val valuesList: ArrayList<ContentValues> = ArrayList()
        for (dailyLivingArea in dailyLivingAreaList) {
            val values = ContentValues().apply {
                put("geohash", dailyLivingArea.geohash)
                put("tour_count", dailyLivingArea.tourCount)
                put("start_lat", dailyLivingArea.startLatitude)
                put("start_lng", dailyLivingArea.startLongitude)
                put("end_lat", dailyLivingArea.endLatitude)
                put("end_lng", dailyLivingArea.endLongitude)
            }
            valuesList.add(values)
        }

        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        db?.let {
            try {
                // setTransactionSuccessful is reached only if every insert finishes, so
                // endTransaction commits the whole batch or rolls all of it back; there is no
                // partial list.
                db.beginTransaction()
                for (values in valuesList) {
                    DBInterface.insertByArgs(db, "daily_living_area", values, "")
                }
                db.setTransactionSuccessful()
            } catch (e: Exception) {
                // Exceptions are printed and swallowed, so callers are not told that a rollback
                // happened.
                e.printStackTrace()
            } finally {
                db.endTransaction()
            }
        } ?: throw NullPointerException()
    }

    /**
     * Appends to the caller's list without clearing it; selection and selectionArgs are passed
     * unchanged to the query, so they must use the column names in this table.
     */
    fun readDailyLivingAreaList(
        dailyLivingAreaList: ArrayList<DailyLivingArea>,
        selection: String,
        selectionArgs: Array<String>
    ) {
        val projection = arrayOf(
            "_id",
            "geohash",
            "tour_count",
            "start_lat",
            "start_lng",
            "end_lat",
            "end_lng"
        )

        IaLog.d(LOG_TAG, "readDailyLivingAreaList")

        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase
        val cursor = DBInterface.queryByArgs(
            db!!,
            "daily_living_area",
            projection,
            selection,
            selectionArgs,
            "",
            "",
            "",
            ""
        )

        if (cursor != null && cursor.moveToFirst()) {
            while (true) {
                // Indices follow the projection, which puts _id first, unlike the commuting
                // table's reader.
                val id = cursor.getLong(0)
                val geohash = cursor.getString(1)
                val tourCount = cursor.getInt(2)
                val startLatitude = cursor.getDouble(3)
                val startLongitude = cursor.getDouble(4)
                val endLatitude = cursor.getDouble(5)
                val endLongitude = cursor.getDouble(6)
                val item = DailyLivingArea(
                    id,
                    geohash,
                    tourCount,
                    startLatitude,
                    startLongitude,
                    endLatitude,
                    endLongitude
                )
                dailyLivingAreaList.add(item)
                if (cursor.isLast) {
                    break
                }
                cursor.moveToNext()
            }
        }

        cursor?.close()
    }

    fun readDailyLivingAreaListWithMinCount(
        dailyLivingAreaList: ArrayList<DailyLivingArea>,
        minTourCount: Int
    ) {
        // The argument is bound as text, but SQLite applies the INTEGER affinity of tour_count, so
        // the comparison is numeric; for example, minTourCount 3 binds "3" and returns rows with
        // tour_count 3, 4 and so on.
        val selection: String = "tour_count >=?"
        val selectionArgs = arrayOf(minTourCount.toString())
        readDailyLivingAreaList(dailyLivingAreaList, selection, selectionArgs)
    }
}

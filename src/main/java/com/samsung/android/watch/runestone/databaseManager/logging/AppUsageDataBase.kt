/*
 * Keeps app usage sessions in the app_usage table of the database reached through
 * InfrerenceEngineDbManager. A single shared instance offers single and batch inserts, a
 * newest-first read from a start time, and removal of rows older than thirty days. Each method
 * fetches the database afresh, so the only state kept between calls is the application Context.
 * createAppUsageTable must have built the table first.
 */
package com.samsung.android.watch.runestone.databaseManager.logging

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.AppUsageLog
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog

import java.util.concurrent.TimeUnit

class AppUsageDataBase private constructor(context: Context) {
    val LOG_TAG = "RUNESTONE-APP-USAGE-DATA-BASE"
    val HOME_PACKAGE_ID = "com.samsung.w-home"
    /**
     * Retention window for clearAppUsageLog: 30 days is 2,592,000,000 ms.
     */
    val MAX_LOG_KEEP_TIME_MILLISECONDS: Long = TimeUnit.DAYS.toMillis(30)
    var mContext: Context = context

    companion object {
        var mInstance: AppUsageDataBase? = null

        /**
         * Synchronized so two threads arriving at once cannot each build an instance; keeping
         * applicationContext stops the singleton holding a shorter-lived Context.
         */
        @Synchronized
        fun getInstance(context: Context): AppUsageDataBase {
            if (mInstance == null) {
                mInstance = AppUsageDataBase(context.applicationContext)
            }
            return mInstance!!
        }

        fun createAppUsageTable(db: SQLiteDatabase) {

            // Dropping first discards every stored usage row whenever this runs, so the IF NOT
            // EXISTS below always creates a fresh table.
            val createAppUsageTable =  "DROP TABLE IF EXISTS app_usage"
            db.execSQL(createAppUsageTable)
            // created_at defaults to insert time in epoch milliseconds: strftime('%s','now') gives
            // whole seconds, times 1000.
            val createDdl = "CREATE TABLE IF NOT EXISTS app_usage(" +
                          "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                            "package_name TEXT NOT NULL," +
                            "class_name TEXT NOT NULL," +
                            "start_time INTEGER," +
                            "start_time_string TEXT," +
                            "end_time INTEGER," +
                            "end_time_string TEXT," +
                            "timezone_id TEXT DEFAULT NULL," +
                            "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                            ");"
            db.execSQL(createDdl)
        }
    }

    fun insertAppUsageLog(log: AppUsageLog) {
        // Rows without an end time, and sessions of HOME_PACKAGE_ID, are logged and dropped;
        // insertAppUsageList applies neither check.
        if (log.endTimeString.isEmpty()) {
            IaLog.e(LOG_TAG, "end time is empty")
            return
        }
        // filter the home package
        if (log.packageName == HOME_PACKAGE_ID) {
            IaLog.e(LOG_TAG, "it's home package")
            return
        }
        IaLog.d(LOG_TAG, "insertAppUsageLog sql")
        val cv = ContentValues()
        cv.put("package_name", log.packageName)
        cv.put("class_name", log.className)
        cv.put("start_time", log.startTime)
        cv.put("end_time", log.endTime)
        cv.put("start_time_string", log.startTimeString)
        cv.put("end_time_string", log.endTimeString)
        cv.put("timezone_id", log.timezoneId)
        val db : SQLiteDatabase = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        DBInterface.insertByArgs(db, "app_usage", cv ,"")
    }

    fun insertAppUsageList(appUsageList: MutableList<AppUsageLog>, allowList: Set<String>, blockList: Set<String>) {
        val contentValues = mutableListOf<ContentValues>()
        // Since && binds tighter than ||, a row is skipped when a non-empty allowList lacks its
        // package or a non-empty blockList has it; an empty set disables its check. E.g. allowList
        // {a, b}, blockList {b}: a is kept, b and c skipped.
        appUsageList.forEach{ appUsage ->
            if (allowList.isNotEmpty() && !allowList.contains(appUsage.packageName)
                || (blockList.isNotEmpty() && blockList.contains(appUsage.packageName))) {
                return@forEach
            }
            contentValues.add(ContentValues().apply {
                this.put("package_name", appUsage.packageName)
                this.put("class_name", appUsage.className)
                this.put("start_time", appUsage.startTime)
                this.put("end_time", appUsage.endTime)
                this.put("start_time_string", appUsage.startTimeString)
                this.put("end_time_string", appUsage.endTimeString)
                this.put("timezone_id", appUsage.timezoneId)
            })
        }
        val db : SQLiteDatabase = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        db.apply {
            // If any insert throws, the catch only prints the trace, setTransactionSuccessful is
            // never reached and endTransaction rolls back the batch.
            try {
                this.beginTransaction()
                contentValues.forEach {
                    DBInterface.insertByArgs(this, "app_usage", it,"")
                }
                this.setTransactionSuccessful()
            } catch (se: Exception) {
                se.printStackTrace()
            } finally {
                this.endTransaction()
            }
        }
    }

    /**
     * Appends to the caller's list, keeping entries already there; rows with start_time at or
     * above startTime come newest first, and columns are read by position in colList order.
     */
    fun readAppUsageLog(appUsageList : ArrayList<AppUsageLog>, startTime: Long) {
        val colList = arrayOf("package_name", "class_name", "start_time", "end_time", "timezone_id")
        IaLog.d(LOG_TAG, "readAppUsageLog")
        val selectionArgs = arrayOf(startTime.toString())
        val db : SQLiteDatabase = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase
        val cursor: Cursor? = DBInterface.queryByArgs(db, "app_usage", colList, "start_time >=?", selectionArgs, "", "", "start_time DESC", "")
        if (cursor?.moveToFirst() == true) {
            while (true) {
                val pkgId : String = cursor.getString(0)
                val appId : String = cursor.getString(1)
                val startTime : Long = cursor.getLong(2)
                val endTime : Long = cursor.getLong(3)
                val timeZone : String = cursor.getString(4)
                appUsageList.add(AppUsageLog(pkgId, appId, startTime, endTime, timeZone))
                if (cursor.isLast) {
                    break
                } else {
                    cursor.moveToNext()
                }
            }
        }
        cursor?.close()
    }

    fun clearAppUsageLog(currentTime : Long) {
        IaLog.d(LOG_TAG, "clearAppUsageLog")
        // 30 days keep the data
        val selectionArgs = arrayOf((currentTime - MAX_LOG_KEEP_TIME_MILLISECONDS).toString())
        val db : SQLiteDatabase = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        DBInterface.deleteByArgs(db, "app_usage", "start_time < ?",  selectionArgs)
    }
}

/*
 * Keeps app-preference results in the preferred_apps table of the shared inference database and
 * reads them back for scoring. One instance, made by getInstance, reaches the database through
 * InfrerenceEngineDbManager on every call rather than holding a connection. insertPreferredApps
 * stores time-window rows and context rows in one table; the time queries, the aggregate query and
 * the context queries each pick one kind by which columns are NULL. Every reader appends into a
 * collection the caller passes in instead of returning a new one. The table must exist, built by
 * createPreferenceAppTable, before any other method runs.
 */
package com.samsung.android.watch.runestone.databaseManager.analytics

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.provider.BaseColumns

import com.samsung.android.watch.runestone.dataModel.PreferredApp
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.ArrayList

/**
 * The constructor is private, so instances come only from getInstance, which passes the
 * application context.
 */
class PreferenceAppAnalyticDataBase private constructor(var mContext: Context) {
    val LOG_TAG = "RUNESTONE-DB-PREFERENCE-APP-ANALYTICS"

    fun clearPreferredAppsTable() {
        IaLog.d(LOG_TAG, "clearPreferredAppsTable")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase
        // The delete uses an empty selection and no arguments, with no transaction around it.
        DBInterface.deleteByArgs(db, "preferred_apps", "", arrayOf())
    }

    /**
     * All ContentValues are built before the database is opened. An exception while building them,
     * such as from a !! below, leaves the table untouched.
     */
    fun insertPreferredApps(preferredAppList: ArrayList<PreferredApp>) {
        val appListTime = ArrayList<ContentValues>()
        val appListPlace = ArrayList<ContentValues>()

        // Items with endTime and packageName become time rows with tpo_context left NULL.
        // Otherwise items become context rows with start_time and end_time left NULL, and an item
        // without tpoContext (the all-day group's) a general row with tpo_context NULL too. The
        // time queries, the context queries and the general query depend on this split.
        for (preferredApp in preferredAppList) {
            if (preferredApp.endTime != null && preferredApp.getPackageName() != null) {
                val value = ContentValues().apply {
                    put("start_time", preferredApp.startTime?.timeInMillis)
                    // A time row needs a non-null startTime as well, because the check above tests
                    // only endTime and packageName. The !! throws on a null startTime.
                    put("start_time_text", TimeUtils.getGmtTimeStr(preferredApp.startTime!!.timeInMillis))
                    put("end_time", preferredApp.endTime?.timeInMillis)
                    put("end_time_text", TimeUtils.getGmtTimeStr(preferredApp.endTime!!.timeInMillis))
                    put("week_type", "ALL")
                    put("package_name", preferredApp.getPackageName())
                    // A missing class name is stored as an empty string, not NULL, in both kinds
                    // of row.
                    if (preferredApp.getClassName() != null) {
                        put("class_name", preferredApp.getClassName())
                    } else {
                        put("class_name", "")
                    }
                    put("confidence", preferredApp.confidence)
                    put("is_confident", preferredApp.isConfident)
                    put("point", preferredApp.point)
                    put("hit_count", preferredApp.hitDayCount)
                    put("total_count", preferredApp.totalDayCount)
                    put("updated_time", preferredApp.updatedTime)
                    put("updated_time_text", TimeUtils.getLocalDateTimeStr(preferredApp.updatedTime))
                }

                appListTime.add(value)
            } else {
                val value = ContentValues().apply {
                    put("week_type", "ALL")
                    // tpoContext is stored as its toString text. That is the exact string
                    // getAppsByPlace and getAppsByOccasion must pass to match it.
                    put("tpo_context", preferredApp.tpoContext?.toString())
                    // A missing tpoReference becomes an empty string, while tpo_reference_id is
                    // stored as given.
                    if (preferredApp.tpoReference != null) {
                        put("tpo_reference", preferredApp.tpoReference)
                    } else {
                        put("tpo_reference", "")
                    }
                    put("tpo_reference_id", preferredApp.tpoReferenceId)
                    put("package_name", preferredApp.getPackageName())
                    if (preferredApp.getClassName() != null) {
                        put("class_name", preferredApp.getClassName())
                    } else {
                        put("class_name", "")
                    }
                    put("confidence", preferredApp.confidence)
                    put("is_confident", preferredApp.isConfident)
                    put("point", preferredApp.point)
                    put("hit_count", preferredApp.hitDayCount)
                    put("total_count", preferredApp.totalDayCount)
                    put("updated_time", preferredApp.updatedTime)
                    put("updated_time_text", TimeUtils.getLocalDateTimeStr(preferredApp.updatedTime))
                }

                appListPlace.add(value)
            }
        }

        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase

        // Every row of the list goes in under one transaction. If any insert throws,
        // setTransactionSuccessful is skipped and endTransaction rolls back the whole batch. The
        // exception is only printed, so the caller is not told.
        try {
            db.beginTransaction()

            // Time rows are inserted before context rows, whatever their order in the input list.
            for (value in appListTime) {
                IaLog.d(LOG_TAG, "insertPreferredApps value time")
                DBInterface.insertByArgs(db, "preferred_apps", value, "")
            }

            for (value in appListPlace) {
                IaLog.d(LOG_TAG, "insertPreferredApps value place")
                DBInterface.insertByArgs(db, "preferred_apps", value, "")
            }

            db.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    fun getTimeConfidenceByApps(timeConfidenceMap: MutableMap<String, Double>) {
        // The subquery sums confidence/24 for each package over its time rows. The outer query
        // joins each time row to its package's figure and keeps rows whose confidence is at least
        // 0.8 times it. time_confidence is 1 minus the count of kept rows over 24. For example, 6
        // kept rows give 1 - 6/24 = 0.75.
        val sql = "SELECT preferred_apps.package_name, (1.0 - COUNT(preferred_apps.package_name)/24.0) AS time_confidence FROM preferred_apps " +
                ", (SELECT preferred_apps.package_name, SUM(preferred_apps.confidence/24.0) AS avg_confidence FROM preferred_apps " +
                "WHERE preferred_apps.start_time IS NOT NULL " +
                " AND preferred_apps.end_time IS NOT NULL " +
                " GROUP BY preferred_apps.package_name ) AS avg_confidence_table " +
                " WHERE preferred_apps.start_time IS NOT NULL " +
                " AND preferred_apps.end_time IS NOT NULL " +
                " AND preferred_apps.package_name" +
                " = avg_confidence_table.package_name" +
                " AND preferred_apps.confidence" +
                ">= avg_confidence_table.avg_confidence*0.8 " +
                "GROUP BY preferred_apps.package_name;"

        IaLog.d(LOG_TAG, "getTimeConfidenceByApps sql = $sql")

        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase

        val cursor: Cursor? = db.rawQuery(sql, null)

        // An empty cursor fails moveToFirst and adds nothing. Otherwise each row is read once, and
        // the isLast check stops the loop before stepping past the end.
        cursor?.let {
            if(it.moveToFirst()) {
                do{

                    val packageName = cursor.getString(0)
                    val timeConfidence = cursor.getDouble(1)

                    // Results overwrite any value the map already holds for that package. Packages
                    // not returned keep their existing entries.
                    timeConfidenceMap[packageName] = timeConfidence

                } while (!it.isLast && it.moveToNext())
            }
        }
        cursor?.close()
    }

    /**
     * Both bounds are inclusive: a row with start_time 1000 and end_time 2000 matches currentTime
     * 2000. Context rows have NULL times, so the comparisons yield NULL and those rows are never
     * returned.
     */
    fun getAppsByTime(currentTime: Long, timeConfidenceList: ArrayList<AppConfidence>) {
        val fromColumn = arrayOf("package_name", "confidence")
        IaLog.d(LOG_TAG, "getAppsByTime")
        val whereBy = "start_time" + " <= ?" + " AND " + "end_time" + " >= ?"
        // Both placeholders get the time as a decimal string, bound once for each comparison.
        val array = arrayOf(currentTime.toString(), currentTime.toString())

        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase
        val cursor: Cursor? = DBInterface.queryByArgs(db, "preferred_apps", fromColumn, whereBy, array, "", "", "", "")

        cursor?.let {
            if(it.moveToFirst()) {
                do{

                    val packageName = cursor.getString(0)
                    val timeConfidence = cursor.getDouble(1)

                    val appConfidence = AppConfidence(packageName, timeConfidence)
                    // Matches are appended without clearing the list, so repeated calls accumulate
                    // entries.
                    timeConfidenceList.add(appConfidence)

                } while (!it.isLast && it.moveToNext())
            }
        }
        cursor?.close()
    }

    /**
     * Matching is exact string equality on tpo_context. Time rows and the general group's row have
     * NULL there, so they never match.
     */
    fun getAppsByPlace(currentPlace: String, placeConfidenceList: ArrayList<AppConfidence>) {
        val fromColumn = arrayOf("package_name", "confidence")
        IaLog.d(LOG_TAG, "getAppsByPlace")
        val whereBy = "tpo_context" + " = ?"
        val array = arrayOf(currentPlace)

        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase
        val cursor: Cursor? = DBInterface.queryByArgs(db, "preferred_apps", fromColumn, whereBy, array, "", "", "", "")

        cursor?.let {
            if(it.moveToFirst()) {
                do{

                    val packageName = cursor.getString(0)
                    val timeConfidence = cursor.getDouble(1)

                    val appConfidence = AppConfidence(packageName, timeConfidence)
                    placeConfidenceList.add(appConfidence)

                } while (!it.isLast && it.moveToNext())
            }
        }
        cursor?.close()
    }

    /**
     * The query is the same as in getAppsByPlace. Place and occasion rows differ only in the
     * tpo_context string the caller passes.
     */
    fun getAppsByOccasion(currentOccasion: String, occasionConfidenceList: ArrayList<AppConfidence>) {
        val fromColumn = arrayOf("package_name", "confidence")
        IaLog.d(LOG_TAG, "getAppsByOccasion")
        val whereBy = "tpo_context" + " = ?"
        val array = arrayOf(currentOccasion)

        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase
        val cursor: Cursor? = DBInterface.queryByArgs(db, "preferred_apps", fromColumn, whereBy, array, "", "", "", "")

        cursor?.let {
            if(it.moveToFirst()) {
                do{

                    val packageName = cursor.getString(0)
                    val timeConfidence = cursor.getDouble(1)

                    val appConfidence = AppConfidence(packageName, timeConfidence)
                    occasionConfidenceList.add(appConfidence)

                } while (!it.isLast && it.moveToNext())
            }
        }
        cursor?.close()
    }

    companion object {
        /**
         * Holds the single instance once getInstance has run. The property is a public var.
         */
        var mInstance: PreferenceAppAnalyticDataBase? = null

        @Synchronized
        fun getInstance(context: Context): PreferenceAppAnalyticDataBase {
            if (mInstance == null) {
                val appContext = context.applicationContext
                mInstance = PreferenceAppAnalyticDataBase(appContext)
            }
            return mInstance!!
        }

        fun createPreferenceAppTable(db: SQLiteDatabase) {
            // Dropping first means every call discards all stored rows and rebuilds the schema.
            // The IF NOT EXISTS below then always creates the table.
            val schema = ("DROP TABLE IF EXISTS preferred_apps")
            db.execSQL(schema)

            var sql = "CREATE TABLE IF NOT EXISTS preferred_apps("

            sql += BaseColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
            sql += "start_time" + " INTEGER,"
            sql += "start_time_text" + " TEXT,"
            sql += "end_time" + " INTEGER,"
            sql += "end_time_text" + " TEXT,"
            sql += "week_type" + " TEXT,"
            sql += "tpo_context" + " TEXT,"
            sql += "tpo_reference" + " TEXT,"
            sql += "tpo_reference_id" + " INTEGER,"
            sql += "package_name" + " TEXT,"
            sql += "class_name" + " TEXT,"
            // confidence has FLOAT affinity. The reading methods fetch it with getDouble.
            sql += "confidence" + " FLOAT,"
            sql += "is_confident" + " INTEGER,"
            sql += "point" + " DOUBLE,"
            sql += "hit_count" + " INTEGER,"
            sql += "total_count" + " INTEGER,"
            sql += "updated_time" + " INTEGER,"
            sql += "updated_time_text" + " TEXT,"
            // strftime('%s','now') gives Unix seconds, and multiplying by 1000 turns them into
            // milliseconds. For example, 1700000000 seconds become 1700000000000. The column is
            // filled on insert, since insertPreferredApps never sets it.
            sql += "created_at" + " INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)"
            sql += ");"

            db.execSQL(sql)
        }
    }
}

/*
 * Keeps the geofences monitored around places in the near_place_monitor table of the inference
 * engine database. As in the current-place store, the companion creates the table and a lazily
 * built shared instance. Every method fetches the database helper from InfrerenceEngineDbManager
 * and calls DBInterface. Rows are written from PlaceGeofenceInfo in one transaction and read back
 * into caller-supplied lists through a single general reader, which the narrower read methods
 * wrap. Updates and deletes match on the pair of place_id and place_category, which those paths
 * treat as the row key.
 */
package com.samsung.android.watch.runestone.databaseManager.monitor

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.GeofenceType
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceGeofenceInfo
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog

class NearPlaceMonitorDataBase private constructor(var mContext: Context) {

    companion object {
        var mInstance: NearPlaceMonitorDataBase? = null

        /**
         * Lazily creates the single instance under the companion's lock and keeps only the
         * application context of the first caller.
         */
        @Synchronized
        fun getInstance(context: Context): NearPlaceMonitorDataBase {
            if (mInstance == null) {
                val mContext = context.applicationContext
                mInstance = NearPlaceMonitorDataBase(mContext)
            }
            return mInstance!!
        }

        // Drops any existing table before recreating it, so stored rows are discarded
        fun createNearPlaceMonitorTable(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS near_place_monitor")
            // created_at defaults to epoch seconds times 1000. latitude and longitude are read
            // back as Double, and radius and geofence_id as Int.
            db.execSQL("CREATE TABLE IF NOT EXISTS near_place_monitor("
                    + "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
                    + "place_category TEXT,"
                    + "place_id INTEGER,"
                    + "geofence_id INTEGER,"
                    + "geofence_type TEXT,"
                    + "geofence_state INTEGER,"
                    + "geofence_registered_time INTEGER,"
                    + "timezone_id TEXT DEFAULT NULL,"
                    + "latitude DOUBLE,"
                    + "longitude DOUBLE,"
                    + "radius INTEGER,"
                    + "confidence FLOAT,"
                    + "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)"
                    + ");")
        }

    }

    val LOG_TAG = "RUNESTONE-NEAR-PLACE-DATA-BASE"

    /**
     * This is the raw-selection delete; the list overload below funnels into it.
     */
    fun clearNearPlaceMonitors(selection: String, selectionArgs: Array<String>) {
        val inferenceDbHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        DBInterface.deleteByArgs(inferenceDbHelper.writableDatabase!!,"near_place_monitor", selection, selectionArgs)
    }
    /**
     * Issues one delete per entry, outside any transaction. Each delete removes every row that
     * shares that entry's place_id and place_category, so a duplicate entry just repeats a delete
     * that no longer matches anything.
     */
    fun clearNearPlaceMonitors(deleteList: ArrayList<PlaceGeofenceInfo>) {

        if (deleteList.isEmpty()) {
            IaLog.d(LOG_TAG, "the delete list is empty")
            return
        }

        for (delete in deleteList) {
            IaLog.d(LOG_TAG, "clearNearPlaceMonitors")
            clearNearPlaceMonitors("place_id =? and place_category=?", arrayOf(delete.placeId.toString(), delete.placeCategory.toString()))
        }
    }

    /**
     * An empty list returns before the database is touched. Otherwise all rows are built first and
     * then inserted in one transaction. A thrown insert is printed, not rethrown, and rolls back
     * the whole batch because endTransaction runs without setTransactionSuccessful.
     */
    fun insertNearPlaceMonitor(placeGeofenceList: ArrayList<PlaceGeofenceInfo>) {
        if (placeGeofenceList.isEmpty()) {
            IaLog.d(LOG_TAG, "geofence list is empty")
            return
        }

        val placeValuesList = ArrayList<ContentValues>()
        for (geofence in placeGeofenceList) {

            val values = ContentValues()
            values.put("place_category", geofence.placeCategory.toString())
            values.put("latitude", geofence.latitude)
            values.put("longitude", geofence.longitude)
            values.put("confidence", geofence.confidence)
            values.put("place_id", geofence.placeId)
            values.put("geofence_id", geofence.geofenceId)
            // The Int state is written as its string form, and the INTEGER column affinity stores
            // a value such as "1" as the integer 1.
            values.put("geofence_state", geofence.geofenceState.toString())
            values.put("geofence_registered_time", geofence.geofenceRegisteredTime)
            values.put("timezone_id", geofence.timeZoneId)
            values.put("radius", geofence.radius)
            values.put("geofence_type", geofence.geofenceType.toString())
            placeValuesList.add(values)
        }

        val writableDatabase = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!
        try {
            writableDatabase.beginTransaction()

            for (values in placeValuesList)
                DBInterface.insertByArgs(writableDatabase, "near_place_monitor", values, "")

            writableDatabase.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            writableDatabase.endTransaction()
        }
    }

    fun readNearPlaceMonitorWhitoutCondition(geofenceInfoList: ArrayList<PlaceGeofenceInfo>) {
        // Empty selection, orderBy and limit are handed to DBInterface as they are.
        readNearPlaceMonitorList(geofenceInfoList, "", arrayOf(), "", "")
    }

    fun readNearPlaceMonitorWithOnlyEntered(geofenceInfoList: ArrayList<PlaceGeofenceInfo>) {
        // Keeps only rows whose geofence_state equals 1. The argument is bound as the string "1"
        // and compared against the INTEGER column.
        readNearPlaceMonitorList(geofenceInfoList, "geofence_state = ?", arrayOf(1.toString()), "", "")
    }

    fun readNearPlaceMonitorByPlaceCategory(nearPlaceMonitorList: ArrayList<PlaceGeofenceInfo>,placeCategory: String) {
        // placeCategory must be the same text that PlaceCategory.toString produced on insert, or
        // no row matches.
        readNearPlaceMonitorList(nearPlaceMonitorList,"place_category=?", arrayOf(placeCategory), "", "")
    }

    /**
     * Appends one PlaceGeofenceInfo per row to geofenceInfoList without clearing it.
     * readNearPlaceMonitorById passes a fresh list so its size reflects only this query.
     */
    fun readNearPlaceMonitorList(geofenceInfoList: ArrayList<PlaceGeofenceInfo>, selection: String,
                                         selectionArgs: Array<String>, orderBy: String, limit: String) {
        val columns = arrayOf("place_category", "latitude", "longitude", "confidence", "place_id",
                "geofence_id", "geofence_state", "geofence_registered_time", "timezone_id", "radius", "geofence_type")
        IaLog.i(LOG_TAG, "readNearPlaceMonitorList")
        val inferenceDbHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        var cursor = DBInterface.queryByArgs(inferenceDbHelper.readableDatabase!!, "near_place_monitor", columns, selection,
                    selectionArgs, "", "", orderBy, limit)

        if (cursor != null && cursor.moveToFirst()) {
            do {
                var geofenceInfo = PlaceGeofenceInfo()

                // Cursor indexes follow the order of the columns array, so the two must change
                // together.
                geofenceInfo.placeCategory = PlaceCategory.fromString(cursor.getString(0))
                geofenceInfo.latitude = cursor.getDouble(1)
                geofenceInfo.longitude = cursor.getDouble(2)
                geofenceInfo.confidence = cursor.getFloat(3)
                geofenceInfo.placeId = cursor.getLong(4)
                geofenceInfo.geofenceId = cursor.getInt(5)
                geofenceInfo.geofenceState = cursor.getInt(6)
                geofenceInfo.geofenceRegisteredTime = cursor.getLong(7)
                geofenceInfo.timeZoneId = cursor.getString(8)
                geofenceInfo.radius = cursor.getInt(9)
                geofenceInfo.geofenceType = GeofenceType.fromString(cursor.getString(10))

                geofenceInfoList.add(geofenceInfo)
            } while (cursor.moveToNext())
        }
        // The cursor is closed even when no row matched.
        cursor?.close()

    }

    /**
     * The limit of "1" caps the query at one row. If several rows share the geofence_id, whichever
     * the unordered query returns first wins; null means no row matched.
     */
    fun readNearPlaceMonitorById(geofenceId: Int):PlaceGeofenceInfo? {
        val geofenceList:ArrayList<PlaceGeofenceInfo> = ArrayList()
        readNearPlaceMonitorList(geofenceList, "geofence_id=?", arrayOf(geofenceId.toString()), "", "1")

        if (geofenceList.size > 0) {
            return geofenceList.first()
        }
        return null
    }

    /**
     * Rewrites only the geofence id, state, registered time, time zone and confidence. Location,
     * radius, type and both key columns keep their inserted values. Every row matching both
     * place_id and place_category is changed, and geofence_id can be changed here because it is
     * not part of the match.
     */
    fun updateNearPlaceMonitor(geofenceInfo: PlaceGeofenceInfo) {
        IaLog.i(LOG_TAG, "updateNearPlaceMonitor")
        val values = ContentValues()
        values.put("geofence_id", geofenceInfo.geofenceId)
        values.put("geofence_state", geofenceInfo.geofenceState.toString())
        values.put("geofence_registered_time", geofenceInfo.geofenceRegisteredTime)
        values.put("timezone_id", geofenceInfo.timeZoneId)
        values.put("confidence", geofenceInfo.confidence)
        val selectionArgs = arrayOf(geofenceInfo.placeId.toString(), geofenceInfo.placeCategory.toString())
        val inferenceDbHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        DBInterface.updateByArgs(inferenceDbHelper.writableDatabase!!, "near_place_monitor", values, "place_id = ? and place_category = ?", selectionArgs)
    }

    /**
     * Applies each entry as its own update, outside any transaction. If two entries share place_id
     * 7 and the same category, both update the same rows, and the later entry's values are what
     * remain.
     */
    fun updateNearPlaceMonitor(geofenceInfoList: ArrayList<PlaceGeofenceInfo>) {
        if (geofenceInfoList.isEmpty()) {
            IaLog.d(LOG_TAG, "genfence list is empty")
            return
        }

        for (geofenceInfo in geofenceInfoList ) {
            updateNearPlaceMonitor(geofenceInfo)
        }
    }

}

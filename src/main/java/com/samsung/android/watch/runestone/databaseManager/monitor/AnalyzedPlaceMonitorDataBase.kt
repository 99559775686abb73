/*
 * Stores and retrieves place geofence records in the analyzed_place_monitor table of the inference
 * database, turning each PlaceGeofenceInfo into a row and back. One process-wide instance,
 * obtained through getInstance, fetches the database from InfrerenceEngineDbManager on every call
 * instead of holding a connection. Every read goes through readAnalyzedPlaceMonitorList, and the
 * other read methods only supply their own filter and limit. Updates and deletes find rows by the
 * combination of place_id, place_category and geofence_type. Batch insert and batch update each
 * wrap their work in one transaction.
 */
package com.samsung.android.watch.runestone.databaseManager.monitor

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.GeofenceType
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceGeofenceInfo
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog

class AnalyzedPlaceMonitorDataBase private constructor(context: Context) {
    val LOG_TAG = "RUNESTONE-ANALYZED-PLACE-MONITO-DATA-BASE"
    /**
     * Holds the application context taken in getInstance, used only to reach
     * InfrerenceEngineDbManager.
     */
    var mContext : Context = context

    companion object {
        var mInstance: AnalyzedPlaceMonitorDataBase? = null
        /**
         * Synchronized so that concurrent first calls create just one instance; the first caller's
         * application context is kept, and contexts passed later are ignored.
         */
        @Synchronized
        fun getInstance(context: Context): AnalyzedPlaceMonitorDataBase {
            if (mInstance == null) {
                mInstance = AnalyzedPlaceMonitorDataBase(context.applicationContext)
            }
            return mInstance!!
        }

        /**
         * Drops the table, and every row in it, before recreating it, so stored places are lost
         * each time this runs. created_at defaults to the insert time in epoch milliseconds at
         * whole-second precision: a strftime result of 42 seconds is stored as 42000.
         */
        fun createAnalyzedPlaceTable(db : SQLiteDatabase){
            db.execSQL("DROP TABLE IF EXISTS analyzed_place_monitor")
            db.execSQL("CREATE TABLE IF NOT EXISTS analyzed_place_monitor(" +
                       "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                       "place_category TEXT," +
                       "place_id INTEGER," +
                       "geofence_id INTEGER," +
                       "geofence_type TEXT," +
                       "geofence_state INTEGER," +
                       "geofence_registered_time INTEGER," +
                       "timezone_id TEXT DEFAULT NULL," +
                       "latitude DOUBLE," +
                       "longitude DOUBLE," +
                       "radius INTEGER," +
                       "bt_name TEXT," +
                       "bt_address TEXT," +
                       "wifi_name TEXT," +
                       "wifi_bssid TEXT," +
                       "confidence FLOAT," +
                       "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000));" )
        }
    }

    /**
     * Writes one row per list entry, and an empty list returns before the database is opened. Both
     * enum fields are stored as their toString text, which the read path turns back into enums
     * with fromString.
     */
    fun insertAnalyzedPlaceMonitor(genfenceList : ArrayList<PlaceGeofenceInfo>){
        if(genfenceList.isEmpty())
            return

        val insertList = ArrayList<ContentValues>()
        for(geofenceInfo in genfenceList){
            val contentValues = ContentValues()
            contentValues.put("place_category",  geofenceInfo.placeCategory.toString())
            contentValues.put("latitude",  geofenceInfo.latitude)
            contentValues.put("longitude",  geofenceInfo.longitude)
            contentValues.put("confidence",  geofenceInfo.confidence)
            contentValues.put("place_id", geofenceInfo.placeId)
            contentValues.put("geofence_id", geofenceInfo.geofenceId)
            contentValues.put("geofence_type", geofenceInfo.geofenceType.toString())
            contentValues.put("geofence_state", geofenceInfo.geofenceState)
            contentValues.put("geofence_registered_time", geofenceInfo.geofenceRegisteredTime)
            contentValues.put("timezone_id", geofenceInfo.timeZoneId)
            contentValues.put("radius", geofenceInfo.radius)
            contentValues.put("bt_name", geofenceInfo.bluetoothName)
            contentValues.put("bt_address", geofenceInfo.bluetoothAddress)
            contentValues.put("wifi_name", geofenceInfo.wifiName)
            contentValues.put("wifi_bssid", geofenceInfo.wifiBssid)
            insertList.add(contentValues)
        }

        // All rows are built first and then inserted inside one transaction. If an insert throws,
        // the exception is printed and swallowed and setTransactionSuccessful is skipped, so
        // endTransaction rolls back the whole batch.
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!
        try {
            db?.beginTransaction()
            for(contentValues in insertList){
                DBInterface.insertByArgs(db, "analyzed_place_monitor", contentValues, "")
            }
            db?.setTransactionSuccessful()
        }catch (e :Exception){
            e.printStackTrace()
        }finally {
            db.endTransaction()
        }
    }

    /**
     * Passes no filter, ordering or limit, so the read is not narrowed by any condition.
     */
    fun readAnalyzedPlaceMonitorListWithoutCondition(resultList : ArrayList<PlaceGeofenceInfo>): Unit {
        val selection = ""
        val selectionArgs = arrayOf<String>()
        readAnalyzedPlaceMonitorList(resultList, selection, selectionArgs, "", "")
    }

    /**
     * geoState is bound as text against the integer geofence_state column, so "1" selects rows
     * whose state is 1.
     */
    fun readAnalyzedPlaceListByGeoState(placeGeofenceInfoList : ArrayList<PlaceGeofenceInfo>, geoState :String): Unit {
        val selection = "geofence_state = ?"
        val selectionArgs = arrayOf(geoState)
        readAnalyzedPlaceMonitorList(placeGeofenceInfoList, selection, selectionArgs, "", "")
    }

    /**
     * This is the shared read path. It appends to resultList without clearing it, so entries
     * already in the list stay. The order of the columns array fixes the cursor indexes used
     * below, so adding or moving a column means changing both. When no rows match, the list is
     * left unchanged, and the cursor is closed either way.
     */
    fun readAnalyzedPlaceMonitorList(resultList : ArrayList<PlaceGeofenceInfo>, selection :String, selectionArgs: Array<String>,orderBy: String, limit : String): Unit {
        val columns = arrayOf("place_category",
                              "latitude",
                              "longitude",
                              "confidence",
                              "place_id",
                              "geofence_id",
                              "geofence_type",
                              "geofence_state",
                              "geofence_registered_time",
                              "timezone_id",
                              "radius",
                              "bt_name",
                              "bt_address",
                              "wifi_name",
                              "wifi_bssid")
        var geofenceInfo : PlaceGeofenceInfo ?= null
        var cursor : Cursor ?= null

        IaLog.i(LOG_TAG, "readAnalyzedPlaceMonitorList")

        val db =  InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase!!
        cursor = DBInterface.queryByArgs(db, "analyzed_place_monitor", columns, selection, selectionArgs, "", "", orderBy, limit)

        // Starts at the first row and stops once isLast is true, so each matched row adds exactly
        // one new PlaceGeofenceInfo.
        if (cursor?.moveToFirst() == true) {
            while (true) {
                geofenceInfo = PlaceGeofenceInfo()
                geofenceInfo.placeCategory = PlaceCategory.fromString(cursor.getString(0) as String)
                geofenceInfo.latitude = cursor.getDouble(1)
                geofenceInfo.longitude = cursor.getDouble(2)
                geofenceInfo.confidence = cursor.getFloat(3)
                geofenceInfo.placeId = cursor.getLong(4)
                geofenceInfo.geofenceId = cursor.getInt(5)
                geofenceInfo.geofenceType = GeofenceType.fromString(cursor.getString(6) as String)
                geofenceInfo.geofenceState = cursor.getInt(7)
                geofenceInfo.geofenceRegisteredTime = cursor.getLong(8)
                geofenceInfo.timeZoneId = cursor.getString(9) as String
                geofenceInfo.radius = cursor.getInt(10)
                geofenceInfo.bluetoothName = cursor.getString(11) as String
                geofenceInfo.bluetoothAddress = cursor.getString(12) as String
                geofenceInfo.wifiName = cursor.getString(13) as String
                geofenceInfo.wifiBssid = cursor.getString(14) as String

                resultList.add(geofenceInfo)
                if (cursor.isLast)
                    break
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    /**
     * Asks for at most one row with the given geofence_id and returns it, or null when none
     * matches. If several rows share the id, the query decides which one comes back.
     */
    fun readAnalyzedPlaceMonitorById(geofenceId :Int) : PlaceGeofenceInfo ? {
        val readAnalyzedPlaceListRet  = ArrayList<PlaceGeofenceInfo>()
        readAnalyzedPlaceMonitorList(readAnalyzedPlaceListRet, "geofence_id=?", arrayOf<String>(geofenceId.toString()), "", "1")
        if(readAnalyzedPlaceListRet.size > 0)
            return  readAnalyzedPlaceListRet.first()
        return null
    }

    //update the geofence fields of the matching analyzed place row
    fun updateAnalyzedPlaceMonitor(geofenceInfo : PlaceGeofenceInfo): Unit {
        val contentValues = ContentValues()

        IaLog.i(LOG_TAG, "updateAnalyzedPlaceMonitor")

        contentValues.put("geofence_id", geofenceInfo.geofenceId)
        contentValues.put("geofence_state", geofenceInfo.geofenceState)
        contentValues.put("geofence_registered_time", geofenceInfo.geofenceRegisteredTime)
        contentValues.put("timezone_id", geofenceInfo.timeZoneId)
        contentValues.put("confidence", geofenceInfo.confidence)

        // Rows are matched on place_id, place_category and geofence_type, using the same toString
        // text the insert stored. Only the five columns above change; location, radius and the
        // Bluetooth and Wi-Fi fields keep their values. An entry with no matching row changes
        // nothing and adds no row.
        val whereArgs = arrayOf(geofenceInfo.placeId.toString(), geofenceInfo.placeCategory.toString(), geofenceInfo.geofenceType.toString())
        val db =  InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!
        DBInterface.updateByArgs(db, "analyzed_place_monitor", contentValues, "place_id=? and place_category=? and geofence_type=?", whereArgs)
    }
    /**
     * An empty list is logged and skipped. Each entry is updated through the single-entry method
     * between beginTransaction and endTransaction. An exception is printed and swallowed, which
     * leaves the transaction unmarked, so endTransaction rolls it back.
     */
    fun updateAnalyzedPlaceMonitor(geofenceInfoList : ArrayList<PlaceGeofenceInfo>): Unit {
        if(geofenceInfoList.isEmpty()){
            IaLog.d(LOG_TAG, "genfence list is empty")
            return
        }
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!
        try {
            db?.beginTransaction()
            for(geofenceInfo in geofenceInfoList){
                updateAnalyzedPlaceMonitor(geofenceInfo)
            }
            db?.setTransactionSuccessful()
        }catch (e :Exception){
            e.printStackTrace()
        }finally {
            db.endTransaction()
        }
    }

    /**
     * Deletes whatever rows the given selection matches, with no transaction or logging added
     * here.
     */
    fun clearAnalyzedPlaceMonitor( selection : String, selectionArgs: Array<String>): Unit {
        val db =  InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!
        DBInterface.deleteByArgs(db, "analyzed_place_monitor", selection, selectionArgs)
    }

    /**
     * Deletes each entry's rows by the same place_id, place_category and geofence_type key the
     * update uses. It makes one delete call per entry, outside any transaction opened here.
     */
    fun clearAnalyzedPlaceMonitor(deleteList : ArrayList<PlaceGeofenceInfo>){
        if(deleteList.isEmpty()){
            IaLog.d(LOG_TAG, "the delete list is empty")
            return
        }

        for(placeGeofenceInfo in deleteList ) {
            IaLog.d(LOG_TAG, "clearAnalyzedPlaceMonitor")
            clearAnalyzedPlaceMonitor("place_id = ? and place_category=? and geofence_type=?", arrayOf(placeGeofenceInfo.placeId.toString(), placeGeofenceInfo.placeCategory.toString(), placeGeofenceInfo.geofenceType.toString()))
        }
    }
}

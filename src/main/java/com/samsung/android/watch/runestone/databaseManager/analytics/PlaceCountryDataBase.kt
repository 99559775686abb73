/*
 * Keeps a table that maps places (category, registration type, location and radius) to a country
 * code and an update time. A lazily created singleton holding the application context reaches the
 * shared inference database through InfrerenceEngineDbManager, and the static
 * createPlaceCountryTable lets a database helper build the table first. Reads funnel through
 * readPlaceCountryMappingList, which appends one PlaceCountryMappingInfo per matching row to a
 * list the caller supplies. insertPlaceCountryMappingList writes a whole list inside one
 * transaction.
 */
package com.samsung.android.watch.runestone.databaseManager.analytics

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceCountryMappingInfo
import com.samsung.android.watch.runestone.dataModel.PlaceRegisteredType
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.ArrayList

class PlaceCountryDataBase private constructor(var mContext: Context) {

    val LOG_TAG = "RUNESTONE-PLACE-COUNTRY-DATA-BASE"

    companion object {
        var mInstance: PlaceCountryDataBase? = null

        @Synchronized
        fun getInstance(context: Context): PlaceCountryDataBase {
            if (mInstance == null) {
                mInstance = PlaceCountryDataBase(context.applicationContext)
            }
            return mInstance!!
        }

        /**
         * Drops the existing table before creating it, so every stored mapping is lost on each
         * call.
         */
        fun createPlaceCountryTable(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS place_country_mapping_table")
            val CREATE_PLACECATEGORY_TABLE = "CREATE TABLE IF NOT EXISTS place_country_mapping_table(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "place_category TEXT," +
                    "registered_type TEXT,"+
                    "place_id INTEGER," +
                    "latitude DOUBLE," +
                    "longitude DOUBLE," +
                    "radius INTEGER," +
                    "country_code TEXT," +
                    "updated_time INTEGER," +
                    "updated_time_text TEXT," +
                    "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000));"
            db.execSQL(CREATE_PLACECATEGORY_TABLE)
        }
    }

    /**
     * The caller supplies the raw where clause and its bound arguments. Results are appended, so
     * the list is not cleared and repeated calls accumulate rows.
     */
    fun readPlaceCountryMappingList( mappingList: ArrayList<PlaceCountryMappingInfo>, selection: String, selectionArgs: Array<String>) {
        val columnArgs = arrayOf(
                "place_category",
                "registered_type",
                "place_id",
                "latitude",
                "longitude",
                "radius",
                "country_code",
                "updated_time"
        )

        IaLog.d(LOG_TAG, "readPlaceCountryMappingList")

        InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.let {

            val groupBy = ""
            val having = ""
            val orderBy = ""
            val limit = ""

            val cursor = DBInterface.queryByArgs(it.readableDatabase!!, "place_country_mapping_table", columnArgs, selection, selectionArgs, groupBy, having, orderBy, limit)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The reads follow the order of columnArgs. The constructor below takes
                    // registeredType before placeCategory, which is the reverse of the column
                    // order.
                    var cur_index = 0
                    val placeCategory = PlaceCategory.fromString(cursor.getString(cur_index++))
                    val registeredType = PlaceRegisteredType.fromString(cursor.getString(cur_index++))
                    val placeId = cursor.getLong(cur_index++)
                    val latitude = cursor.getDouble(cur_index++)
                    val longitude = cursor.getDouble(cur_index++)
                    val radius = cursor.getInt(cur_index++)
                    val countryCode = cursor.getString(cur_index++)
                    val updatedTime = cursor.getLong(cur_index++)

                    val placeCountryMapping = PlaceCountryMappingInfo(registeredType, placeCategory, placeId, latitude,longitude,radius)
                    placeCountryMapping.countryCode = countryCode
                    placeCountryMapping.updatedTime = updatedTime
                    mappingList.add(placeCountryMapping)
                } while (cursor.isLast.not() && cursor.moveToNext())
            }
            cursor?.close()
        }
    }

    /**
     * Matches place_category by exact text, so the argument must be in the same form that
     * insertPlaceCountryMappingList writes with toString.
     */
    fun readPlaceCountryMappingByPlaceCategory(mappingList: ArrayList<PlaceCountryMappingInfo>, placeCategory: String) {
        val selections = "place_category=?"
        val selectionArgs = arrayOf(placeCategory)

        readPlaceCountryMappingList(mappingList, selections, selectionArgs)
    }

    fun clearPlaceCountryMappingList() {
        IaLog.d(LOG_TAG, "clearPlaceCountryMappingList")
        InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.let {
            val where = ""
            DBInterface.deleteByArgs(it.writableDatabase!!, "place_country_mapping_table", where, emptyArray())
        }
    }
    /**
     * Every entry is turned into ContentValues first, and the writable database is fetched only
     * after the whole list has been mapped.
     */
    fun insertPlaceCountryMappingList( mappingList: ArrayList<PlaceCountryMappingInfo>) {
        IaLog.d(LOG_TAG, "insertPlaceCountryMappingList")

        val insertList = ArrayList<ContentValues>()
        for( info in mappingList ) {
            val values = ContentValues().also {
                it.put("place_category", info.placeCategory.toString())
                it.put("registered_type", info.registeredType.toString())
                it.put("place_id", info.placeId)
                it.put("latitude", info.latitude)
                it.put("longitude", info.longitude)
                it.put("radius", info.radius)
                it.put("country_code", info.countryCode)
                it.put("updated_time", info.updatedTime)
                // Non-negative times are formatted by TimeUtils.getLocalDateTimeStr. Negative ones
                // store -1, which the TEXT column keeps as the text "-1". For example, updatedTime
                // -1 gives "-1", while 0 is formatted.
                if (info.updatedTime >= 0) {
                    it.put("updated_time_text", TimeUtils.getLocalDateTimeStr( info.updatedTime))
                } else {
                    it.put("updated_time_text", -1)
                }
            }
            insertList.add(values)
        }

        val dbManager = InfrerenceEngineDbManager.getInstance(mContext )
        val sysDb = dbManager.inferenceDbHelper.writableDatabase!!

        // All inserts share one transaction. setTransactionSuccessful is reached only if no insert
        // throws, and endTransaction in the finally block then either commits every row or rolls
        // them all back. An exception is only printed, so the caller returns normally either way.
        // An empty list commits an empty transaction.
        try {
            sysDb.beginTransaction()

            for (cv in insertList) {
                DBInterface.insertByArgs(sysDb, "place_country_mapping_table", cv, "")
            }

            sysDb.setTransactionSuccessful()
        } catch (e: Exception) {
            e.printStackTrace()
        } finally {
            sysDb.endTransaction()
        }
    }
}

/*
 * Maps AnalyzedPlace objects to and from rows of the analyzed_place SQLite table. getInstance
 * returns a single instance that keeps the application context. Every read, insert and delete asks
 * InfrerenceEngineDbManager for the inference database helper on each call. One full query method
 * fills a caller-supplied list from a cursor, and the convenience readers only change its
 * selection, order and limit. createAnalyzedTable is static and takes the database directly, and
 * it builds the table the other methods use.
 */
package com.samsung.android.watch.runestone.databaseManager.analytics

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.AnalyzedPlace
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.UserFeedback
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

/**
 * Analyzed place data base, backed by the analyzed_place table.
 */
class AnalyzedPlaceDataBase private constructor(context: Context) {

    val LOG_TAG = "RUNESTONE-ANALYZED-PLACE-DATA-BASE"
    /**
     * Set once in the constructor to the application context, then passed to
     * InfrerenceEngineDbManager on each database access.
     */
    var mContext: Context? = null

    /**
     * Appends rather than replaces, so rows land after whatever the list already holds; selection
     * uses ? placeholders filled from selectionArgs in order.
     */
    fun readAnalyzedPlaceList(placeList: ArrayList<AnalyzedPlace>,
                              selection: String,
                              selectionArgs: Array<String>,
                              orderByExpr: String,
                              limitExpr: String) {
        // The cursor getters below read by position, so each index is this array's index; for
        // example user_feedback is 15, and inserting a name here shifts every later getter.
        val Keys = arrayOf("_id",
                "place_category",
                "latitude",
                "longitude",
                "confidence",
                "is_confident",
                "first_visit_time",
                "last_visit_start_time",
                "last_visit_end_time",
                "visit_day_count",
                "visit_count",
                "long_stay_count",
                "total_stay_duration",
                "sleep_count",
                "sleep_duration",
                "user_feedback")

        IaLog.d(LOG_TAG, "readAnalyzedPlaceList")
        val dBHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        val cursor: Cursor? = DBInterface.queryByArgs(
                dBHelper.readableDatabase!!,
                "analyzed_place",
                Keys,
                selection,
                selectionArgs,
                "",
                "",
                orderByExpr,
                limitExpr)

        // moveToFirst is false for an empty result, and the safe call turns a null cursor into
        // false, so both skip the loop and leave the list unchanged.
        if (cursor?.moveToFirst() == true) {
            // isLast ends the loop after the final row before moveToNext runs, and moveToNext
            // returning false also ends it.
            do {
                val place = AnalyzedPlace()
                place.id = cursor.getLong(0)
                place.category = PlaceCategory.fromString(cursor.getString(1))
                place.centerLatitude = cursor.getDouble(2)
                place.centerLongitude = cursor.getDouble(3)
                place.confidence = cursor.getFloat(4)
                // insertAnalyzedPlace stores the Boolean as an integer, and only 1 reads back as
                // true.
                place.isConfident = cursor.getInt(5) == 1
                place.firstVisitTime = cursor.getLong(6)
                place.lastVisitStartTime = cursor.getLong(7)
                place.lastVisitEndTime = cursor.getLong(8)
                place.visitDayCount = cursor.getInt(9)
                place.visitCount = cursor.getInt(10)
                place.longStayCount = cursor.getInt(11)
                place.totalStayDuration = cursor.getLong(12)
                place.sleepCount = cursor.getInt(13)
                place.sleepDuration = cursor.getLong(14)
                // insertAnalyzedPlace never writes user_feedback, so its rows hold null here and
                // userFeedback keeps AnalyzedPlace's own value.
                if (cursor.getString(15) != null) {
                    place.userFeedback = UserFeedback.fromString(cursor.getString(15))
                }
                placeList.add(place)
            } while (!cursor.isLast && cursor.moveToNext())
        }

        if (cursor != null) {
            cursor.close()
        }
    }

    /**
     * Passes no selection text and no limit, with the highest confidence first.
     */
    fun readAnalyzedPlaceList(placeList: ArrayList<AnalyzedPlace>) {
        readAnalyzedPlaceList(
                placeList,
                "",
                arrayOf(),
                "confidence DESC",
                "")
    }

    /**
     * Leaves out rows whose category text equals PlaceCategory.UNKNOWN's text, with the highest
     * confidence first.
     */
    fun readAnalyzedPlaceDataListWithoutUnknown(placeList: ArrayList<AnalyzedPlace>) {
        readAnalyzedPlaceList(
                placeList,
                "place_category != ?",
                arrayOf(PlaceCategory.UNKNOWN.toString()),
                "confidence DESC",
                "")
    }


    /**
     * Descending confidence with limit 1 returns only the best match; for example, rows of this
     * category at 0.8 and 0.6 yield the 0.8 place.
     */
    fun getPlaceWithMaxConfident(placeCategory: String): AnalyzedPlace {
        val placeList = ArrayList<AnalyzedPlace>()
        readAnalyzedPlaceList(placeList,
                "place_category=?",
                arrayOf(placeCategory),
                "confidence DESC",
                "1")

        if (placeList.isNotEmpty()) {
            return placeList[0]
        }
        // When no row matches, a newly constructed AnalyzedPlace is returned instead of null.
        return AnalyzedPlace()
    }

    /**
     * _id comes from AUTOINCREMENT and created_at from the column default, so place.id is not
     * written; each visit time is stored both as a raw long and as TimeUtils' local date-time
     * text.
     */
    fun insertAnalyzedPlace(place: AnalyzedPlace) {
        IaLog.d(LOG_TAG, "insertAnalyzedPlace")
        val insertValues = ContentValues()
        insertValues.put("place_category", place.category.toString())
        insertValues.put("latitude", place.centerLatitude)
        insertValues.put("longitude", place.centerLongitude)
        insertValues.put("confidence", place.confidence)
        insertValues.put("is_confident", place.isConfident)
        insertValues.put("first_visit_time", place.firstVisitTime)
        insertValues.put("first_visit_time_text", TimeUtils.getLocalDateTimeStr(place.firstVisitTime))
        insertValues.put("last_visit_start_time", place.lastVisitStartTime)
        insertValues.put("last_visit_start_time_text", TimeUtils.getLocalDateTimeStr(place.lastVisitStartTime))
        insertValues.put("last_visit_end_time", place.lastVisitEndTime)
        insertValues.put("last_visit_end_time_text", TimeUtils.getLocalDateTimeStr(place.lastVisitEndTime))
        insertValues.put("visit_day_count", place.visitDayCount)
        insertValues.put("visit_count", place.visitCount)
        insertValues.put("long_stay_count", place.longStayCount)
        insertValues.put("total_stay_duration", place.totalStayDuration)
        insertValues.put("sleep_count", place.sleepCount)
        insertValues.put("sleep_duration", place.sleepDuration)
        val dBHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        val writableDatabase = dBHelper.writableDatabase!!
        DBInterface.insertByArgs(writableDatabase, "analyzed_place", insertValues, "")
    }

    /**
     * Deletes with an empty where clause and no arguments; the table itself stays.
     */
    fun clearAnalyzedPlace() {
        IaLog.d(LOG_TAG, "clearAnalyzedPlace")
        val dBHelper = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper
        val writableDatabase = dBHelper.writableDatabase!!
        DBInterface.deleteByArgs(writableDatabase, "analyzed_place", "", arrayOf())
    }

    init {
        mContext = context
    }

    companion object {
        var mInstance: AnalyzedPlaceDataBase? = null

        /**
         * Synchronized so two threads calling at once can't both see null and build separate
         * instances; only the first caller's context is used.
         */
        @Synchronized
        fun getInstance(context: Context): AnalyzedPlaceDataBase {
            if (mInstance == null) {
                // Storing the application context keeps the singleton from holding the caller's
                // shorter-lived context.
                mInstance = AnalyzedPlaceDataBase(context.applicationContext)
            }
            return mInstance!!
        }

        fun createAnalyzedTable(db: SQLiteDatabase) {
            // Dropping first discards every stored place each time this runs, so it resets the
            // table rather than migrating it.
            db.execSQL("DROP TABLE IF EXISTS analyzed_place")
            // created_at defaults to strftime seconds times 1000, which is the insert time in
            // epoch milliseconds; the _text columns are readable copies that nothing here reads
            // back.
            db.execSQL("CREATE TABLE " + "IF NOT EXISTS analyzed_place " +
                    "(_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                    "place_category TEXT," +
                    "latitude DOUBLE," +
                    "longitude DOUBLE, " +
                    "confidence FLOAT, " +
                    "is_confident INTEGER, " +
                    "first_visit_time INTEGER, " +
                    "first_visit_time_text TEXT, " +
                    "last_visit_start_time INTEGER, " +
                    "last_visit_start_time_text TEXT, " +
                    "last_visit_end_time INTEGER," +
                    "last_visit_end_time_text TEXT, " +
                    "visit_day_count INTEGER, " +
                    "visit_count INTEGER, " +
                    "long_stay_count INTEGER, " +
                    "total_stay_duration INTEGER , " +
                    "sleep_count INTEGER, " +
                    "sleep_duration INTEGER," +
                    "user_feedback TEXT," +
                    "created_at INTEGER DEFAULT (strftime('%s','now')*1000) NOT NULL);")
        }
    }
}

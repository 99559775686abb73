/*
 * Stores and queries TPO context events in the SQLite table tpo_context_event through one shared
 * instance that callers get from getInstance. The insert path turns each event into a
 * ContentValues row and writes the whole batch in a single transaction. The read paths query
 * through DBInterface and copy cursor columns by position into TpoContextEvent objects. They
 * either fill in an event the caller passes or append to a list the caller supplies. Each call
 * fetches its database from InfrerenceEngineDbManager, and the column names it uses must match the
 * schema built by createTpoContextEventTable.
 */
package com.samsung.android.watch.runestone.databaseManager.monitor

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils
import java.util.concurrent.TimeUnit

/**
 * The constructor is private, so instances come only from getInstance in the companion object.
 */
class TpoContextDataBase private constructor(context: Context) {
    val LOG_TAG = "RUNESTONE-TPO-CONTEXT-DATA-BASE"
    var mContext = context

    /**
     * Thirty days in milliseconds, 2,592,000,000, used as the lookback window in
     * readLatestTpoContextSubcategory.
     */
    val EXPIRATION_TIME = TimeUnit.DAYS.toMillis(30)

    /**
     * Writes one row per value of the map; the keys themselves are not stored.
     */
    fun insertTpoEventList(
        tpoEventMap: MutableMap<TpoContextEvent.TpoContext, TpoContextEvent>,
        currentTime: Long
    ){
        IaLog.i(LOG_TAG, "insertTpoEventList")
        // Rows are built before the database is opened, so the transaction below covers only the
        // inserts.
        val contentValues: MutableList<ContentValues> = ArrayList()

        for(event in tpoEventMap.values){
            val cv = ContentValues()
            // category and subcategory come from mTpoContext, while tpo_context is the string form
            // of tpoContext; readTpoContextListBySubcategory and readLatestTpoContextSubcategory
            // filter on subcategory.
            cv.put("category", event.mTpoContext.category.toString())
            cv.put("subcategory", event.mTpoContext.subcategory.toString())
            cv.put("tpo_context", event.tpoContext.toString())
            // Booleans end up as 1 or 0 in SQLite, which is why the readers compare these columns
            // with 1.
            cv.put("is_trigger_context", event.mIsTriggerContext)
            cv.put("time", event.time)
            // The *_text columns are human-readable copies; every reader uses only the numeric
            // columns.
            cv.put("time_text", TimeUtils.getLocalDateTimeStr(event.time))
            cv.put("expired_time", event.expiredTime)
            cv.put("expired_time_text", TimeUtils.getLocalDateTimeStr(event.expiredTime))
            cv.put("timezone_id", event.mTimeZoneId)
            cv.put("confidence", event.confidence)
            cv.put("is_enough_sampling", event.mIsEnoughSampling)
            cv.put("base_time", event.baseTime.timeInMillis)
            cv.put("base_time_text", TimeUtils.getLocalDateTimeStr(event.baseTime.timeInMillis))
            cv.put("event_time", event.mEventTime)
            cv.put("event_time_text", TimeUtils.getLocalDateTimeStr(event.mEventTime))
            cv.put("reference_uri", event.referenceUri.toString())
            // The "id" column holds the event's reference id, not the table's _id row key.
            cv.put("id", event.referenceId)
            cv.put("extra_information", event.extraInformation)

           contentValues.add(cv)
        }

        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase ?: throw NullPointerException()

        try{
            // All rows commit together. If any insert throws, the exception is only printed,
            // setTransactionSuccessful is skipped and endTransaction rolls the whole batch back,
            // and the caller gets no error.
            db.beginTransaction()

            contentValues.forEach { cv ->
                DBInterface.insertByArgs(db, "tpo_context_event", cv, "")
            }

            db.setTransactionSuccessful()
        } catch (e:Exception){
            e.printStackTrace()
        }finally {
            // Kept in finally so the transaction is closed whether the inserts succeed or fail.
            db.endTransaction()
        }

    }

    /**
     * Overwrites the given event in place with the newest trigger row that has the same
     * tpo_context as the event. If no row matches, the event is left unchanged.
     */
    fun readLatestTpoContextEvent(tpoEvent: TpoContextEvent){
        val columns = arrayOf("tpo_context",
            "is_trigger_context",
            "time",
            "expired_time",
            "timezone_id",
            "confidence",
            "is_enough_sampling",
            "base_time",
            "event_time",
            "reference_uri",
            "id",
            "extra_information")
        val selection = "tpo_context=? AND is_trigger_context=?"
        // "1" selects rows stored with mIsTriggerContext true.
        val selectionArgs = arrayOf(tpoEvent.tpoContext.toString(), "1")
        val orderBy = "time DESC"
        val limit = "1"


        IaLog.i(LOG_TAG, "readLatestTpoContextEvent")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase ?: throw NullPointerException()
        var cursor = DBInterface.queryByArgs(
            db, "tpo_context_event", columns,
            selection, selectionArgs, "", "", orderBy, limit)

        if (cursor != null){
            if (cursor.moveToFirst()) {
                // The cursor indexes follow the order of the columns array, so reordering that
                // array means renumbering every getX call below.
                tpoEvent.setTpoContext(TpoContextEvent.TpoContext.fromString(cursor.getString(0)))
                tpoEvent.mIsTriggerContext = cursor.getInt(1) == 1
                tpoEvent.setTime(cursor.getLong(2))
                tpoEvent.setExpiredTime(cursor.getLong(3))
                tpoEvent.mTimeZoneId = cursor.getString(4)
                tpoEvent.setConfidence(cursor.getFloat(5))
                tpoEvent.mIsEnoughSampling = cursor.getInt(6) == 1
                tpoEvent.setBaseTime(LocalTime(cursor.getLong(7)))
                tpoEvent.mEventTime = cursor.getLong(8)

                // A null reference_uri or extra_information leaves the event's existing value in
                // place rather than clearing it.
                if (cursor.getString(9) != null) {
                    tpoEvent.setReferenceUri(Uri.parse(cursor.getString(9)))
                }

                tpoEvent.setReferenceId(cursor.getLong(10))

                if (cursor.getString(11) != null) {
                    tpoEvent.setExtraInformation(cursor.getString(11))
                }

            }
        }
        cursor?.close()
    }

    /**
     * Appends every row that shares the single newest time in the whole table, whatever its
     * trigger flag, except rows whose expired_time lies from 0 through currentTime. With
     * currentTime 1000, expired_time -1 and 2000 are kept, and 0, 500 and 1000 are dropped. The
     * newest time is picked before the expiry test, so if that batch is all expired the list gets
     * nothing, even when older unexpired rows exist.
     */
    fun readLatestTpoContextEventList(tpoEventList : ArrayList<TpoContextEvent>,currentTime : Long){
        val columns = arrayOf("tpo_context",
            "time",
            "expired_time",
            "confidence",
            "is_enough_sampling",
            "base_time",
            "event_time",
            "timezone_id")
        val selection = "time=(select time from tpo_context_event order by time " +
                "DESC LIMIT 1) and (expired_time <? or expired_time>?)"
        val selectionArgs = arrayOf("0",currentTime.toString())
        val orderBy = ""
        val limit = ""

        IaLog.i(LOG_TAG, "readLatestTpoContextEventList")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase ?: throw NullPointerException()

        var cursor = DBInterface.queryByArgs(
            db, "tpo_context_event", columns,
            selection, selectionArgs, "", "", orderBy, limit)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    // Only the selected columns are copied; the trigger flag, reference uri, id
                    // and extra information keep whatever TpoContextEvent() gives them.
                    val event = TpoContextEvent()
                    event.setTpoContext(TpoContextEvent.TpoContext.fromString(cursor.getString(0)))
                    event.setTime(cursor.getLong(1))
                    event.setExpiredTime(cursor.getLong(2))
                    event.setConfidence(cursor.getFloat(3))
                    event.mIsEnoughSampling = cursor.getInt(4) == 1
                    event.setBaseTime(LocalTime(cursor.getLong(5)))
                    event.mEventTime = cursor.getLong(6)
                    event.mTimeZoneId = cursor.getString(7)
                    tpoEventList.add(event)
                } while (cursor.isLast.not() && cursor.moveToNext())
            }

        }
        cursor?.close()
    }

    /**
     * Appends up to limit trigger rows across all contexts, newest first; the count is passed to
     * the query as text.
     */
    fun readTpoContextEventListByNum(tpoEventList : ArrayList<TpoContextEvent>,limit : Int){
        val columns = arrayOf("tpo_context",
            "time",
            "expired_time",
            "confidence",
            "is_enough_sampling",
            "base_time",
            "event_time",
            "timezone_id")
        val selection = "is_trigger_context = ?"
        val selectionArgs = arrayOf("1")
        val orderBy = "time DESC"
        val limitStr = limit.toString()

        IaLog.i(LOG_TAG, "readLatestTpoContextEventList")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase ?: throw NullPointerException()

        var cursor = DBInterface.queryByArgs(
            db, "tpo_context_event", columns,
            selection, selectionArgs, "", "", orderBy, limitStr)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val event = TpoContextEvent()
                    event.setTpoContext(TpoContextEvent.TpoContext.fromString(cursor.getString(0)))
                    event.setTime(cursor.getLong(1))
                    event.setExpiredTime(cursor.getLong(2))
                    event.setConfidence(cursor.getFloat(3))
                    event.mIsEnoughSampling = cursor.getInt(4) == 1
                    event.setBaseTime(LocalTime(cursor.getLong(5)))
                    event.mEventTime = cursor.getLong(6)
                    event.mTimeZoneId = cursor.getString(7)
                    tpoEventList.add(event)
                } while (cursor.isLast.not() && cursor.moveToNext())
            }

        }
        cursor?.close()
    }

    /**
     * Deletes by created_at, the insertion time in milliseconds filled in by the column default,
     * not by the event's own time. untilTime 5000 removes every row inserted at or before epoch
     * millisecond 5000.
     */
    fun deleteTpoContextEventList(untilTime: Long){
        var tableName = "tpo_context_event"
        val whereClause = "created_at" + " <= ?"
        val whereArgs = arrayOf(untilTime.toString())
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase ?: throw NullPointerException()
        DBInterface.deleteByArgs(db, tableName, whereClause, whereArgs)
    }

    /**
     * Appends the trigger rows of one subcategory whose time is at or after samplingStartTime,
     * newest first, using the six-argument constructor.
     */
    fun readTpoContextListBySubcategory(samplingStartTime: Long, subCategory: String, tpoEventList: ArrayList<TpoContextEvent>){
        val columns = arrayOf("tpo_context", "time", "expired_time", "confidence", "id", "reference_uri")
        val selection = "subcategory = ? AND time >= ? AND is_trigger_context = ?"
        val selectionArgs = arrayOf(subCategory, samplingStartTime.toString(), "1")
        val orderBy = "time DESC"
        val limit = ""

        IaLog.d(LOG_TAG, "readTpoContextListBySubcategory")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase ?: throw NullPointerException()
        var cursor = DBInterface.queryByArgs(db, "tpo_context_event", columns, selection, selectionArgs,
            "", "", orderBy, limit)

        if (cursor != null){
            if (cursor.moveToFirst()) {
                do {
                    val tpoContext = TpoContextEvent.TpoContext.fromString(cursor.getString(0))
                    val time = cursor.getLong(1)
                    val expiredTime = cursor.getLong(2)
                    val confidence = cursor.getFloat(3)
                    val id = cursor.getLong(4)
                    // A missing reference_uri becomes Uri.EMPTY, so events in this list always
                    // hold a non-null Uri.
                    val refUri = if (cursor.getString(5) == null) {
                        Uri.EMPTY
                    } else {
                        Uri.parse(cursor.getString(5))
                    }
                    tpoEventList.add(TpoContextEvent(tpoContext, time, expiredTime, confidence, id, refUri))
                } while (cursor.isLast.not() && cursor.moveToNext())
            }

        }

        cursor?.close()
    }

    /**
     * Returns the tpo_context string of the newest trigger row in the subcategory from the last 30
     * days, or "" if there is none. With currentTime 3,000,000,000, the lower bound is
     * 3,000,000,000 − 2,592,000,000 = 408,000,000.
     */
    fun readLatestTpoContextSubcategory(subcategory: String, currentTime: Long): String{
        val columns = arrayOf("tpo_context", "time", "expired_time", "confidence", "id", "reference_uri")
        val selection = "subcategory = ? AND time >= ? AND is_trigger_context = ?"
        val selectionArgs = arrayOf(subcategory, (currentTime - EXPIRATION_TIME).toString(), "1")
        val orderBy = "time DESC"
        val limit = "1"

        IaLog.d(LOG_TAG, "readLatestTpoContextSubcategory")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase ?: throw NullPointerException()
        var cursor = DBInterface.queryByArgs(db, "tpo_context_event", columns, selection,
            selectionArgs, "", "", orderBy, limit)

        if (cursor != null){
            if (cursor.moveToFirst()) {
                val tpoContext = TpoContextEvent.TpoContext.fromString(cursor.getString(0))
                val time = cursor.getLong(1)
                val expiredTime = cursor.getLong(2)
                val confidence = cursor.getFloat(3)
                val id = cursor.getLong(4)
                val refUri = Uri.parse(cursor.getString(5))
                TpoContextEvent(tpoContext, time, expiredTime, confidence, id, refUri)
                // Only this string leaves the method; the event built just above is not kept.
                val ctx = cursor.getString(0)
                // The cursor is closed here because the early return skips the close at the end.
                cursor?.close()
                return ctx
            }
        }

        cursor?.close()

        return ""
    }

    /**
     * Unlike the other readers, this one ignores the trigger flag and subcategory and sorts oldest
     * first, appending every row at or after samplingStartTime.
     */
    fun readTpoContextListByTime(samplingStartTime: Long, tpoEventList: ArrayList<TpoContextEvent>) {
        val columns = arrayOf("tpo_context", "time", "expired_time", "confidence", "id")
        val selection = "time >=?"
        val selectionArgs = arrayOf(samplingStartTime.toString())
        val orderBy = "time"
        val limit = ""

        IaLog.d(LOG_TAG, "readTpoContextListByTime")
        val db = InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase ?: throw NullPointerException()
        var cursor = DBInterface.queryByArgs(db, "tpo_context_event", columns, selection,
            selectionArgs, "", "", orderBy, limit)

        if (cursor != null) {
            if (cursor.moveToFirst()) {
                do {
                    val tpoContext = TpoContextEvent.TpoContext.fromString(cursor.getString(0))
                    val time = cursor.getLong(1)
                    val expiredTime = cursor.getLong(2)
                    val confidence = cursor.getFloat(3)
                    val id = cursor.getLong(4)
                    tpoEventList.add(TpoContextEvent(tpoContext, time, expiredTime, confidence, id))
                } while (cursor.isLast.not() && cursor.moveToNext())
            }
        }

        cursor?.close()
    }

    companion object {

        /**
         * Holds the single instance that getInstance creates lazily.
         */
        var mInstance: TpoContextDataBase? = null

        /**
         * Synchronized so that concurrent first calls create only one instance. The application
         * context is stored so that the instance does not hold on to an Activity.
         */
        @Synchronized
        fun getInstance(context: Context): TpoContextDataBase {
            if (mInstance == null) {
                val appContext = context.applicationContext
                mInstance = TpoContextDataBase(appContext)
            }

            return mInstance ?: throw NullPointerException()
        }

        /**
         * Drops any existing tpo_context_event table before creating it, so every stored event is
         * lost each time this runs.
         */
        fun createTpoContextEventTable(db: SQLiteDatabase)
        {
            val tableName = "tpo_context_event"
            val createCategory = "CREATE TABLE IF NOT EXISTS $tableName("
            val createId = "_id INTEGER PRIMARY KEY AUTOINCREMENT,"
            val category = "category"
            val subcategory = "subcategory"
            val tpoContext = "tpo_context"
            val isTriggerContext = "is_trigger_context"
            val time = "time"
            val timeText = "time_text"
            val expiredTime = "expired_time"
            val expiredTimeText = "expired_time_text"
            val timezoneId = "timezone_id"
            val confidence = "confidence"
            val isEnoughSampling = "is_enough_sampling"
            val baseTime = "base_time"
            val baseTimeStr = "base_time_text"
            val eventTime = "event_time"
            val eventTimeText = "event_time_text"
            val referenceUri = "reference_uri"
            // This is the column insertTpoEventList fills from referenceId; the autoincrement key
            // is _id.
            val referenceId = "id"
            val extraInformation = "extra_information"
            // insertTpoEventList never sets created_at, so the default below always supplies it.
            // deleteTpoContextEventList relies on it.
            val createdAt = "created_at"
            db.execSQL("DROP TABLE IF EXISTS $tableName")
            // strftime('%s','now')*1000 stores the insert time in milliseconds at whole-second
            // resolution: an insert 12.7 seconds after the epoch stores 12000. timezone_id and
            // event_time_text default to NULL, so readers may get a null mTimeZoneId.
            db.execSQL(
                "$createCategory$createId" +
                        "$category TEXT," +
                        "$subcategory TEXT," +
                        "$tpoContext TEXT," +
                        "$isTriggerContext INTEGER," +
                        "$time INTEGER," +
                        "$timeText TEXT," +
                        "$expiredTime INTEGER," +
                        "$expiredTimeText TEXT," +
                        "$timezoneId TEXT DEFAULT NULL," +
                        "$confidence FLOAT," +
                        "$isEnoughSampling INTEGER," +
                        "$baseTime INTEGER," +
                        "$baseTimeStr TEXT," +
                        "$eventTime INTEGER," +
                        "$eventTimeText TEXT DEFAULT NULL," +
                        "$referenceUri TEXT," +
                        "$referenceId INTEGER," +
                        "$extraInformation TEXT," +
                        "$createdAt INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ");")
        }

    }
}

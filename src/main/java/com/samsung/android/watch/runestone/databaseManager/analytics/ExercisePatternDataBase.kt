/*
 * Stores and reads per-place exercise timing patterns in the exercise_place_pattern_info table of
 * the shared inference database. A lazily created singleton holds the application context and
 * reaches the database through InfrerenceEngineDbManager on each call. createExercisePatternTable
 * is static, so a database helper can build the table before any instance exists. Each insert
 * writes one ExercisePatternInfo as one row. Reads rebuild ExercisePatternInfo objects by
 * attaching each matching row, as a single dayPatternData, under its week type. The table must
 * exist before any instance method runs.
 */
package com.samsung.android.watch.runestone.databaseManager.analytics

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.ExercisePatternInfo
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.dataModel.dayPatternData
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog

import java.util.Vector

/**
 * The constructor is private, so instances come only from getInstance.
 */
class ExercisePatternDataBase private constructor(var mContext: Context) {

    val LOG_TAG = "RUNESTONE-EXERCISE-PATTERN-DATA-BASE"

    companion object {
        var mInstance: ExercisePatternDataBase? = null

        /**
         * Synchronized so that concurrent first calls cannot create two instances. The application
         * context is kept instead of the caller's context, so the singleton does not hold a
         * short-lived component.
         */
        @Synchronized
        fun getInstance(context: Context): ExercisePatternDataBase {
            if (mInstance == null) {
                mInstance = ExercisePatternDataBase(context.applicationContext)
            }
            return mInstance!!
        }

        /**
         * Drops any existing table first, so calling this discards all stored patterns and
         * recreates the schema empty. created_at defaults to seconds since the epoch times 1000,
         * which is epoch milliseconds at insert time.
         */
        fun createExercisePatternTable(db: SQLiteDatabase) {
            val DROP_EXERCISE_PLACE_PATTERN_INFO = "DROP TABLE IF EXISTS exercise_place_pattern_info"
            db.execSQL(DROP_EXERCISE_PLACE_PATTERN_INFO)

            val CREATE_EXERCISE_PLACE_PATTERN_INFO = "CREATE TABLE IF NOT EXISTS exercise_place_pattern_info(" +
                    "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                    "week_type TEXT," +
                    "place_id INTEGER DEFAULT -1," +
                    "latitude FLOAT," +
                    "longitude FLOAT," +

                    "visit_count INTEGER," +
                    "start_time INTEGER," +
                    "start_time_text TEXT," +
                    "start_time_sd FLOAT," +
                    "end_time INTEGER," +
                    "end_time_text TEXT," +
                    "end_time_sd FLOAT," +
                    "start_time_confidence FLOAT," +
                    "end_time_confidence FLOAT," +
                    "confidence FLOAT," +
                    "is_confident INTEGER," +
                    "is_enough_sampling INTEGER," +
                    "exercise_types TEXT," +
                    "exercise_type_info BLOB," +
                    "analyzed_time INTEGER," +
                    "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000));"
            db.execSQL(CREATE_EXERCISE_PLACE_PATTERN_INFO)
        }
    }

    fun clearExercisePatternInfo() {
        IaLog.d(LOG_TAG, "clearExercisePatternInfo")
        // The helper is looked up on every call rather than cached, so the instance holds no
        // database handle of its own.
        InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.let {
            val where = ""
            DBInterface.deleteByArgs(it.writableDatabase!!, "exercise_place_pattern_info", where, emptyArray())
        }
    }

    /**
     * Maps one ExercisePatternInfo onto one new row. weekType is stored via toString and the
     * readers parse it back with WeekType.fromString, so the two must stay in step.
     */
    fun insertExercisePatternInfo(pattern: ExercisePatternInfo) {
        IaLog.d(LOG_TAG, "insertExercisePatternInfo")

        val values = ContentValues().also {

            it.put("week_type", pattern.weekType.toString())
            it.put("place_id", pattern.placeId)
            it.put("latitude", pattern.latitude)
            it.put("longitude", pattern.longitude)
            it.put("visit_count", pattern.visitCount)
            it.put("start_time", pattern.startTime)
            it.put("end_time", pattern.endTime)
            it.put("start_time_confidence", pattern.startTimeConf)
            it.put("end_time_confidence", pattern.endTimeConf)
            it.put("confidence", pattern.confidence)
            it.put("is_confident", pattern.isConfident)
            it.put("is_enough_sampling", pattern.isEnoughSample)
            it.put("exercise_types", pattern.exerciseType)
            it.put("exercise_type_info", pattern.exerciseTypeInfo)
            it.put("analyzed_time", pattern.analyzedTime)
        }

        InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.let {
            val whereClause = ""
            DBInterface.insertByArgs(it.writableDatabase!!, "exercise_place_pattern_info", values, whereClause)
        }
    }

    fun readExercisePattern(placeId: Long): ExercisePatternInfo {
        val columnArgs = arrayOf(
                "week_type",
                "start_time",
                "end_time",
                "confidence"
        )
        IaLog.d(LOG_TAG, "readExercisePattern")

        val patternInfo = ExercisePatternInfo(placeId)

        InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.let {
            // Only rows for this place that are flagged confident and whose start-time confidence
            // is at least 0.5 are read. The arguments are bound as text, but SQLite applies the
            // columns' numeric affinity, so "1" and "0.5" compare as numbers.
            val selections = "is_confident=? AND start_time_confidence >=? AND place_id=?"
            val selectionArgs = arrayOf("1", "0.5", placeId.toString())
            val groupBy = ""
            val having = ""
            val orderBy = ""
            val limit = ""

            val cursor = DBInterface.queryByArgs(it.readableDatabase!!, "exercise_place_pattern_info", columnArgs, selections, selectionArgs, groupBy, having, orderBy, limit)

            // Each row becomes a one-element dayPatternData Vector added under its week type. With
            // no matching rows, the returned ExercisePatternInfo carries only the placeId. The
            // isLast check ends the loop on the final row before moveToNext is tried.
            if (cursor != null && cursor.moveToFirst()) {
                do {
                    // The indexes follow the order of columnArgs, so reordering that array
                    // requires reordering these reads.
                    var cur_index = 0
                    val week_type = WeekType.fromString(cursor.getString(cur_index++))
                    val startTime = cursor.getLong(cur_index++)
                    val endTime = cursor.getLong(cur_index++)
                    val confidence = cursor.getDouble(cur_index)
                    val dayPattern = dayPatternData()
                    dayPattern.mConfidence = confidence
                    dayPattern.mStartTime = startTime
                    dayPattern.mEndTime = endTime
                    val singleDayPatterns = Vector<dayPatternData>()
                    singleDayPatterns.add(dayPattern)
                    patternInfo.addDowPattern(week_type, singleDayPatterns)
                } while (cursor.isLast.not() && cursor.moveToNext())
            }
            cursor?.close()
        }

        return patternInfo

    }

    /**
     * Fills the caller's map instead of returning one: existing entries are kept and further
     * patterns are appended to them. For example, rows (place 7, weekday) and (place 7, weekend)
     * create one entry for 7 on the first row, and both patterns are added to it.
     */
    fun readConfidentExercisePattern(exercisePlacePatternMap: MutableMap<Long, ExercisePatternInfo>) {
        val columnArgs = arrayOf(
                "place_id",
                "latitude",
                "longitude",
                "week_type",
                "start_time",
                "end_time",
                "confidence"
        )
        IaLog.d(LOG_TAG, "readConfidentExercisePattern")

        InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.let {
            val selections = "is_confident=?"
            val selectionArgs = arrayOf("1")
            val groupBy = ""
            val having = ""
            val orderBy = ""
            val limit = ""

            val cursor = DBInterface.queryByArgs(it.readableDatabase!!, "exercise_place_pattern_info", columnArgs, selections, selectionArgs, groupBy, having, orderBy, limit)

            if (cursor != null && cursor.moveToFirst()) {
                do {
                    var cur_index = 0
                    val placeId = cursor.getLong(cur_index++)
                    val place_lat = cursor.getDouble(cur_index++)
                    val place_lon = cursor.getDouble(cur_index++)
                    val week_type = WeekType.fromString(cursor.getString(cur_index++))
                    val startTime = cursor.getLong(cur_index++)
                    val endTime = cursor.getLong(cur_index++)
                    val confidence = cursor.getDouble(cur_index)
                    val dayPattern = dayPatternData()
                    dayPattern.mConfidence = confidence
                    dayPattern.mStartTime = startTime
                    dayPattern.mEndTime = endTime
                    val singleDayPatterns = Vector<dayPatternData>()
                    singleDayPatterns.add(dayPattern)
                    // Latitude and longitude come from the first row seen for a place, or from the
                    // entry already in the map. Coordinates on later rows for the same place are
                    // ignored.
                    if (!exercisePlacePatternMap.containsKey(placeId)) {
                        val patternInfo = ExercisePatternInfo(placeId, place_lat, place_lon)
                        exercisePlacePatternMap[placeId] = patternInfo
                    }
                    val patternInfo = exercisePlacePatternMap[placeId]
                    patternInfo?.addDowPattern(week_type, singleDayPatterns)
                } while (cursor.isLast.not() && cursor.moveToNext())
            }
            cursor?.close()
        }
    }
}

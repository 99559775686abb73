/*
 * Holds the contract for querying a content provider of exercise-place patterns: a content URI,
 * the column names of its rows and week-type strings. ExercisePlacePatternInfo derives CONTENT_URI
 * from the companion's AUTHORITY_URI and PATH_EXERCISE_PLACE_PATTERN_INFO, so the companion is
 * initialized before that URI is built.
 */
package com.samsung.android.watch.runestone.contracts.persona

import android.net.Uri

class ExercisePatternContract {

    object ExercisePlacePatternInfo {
        val CONTENT_URI: Uri = Uri.withAppendedPath(
            AUTHORITY_URI, PATH_EXERCISE_PLACE_PATTERN_INFO
        )

        const val COLUMN_LATITUDE = "latitude"
        const val COLUMN_LONGITUDE = "longitude"
        const val COLUMN_PLACE_ID = "place_id"
        const val COLUMN_WEEK_TYPE = "week_type"
        const val COLUMN_VISIT_COUNT = "visit_count"
        const val COLUMN_START_TIME = "start_time"
        const val COLUMN_END_TIME = "end_time"
        /**
         * Start and end times each have their own confidence column, separate from the overall
         * confidence and is_confident columns.
         */
        const val COLUMN_START_TIME_CONFIDENCE = "start_time_confidence"
        const val COLUMN_END_TIME_CONFIDENCE = "end_time_confidence"
        const val COLUMN_EXERCISE_TYPES = "exercise_types"
        const val COLUMN_IS_CONFIDENT = "is_confident"
        const val COLUMN_IS_ENOUGH_SAMPLING = "is_enough_sampling"
        const val COLUMN_ANALYZED_TIME = "analyzed_time"
        const val COLUMN_CONFIDENCE = "confidence"

        /**
         * These are the same week-type strings as in CommutingPatternInfo, declared again in this
         * object.
         */
        const val WEEK_TYPE_UNKNOWN = "UNKNOWN"
        const val WEEK_TYPE_ALL = "ALL"
        const val WEEK_TYPE_WEEKDAY = "WEEKDAY"
        const val WEEK_TYPE_WEEKEND = "WEEKEND"
        const val WEEK_TYPE_SUNDAY = "SUNDAY"
        const val WEEK_TYPE_MONDAY = "MONDAY"
        const val WEEK_TYPE_TUESDAY = "TUESDAY"
        const val WEEK_TYPE_WEDNESDAY = "WEDNESDAY"
        const val WEEK_TYPE_THURSDAY = "THURSDAY"
        const val WEEK_TYPE_FRIDAY = "FRIDAY"
        const val WEEK_TYPE_SATURDAY = "SATURDAY"
    }

    companion object {
        var AUTHORITY: String = "com.samsung.android.watch.runestone.persona.exercisepattern"
            private set
        var PATH_EXERCISE_PLACE_PATTERN_INFO: String = "exercise_place_pattern_info"
            private set
        val AUTHORITY_URI: Uri

        /**
         * Assigns AUTHORITY_URI from AUTHORITY, since it has no initializer. The path keeps the
         * value it was given above.
         */
        init {
            AUTHORITY = "com.samsung.android.watch.runestone.persona.exercisepattern"
            AUTHORITY_URI = Uri.parse("content://" + AUTHORITY)
            PATH_EXERCISE_PLACE_PATTERN_INFO = "exercise_place_pattern_info"
        }
    }
}

/*
 * Holds the table and column name strings for nine tables, each in its own nested object that is
 * read without an instance of the outer class. Each constant's value is the literal SQL
 * identifier, so changing one changes the name that any code built on the constant uses, and a
 * database already created under the old name will no longer match it. Shared names such as _id,
 * week_type, confidence and created_at are declared again in each object, so editing one object
 * leaves the others untouched.
 */
package com.samsung.android.watch.runestone.databaseManager

class AnalyticsTableInfo {
    /**
     * Column names for preferred_apps; blank lines split them into small groups, and start_time,
     * end_time and updated_time each have a matching _text name.
     */
    object PreferredAppsTable {
        const val TABLE_NAME = "preferred_apps"
        const val COL_ID = "_id"

        const val COL_WEEK_TYPE = "week_type"
        const val COL_HIT_COUNT = "hit_count"
        const val COL_TOTAL_COUNT = "total_count"

        const val COL_CLASS_NAME = "class_name"
        const val COL_PACKAGE_NAME = "package_name"

        const val COL_TPO_CONTEXT = "tpo_context"
        const val COL_TPO_REFERENCE = "tpo_reference"
        const val COL_TPO_REFERENCE_ID = "tpo_reference_id"

        const val COL_POINT = "point"
        const val COL_CONFIDENCE = "confidence"
        const val COL_IS_CONFIDENT = "is_confident"

        const val COL_START_TIME = "start_time"
        const val COL_END_TIME = "end_time"

        /**
         * These are their own columns, not aliases of start_time and end_time.
         */
        const val COL_START_TIME_TEXT = "start_time_text"
        const val COL_END_TIME_TEXT = "end_time_text"

        const val COL_UPDATED_TIME = "updated_time"
        const val COL_UPDATED_TIME_TEXT = "updated_time_text"

        const val COL_CREATED_AT = "created_at"
    }

    /**
     * Column names for analyzed_place; the four time columns (first visit, last visit start, last
     * visit end, last home) each have a matching _text column name.
     */
    object AnalyzedPlaceTable {
        const val TABLE_NAME = "analyzed_place"
        const val COL_ID = "_id"
        const val COL_LATITUDE = "latitude"
        const val COL_LONGITUDE = "longitude"
        const val COL_PLACE_CATEGORY = "place_category"
        const val COL_TOTAL_STAY_DURATION = "total_stay_duration"
        const val COL_VISIT_DAY_COUNT = "visit_day_count"
        const val COL_VISIT_COUNT = "visit_count"
        const val COL_LONG_STAY_COUNT = "long_stay_count"
        const val COL_SLEEP_COUNT = "sleep_count"
        const val COL_SLEEP_DURATION = "sleep_duration"
        const val COL_CONFIDENCE = "confidence"
        const val COL_IS_CONFIDENT = "is_confident"
        const val COL_FIRST_VISIT_TIME = "first_visit_time"
        const val COL_LAST_VISIT_START_TIME = "last_visit_start_time"
        const val COL_LAST_VISIT_END_TIME = "last_visit_end_time"
        const val COL_LAST_HOME_TIME = "last_home_time"
        const val COL_FIRST_VISIT_TIME_TEXT = "first_visit_time_text"
        const val COL_LAST_VISIT_START_TIME_TEXT = "last_visit_start_time_text"
        const val COL_LAST_VISIT_END_TIME_TEXT = "last_visit_end_time_text"
        const val COL_LAST_HOME_TIME_TEXT = "last_home_time_text"
        const val COL_USER_FEEDBACK = "user_feedback"
        const val COL_CREATED_AT = "created_at"
    }

    /**
     * Column names for sleep_time_stats; besides the start and end times and their _text names, it
     * lists analyzed_time, timezone_id and ignore_sleep.
     */
    object SleepTimeStatsTable {
        const val TABLE_NAME = "sleep_time_stats"
        const val COL_ID = "_id"
        const val COL_ANALYZED_TIME = "analyzed_time"
        const val COL_START_TIME = "start_time"
        const val COL_END_TIME = "end_time"
        const val COL_START_TIME_TEXT = "start_time_text"
        const val COL_END_TIME_TEXT = "end_time_text"
        const val COL_TIMEZONE_ID = "timezone_id"
        const val COL_IGNORE_SLEEP = "ignore_sleep"
        const val COL_CREATED_AT = "created_at"
    }

    /**
     * sleep_pattern_info gives bedtime and wakeup_time each an _sd column and a _text column. It
     * carries the same week_type, is_confident, is_enough_sampling and confidence names as the
     * commuting and exercise pattern tables.
     */
    object SleepPatternInfoTable {
        const val TABLE_NAME = "sleep_pattern_info"
        const val COL_ID = "_id"
        const val COL_ANALYZED_TIME = "analyzed_time"
        const val COL_BEDTIME = "bedtime"
        const val COL_WAKEUP_TIME = "wakeup_time"
        const val COL_BEDTIME_SD = "bedtime_sd"
        const val COL_WAKEUP_TIME_SD = "wakeup_time_sd"
        const val COL_BEDTIME_TEXT = "bedtime_text"
        const val COL_WAKEUP_TIME_TEXT = "wakeup_time_text"
        const val COL_WEEK_TYPE = "week_type"
        const val COL_IS_CONFIDENT = "is_confident"
        const val COL_IS_ENOUGH_SAMPLING = "is_enough_sampling"
        const val COL_CONFIDENCE = "confidence"
        const val COL_CREATED_AT = "created_at"
    }

    /**
     * commuting_pattern_info repeats one scheme four times: home_out, work_in, work_out and
     * home_in each have a _time, a _time_text and a _time_sd name.
     */
    object CommutingPatternInfoTable {
        const val TABLE_NAME = "commuting_pattern_info"
        const val COL_ID = "_id"
        const val COL_ANALYZED_TIME = "analyzed_time"
        const val COL_HOME_OUT_TIME = "home_out_time"
        const val COL_WORK_IN_TIME = "work_in_time"
        const val COL_WORK_OUT_TIME = "work_out_time"
        const val COL_HOME_IN_TIME = "home_in_time"
        const val COL_HOME_OUT_TIME_TEXT = "home_out_time_text"
        const val COL_WORK_IN_TIME_TEXT = "work_in_time_text"
        const val COL_WORK_OUT_TIME_TEXT = "work_out_time_text"
        const val COL_HOME_IN_TIME_TEXT = "home_in_time_text"
        const val COL_HOME_OUT_TIME_SD = "home_out_time_sd"
        const val COL_WORK_IN_TIME_SD = "work_in_time_sd"
        const val COL_WORK_OUT_TIME_SD = "work_out_time_sd"
        const val COL_HOME_IN_TIME_SD = "home_in_time_sd"
        const val COL_WEEK_TYPE = "week_type"
        const val COL_IS_CONFIDENT = "is_confident"
        const val COL_IS_ENOUGH_SAMPLING = "is_enough_sampling"
        const val COL_CONFIDENCE = "confidence"
        const val COL_CREATED_AT = "created_at"
    }

    /**
     * daily_living_area has a geohash and a tour_count, plus separate start and end coordinate
     * pairs. These are named start_lat/start_lng and end_lat/end_lng rather than the
     * latitude/longitude used by other tables here.
     */
    object DailyLivingAreaTable {
        const val TABLE_NAME = "daily_living_area"
        const val COL_ID = "_id"
        const val COL_GEOHASH = "geohash"
        const val COL_TOUR_COUNT = "tour_count"
        const val COL_START_LAT = "start_lat"
        const val COL_START_LNG = "start_lng"
        const val COL_END_LAT = "end_lat"
        const val COL_END_LNG = "end_lng"
        const val COL_CREATED_AT = "created_at"
    }

    /**
     * exercise_place_pattern_info gives start and end time each an _sd and a _confidence name, in
     * addition to the table-wide confidence column; exercise_type_info and exercise_types are two
     * distinct columns.
     */
    object ExercisePlacePatternInfoTable {
        const val TABLE_NAME = "exercise_place_pattern_info"
        const val COL_ID = "_id"
        const val COL_ANALYZED_TIME = "analyzed_time"
        const val COL_PLACE_ID = "place_id"

        const val COL_LATITUDE = "latitude"
        const val COL_LONGITUDE = "longitude"
        const val COL_EXERCISE_TYPE_INFO = "exercise_type_info"
        const val COL_EXERCISE_TYPES = "exercise_types"
        const val COL_VISIT_COUNT = "visit_count"

        const val COL_START_TIME = "start_time"
        const val COL_START_TIME_SD = "start_time_sd"
        const val COL_START_TIME_CONFIDENCE = "start_time_confidence"
        const val COL_END_TIME = "end_time"
        const val COL_END_TIME_SD = "end_time_sd"
        const val COL_END_TIME_CONFIDENCE = "end_time_confidence"

        const val COL_START_TIME_TEXT = "start_time_text"
        const val COL_END_TIME_TEXT = "end_time_text"

        const val COL_WEEK_TYPE = "week_type"
        const val COL_IS_CONFIDENT = "is_confident"
        const val COL_IS_ENOUGH_SAMPLING = "is_enough_sampling"
        const val COL_CONFIDENCE = "confidence"
        const val COL_CREATED_AT = "created_at"
    }

    object PlaceCountryMappingTable {
        /**
         * The stored table name ends in _table, unlike the other names in this file, so code must
         * go through the constant rather than rebuild the name from the object name.
         */
        const val TABLE_NAME = "place_country_mapping_table"
        const val COL_ID = "_id"
        const val COL_PLACE_ID = "place_id"
        const val COL_LATITUDE = "latitude"
        const val COL_LONGITUDE = "longitude"
        const val COL_RADIUS = "radius"
        const val COL_PLACE_CATEGORY = "place_category"
        const val COL_COUNTRY_CODE = "country_code"
        const val COL_REGISTERED_TYPE = "registered_type"
        const val COL_UPDATED_TIME = "updated_time"
        const val COL_UPDATED_TIME_TEXT = "updated_time_text"
        const val COL_CREATED_AT = "created_at"
    }

    /**
     * analyzer_log stores time and duration, each with a _text companion name, plus title and
     * message.
     */
    object AnalyzerLogTable {
        const val TABLE_NAME = "analyzer_log"
        const val COL_ID = "_id"
        const val COL_TIME = "time"
        const val COL_TIME_TEXT = "time_text"
        const val COL_DURATION = "duration"
        const val COL_DURATION_TEXT = "duration_text"
        const val COL_TITLE = "title"
        const val COL_MESSAGE = "message"
        const val COL_CREATED_AT = "created_at"
    }
}

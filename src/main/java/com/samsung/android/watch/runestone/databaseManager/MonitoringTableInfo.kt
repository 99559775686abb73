/*
 * Column-name constants for the monitor tables, with one nested object per table holding
 * TABLE_NAME and its COL_* names. Every table has _id and created_at, and most also share
 * timezone_id and confidence. Time columns come in pairs with a *_text or *_string companion.
 * Constant names do not always match the SQL names they hold, so queries should go through the
 * constants rather than through names derived from them.
 */
package com.samsung.android.watch.runestone.databaseManager

class MonitoringTableInfo {
    /**
     * This object and the next have identical column layouts apart from the table name and the
     * state column, so code handling one can be mirrored for the other.
     */
    object SleepTimeEventMonitorTable {
        const val TABLE_NAME = "sleep_time_event_monitor"
        const val COL_ID = "_id"
        /**
         * reference_id is a separate column from the _id row key.
         */
        const val COL_REFERENCE_ID = "reference_id"
        const val COL_TIMEZONE_ID = "timezone_id"

        const val COL_START_TIME = "start_time"
        const val COL_START_TIME_TEXT = "start_time_text"
        const val COL_END_TIME = "end_time"
        const val COL_END_TIME_TEXT = "end_time_text"
        const val COL_BASE_TIME = "base_time"
        const val COL_BASE_TIME_TEXT = "base_time_text"

        const val COL_TIMESTAMP = "timestamp"
        const val COL_TIMESTAMP_TEXT = "timestamp_text"

        /**
         * The constant is named ..._STATE, but the column it names is sleep_event_category.
         */
        const val COL_SLEEP_TIME_EVENT_STATE = "sleep_event_category"
        const val COL_CONFIDENCE = "confidence"

        const val COL_IS_ENOUGH_SAMPLING = "is_enough_sampling"

        const val COL_CREATED_AT = "created_at"
    }

    object CommutingTimeEventMonitorTable {
        const val TABLE_NAME = "commuting_time_event_monitor"
        const val COL_ID = "_id"
        const val COL_REFERENCE_ID = "reference_id"
        const val COL_TIMEZONE_ID = "timezone_id"

        const val COL_START_TIME = "start_time"
        const val COL_START_TIME_TEXT = "start_time_text"
        const val COL_END_TIME = "end_time"
        const val COL_END_TIME_TEXT = "end_time_text"
        const val COL_BASE_TIME = "base_time"
        const val COL_BASE_TIME_TEXT = "base_time_text"

        const val COL_TIMESTAMP = "timestamp"
        const val COL_TIMESTAMP_TEXT = "timestamp_text"

        const val COL_COMMUTING_TIME_EVENT_STATE = "commuting_event_category"
        const val COL_CONFIDENCE = "confidence"

        const val COL_IS_ENOUGH_SAMPLING = "is_enough_sampling"

        const val COL_CREATED_AT = "created_at"
    }

    /**
     * Unlike the two event monitors above, this table has no start, end or base times. Instead it
     * carries an expiry pair and a second confidence column, confidence_by_visit_pattern.
     */
    object CommutingEventMonitorTable {
        const val TABLE_NAME = "commuting_event_monitor"
        const val COL_ID = "_id"
        const val COL_TIMEZONE_ID = "timezone_id"

        const val COL_TIMESTAMP = "timestamp"
        const val COL_TIMESTAMP_TEXT = "timestamp_text"
        const val COL_EXPIRED_TIME = "expired_time"
        const val COL_EXPIRED_TIME_TEXT = "expired_time_text"

        /**
         * The column is commuting_category, not the commuting_event_category used by the
         * time-event table.
         */
        const val COL_COMMUTING_EVENT_STATE = "commuting_category"
        const val COL_CONFIDENCE = "confidence"
        const val COL_CONFIDENCE_BY_VISIT_PATTERN = "confidence_by_visit_pattern"

        const val COL_IS_ENOUGH_SAMPLING = "is_enough_sampling"

        const val COL_CREATED_AT = "created_at"
    }

    /**
     * The table name is current_place_log even though it sits among the monitor tables.
     * registered_type appears only in this table.
     */
    object CurrentPlaceLogTable {
        const val TABLE_NAME = "current_place_log"
        const val COL_ID = "_id"
        const val COL_TIMEZONE_ID = "timezone_id"

        const val COL_PLACE_ID = "place_id"
        const val COL_PLACE_CATEGORY = "place_category"
        const val COL_REGISTERED_TYPE = "registered_type"
        const val COL_CONFIDENCE = "confidence"

        const val COL_TIME = "time"
        const val COL_TIME_STRING = "time_string"

        const val COL_CREATED_AT = "created_at"
    }

    /**
     * This table has no reference_id or plain timestamp column. Its event moment is stored under
     * wakeup_timestamp, and it adds an expiry pair.
     */
    object WakeupEventMonitorTable {
        const val TABLE_NAME = "wakeup_event_monitor"
        const val COL_ID = "_id"
        const val COL_TIMEZONE_ID = "timezone_id"

        const val COL_START_TIME = "start_time"
        const val COL_START_TIME_TEXT = "start_time_text"
        const val COL_END_TIME = "end_time"
        const val COL_END_TIME_TEXT = "end_time_text"
        const val COL_BASE_TIME = "base_time"
        const val COL_BASE_TIME_TEXT = "base_time_text"

        const val COL_EXPIRED_TIME = "expired_time"
        const val COL_EXPIRED_TIME_TEXT = "expired_time_text"

        const val COL_WAKEUP_TIMESTAMP = "wakeup_timestamp"
        const val COL_WAKEUP_TIMESTAMP_TEXT = "wakeup_timestamp_text"

        const val COL_WAKEUP_EVENT_STATE = "wakeup_event_category"
        const val COL_CONFIDENCE = "confidence"

        const val COL_IS_ENOUGH_SAMPLING = "is_enough_sampling"

        const val COL_CREATED_AT = "created_at"
    }

    /**
     * This object and the near place monitor share the place, coordinate, radius, geofence and
     * confidence columns. Only this one also stores Bluetooth and Wi-Fi identifiers.
     */
    object AnalyzedPlaceMonitorTable {
        const val TABLE_NAME = "analyzed_place_monitor"
        const val COL_ID = "_id"
        const val COL_TIMEZONE_ID = "timezone_id"

        const val COL_PLACE_ID = "place_id"
        const val COL_PLACE_CATEGORY = "place_category"

        const val COL_LATITUDE = "latitude"
        const val COL_LONGITUDE = "longitude"
        const val COL_RADIUS = "radius"

        const val COL_BLUETOOTH_ADDRESS = "bt_address"
        const val COL_BLUETOOTH_NAME = "bt_name"

        const val COL_WIFI_BSSID = "wifi_bssid"
        const val COL_WIFI_NAME = "wifi_name"

        const val COL_GEOFENCE_STATE = "geofence_state"
        const val COL_GEOFENCE_TYPE = "geofence_type"
        const val COL_GEOFENCE_ID = "geofence_id"
        const val COL_GEOFENCE_REGISTERED_TIME = "geofence_registered_time"

        const val COL_CONFIDENCE = "confidence"

        const val COL_CREATED_AT = "created_at"
    }

    object NearPlaceMonitorTable {
        const val TABLE_NAME = "near_place_monitor"
        const val COL_ID = "_id"
        const val COL_TIMEZONE_ID = "timezone_id"

        const val COL_PLACE_ID = "place_id"
        const val COL_PLACE_CATEGORY = "place_category"

        const val COL_LATITUDE = "latitude"
        const val COL_LONGITUDE = "longitude"
        const val COL_RADIUS = "radius"

        const val COL_GEOFENCE_STATE = "geofence_state"
        const val COL_GEOFENCE_TYPE = "geofence_type"
        const val COL_GEOFENCE_ID = "geofence_id"
        const val COL_GEOFENCE_REGISTERED_TIME = "geofence_registered_time"

        const val COL_CONFIDENCE = "confidence"

        const val COL_CREATED_AT = "created_at"
    }

    /**
     * Four time pairs live here: base, event, expired and plain time, each with a *_text column.
     */
    object TpoContextEventTable {
        const val TABLE_NAME = "tpo_context_event"
        const val COL_ID = "_id"
        /**
         * COL_REFERENCE_ID names a column literally called id, distinct from the _id row key, so
         * the two must not be swapped in queries.
         */
        const val COL_REFERENCE_ID = "id"
        const val COL_TIMEZONE_ID = "timezone_id"
        const val COL_EXTRA_INFORMATION = "extra_information"
        const val COL_REFERENCE_URI = "reference_uri"

        const val COL_TPO_CONTEXT = "tpo_context"
        const val COL_CATEGORY = "category"
        const val COL_SUBCATEGORY = "subcategory"
        const val COL_CONFIDENCE = "confidence"
        const val COL_IS_ENOUGH_SAMPLING = "is_enough_sampling"
        /**
         * is_trigger_context exists only in this table.
         */
        const val COL_IS_TRIGGER_CONTEXT = "is_trigger_context"

        const val COL_BASE_TIME = "base_time"
        const val COL_BASE_TIME_TEXT = "base_time_text"
        const val COL_EVENT_TIME = "event_time"
        const val COL_EVENT_TIME_TEXT = "event_time_text"
        const val COL_EXPIRED_TIME = "expired_time"
        const val COL_EXPIRED_TIME_TEXT = "expired_time_text"
        const val COL_TIME = "time"
        const val COL_TIME_TEXT = "time_text"

        const val COL_CREATED_AT = "created_at"
    }

    /**
     * Unlike the analyzed and near place monitors, this table has no geofence_type column. Its
     * confidence is stored as max_confidence, next to week_types.
     */
    object ExercisePlaceMonitorTable {
        const val TABLE_NAME = "exercise_place_monitor"
        const val COL_ID = "_id"
        const val COL_TIMEZONE_ID = "timezone_id"

        const val COL_PLACE_ID = "place_id"
        const val COL_PLACE_CATEGORY = "place_category"
        const val COL_WEEK_TYPES = "week_types"
        const val COL_MAX_CONFIDENCE = "max_confidence"

        const val COL_LATITUDE = "latitude"
        const val COL_LONGITUDE = "longitude"
        const val COL_RADIUS = "radius"

        const val COL_GEOFENCE_STATE = "geofence_state"

        const val COL_GEOFENCE_ID = "geofence_id"
        const val COL_GEOFENCE_REGISTERED_TIME = "geofence_registered_time"

        const val COL_CREATED_AT = "created_at"
    }

    /**
     * This is the only table here without timezone_id or confidence. It holds home_country and
     * current_country, plus two type columns, check_type and country_type.
     */
    object CountryInfoTable {
        const val TABLE_NAME = "country_info"
        const val COL_ID = "_id"

        const val COL_TIME = "time"
        const val COL_TIME_STRING = "time_string"


        const val COL_HOME_COUNTRY = "home_country"
        const val COL_CURRENT_COUNTRY = "current_country"

        const val COL_CHECK_TYPE = "check_type"
        const val COL_COUNTRY_TYPE = "country_type"

        const val COL_CREATED_AT = "created_at"
    }
}

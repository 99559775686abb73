/*
 * Column-name constants for the two raw logging tables, location_log and app_usage. Each table's
 * names sit in a nested object, so callers write, for example, LocationTable.COL_LATITUDE.
 */
package com.samsung.android.watch.runestone.databaseManager

class LogginTableInfo {
    /**
     * Each of the three position fields latitude, longitude and altitude has its own column,
     * alongside accuracy, provider, speed and bearing.
     */
    object LocationTable {
        const val TABLE_NAME = "location_log"
        const val COL_ID = "_id"
        const val COL_TIMEZONE_ID = "timezone_id"

        const val COL_TIME = "time"
        /**
         * The time column comes with a separate time_string column.
         */
        const val COL_TIME_STRING = "time_string"

        const val COL_LATITUDE = "latitude"
        const val COL_LONGITUDE = "longitude"
        const val COL_ALTITUDE = "altitude"
        const val COL_ACCURACY = "accuracy"
        const val COL_PROVIDER = "provider"
        const val COL_SPEED = "speed"
        const val COL_BEARING = "bearing"

        const val COL_CREATED_AT = "created_at"
    }

    object AppUsageTable {
        const val TABLE_NAME = "app_usage"
        const val COL_ID = "_id"
        const val COL_TIMEZONE_ID = "timezone_id"

        const val COL_PACKAGE_NAME = "package_name"
        const val COL_CLASS_NAME = "class_name"

        /**
         * Start and end times each have a companion *_string column, and both tables share _id,
         * timezone_id and created_at.
         */
        const val COL_START_TIME = "start_time"
        const val COL_START_TIME_STRING = "start_time_string"

        const val COL_END_TIME = "end_time"
        const val COL_END_TIME_STRING = "end_time_string"

        const val COL_CREATED_AT = "created_at"
    }
}

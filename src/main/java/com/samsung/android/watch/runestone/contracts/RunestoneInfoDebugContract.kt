/*
 * Holds the authority, content URIs, column names and call keys that a client uses to read debug
 * data from one content provider. Each nested table object builds its CONTENT_URI by appending its
 * path to AUTHORITY_URI, so changing AUTHORITY or a path moves that URI too. API asks for the
 * current mode through ContentResolver.call instead of a cursor query.
 */
package com.samsung.android.watch.runestone.contracts

import android.content.Context
import android.net.Uri

class RunestoneInfoDebugContract {
    companion object {
        val AUTHORITY = "com.samsung.android.watch.runestone.debug.info"
        val AUTHORITY_URI = Uri.parse("content://$AUTHORITY")

        val PATH_CURRENT_PLACE_INFO = "current_place"
        val PATH_COUNTRY_INFO = "country_info"
        val PATH_SLEEP_TIME_STATS_INFO = "sleep_time_stats"
        val PATH_LOCATION_INFO = "location_log"
    }

    object CurrentPlaceInfo {
        val CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH_CURRENT_PLACE_INFO)

        val COLUMN_TIME = "time"
        val COLUMN_PLACE_CATEGORY = "place_category"
        val COLUMN_REGISTERED_TYPE = "registered_type"
        val COLUMN_PLACE_ID = "place_id"
        val COLUMN_TIMEZONE_ID = "timezone_id"
    }

    object CountryInfo {
        val CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH_COUNTRY_INFO)

        val COLUMN_TIME = "time"
        val COLUMN_CURRENT_COUNTRY = "current_country"
        val COLUMN_HOME_COUNTRY = "home_country"
        val COLUMN_COUNTRY_TYPE = "country_type"

        val COUNTRY_TYPE_HOME = "HOME"
        val COUNTRY_TYPE_FOREIGN = "FOREIGN"
        val COUNTRY_TYPE_UNKNOWN = "UNKNOWN"
    }

    object LocationInfo {
        val CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH_LOCATION_INFO)

        val COLUMN_TIME = "time"
        val COLUMN_LATITUDE = "latitude"
        val COLUMN_LONGITUDE = "longitude"
    }

    object SleepTimeStats {
        val CONTENT_URI = Uri.withAppendedPath(AUTHORITY_URI, PATH_SLEEP_TIME_STATS_INFO)

        /**
         * Unlike the other tables these are const, so their strings are inlined into callers at
         * compile time and a change needs the callers rebuilt.
         */
        const val COLUMN_ANALYZED_TIME = "analyzed_time"
        const val COLUMN_START_TIME = "start_time"
        const val COLUMN_END_TIME = "end_time"
        const val COLUMN_IGNORE_SLEEP = "ignore_sleep"
        const val COLUMN_TIMEZONE_ID = "timezone_id"
    }

    object Method {
        val GET_RUNESTONE_MODE: String = "getRunestoneMode"
    }

    object Key {
        val BUNDLE_CURRENT_RUNESTONE_MODE: String = "currentRunestoneMode"
    }

    object API {
        /**
         * Throws IllegalArgumentException when context is null; otherwise returns the provider's
         * mode, or 0 when the reply is null or lacks the key, so a mode of 0 and no answer look
         * the same.
         */
        fun runestoneModeStatus(context: Context?): Int {
            require(context != null) { "context is null" }
            val res = context.contentResolver.call(AUTHORITY_URI, Method.GET_RUNESTONE_MODE, null, null)
            return res?.getInt(Key.BUNDLE_CURRENT_RUNESTONE_MODE) ?: return 0
        }
    }
}

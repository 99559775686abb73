/*
 * Holds the contract for querying a content provider of commuting patterns: one content URI plus
 * column-name and week-type string constants. CommutingPatternInfo builds CONTENT_URI from the
 * companion's AUTHORITY_URI and path. Reading that URI therefore initializes the companion first.
 */
package com.samsung.android.watch.runestone.contracts.persona

import android.net.Uri

class CommutingPatternContract {

    object CommutingPatternInfo {
        val CONTENT_URI: Uri = Uri.withAppendedPath(
            AUTHORITY_URI, PATH_COMMUTING_PATTERN_INFO
        )

        /**
         * These names are const, so they are inlined into calling code at compile time, unlike the
         * companion's var properties.
         */
        const val COLUMN_WEEK_TYPE = "week_type"
        const val COLUMN_WORK_IN_TIME = "work_in_time"
        const val COLUMN_WORK_OUT_TIME = "work_out_time"
        const val COLUMN_HOME_IN_TIME = "home_in_time"
        const val COLUMN_HOME_OUT_TIME = "home_out_time"
        const val COLUMN_IS_CONFIDENT = "is_confident"
        const val COLUMN_IS_ENOUGH_SAMPLING = "is_enough_sampling"
        const val COLUMN_ANALYZED_TIME = "analyzed_time"
        const val COLUMN_CONFIDENCE = "confidence"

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
        var AUTHORITY: String = "com.samsung.android.watch.runestone.persona.commutingpattern"
            private set
        var PATH_COMMUTING_PATTERN_INFO: String = "commuting_pattern_info"
            private set
        val AUTHORITY_URI: Uri

        /**
         * AUTHORITY_URI has no initializer, so it is built here from AUTHORITY. The other two
         * assignments repeat the values set above.
         */
        init {
            AUTHORITY = "com.samsung.android.watch.runestone.persona.commutingpattern"
            AUTHORITY_URI = Uri.parse("content://" + AUTHORITY)
            PATH_COMMUTING_PATTERN_INFO = "commuting_pattern_info"
        }
    }
}

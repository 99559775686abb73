/*
 * Holds the content URI and column names for sleep pattern info, where the URI is the authority
 * URI with the sleep_pattern_info path appended.
 */
package com.samsung.android.watch.runestone.contracts.persona

import android.net.Uri

class SleepPatternContract {
    companion object {
        val AUTHORITY = "com.samsung.android.watch.runestone.persona.sleeppattern"
        val PATH_SLEEP_PATTERN_INFO = "sleep_pattern_info"
        val AUTHORITY_URI: Uri = Uri.parse("content://" + AUTHORITY)
    }

    object SleepPatternInfo {
        /**
         * AUTHORITY_URI comes from the companion object and is set when that object is first
         * accessed.
         */
        val CONTENT_URI: Uri = Uri.withAppendedPath(AUTHORITY_URI, PATH_SLEEP_PATTERN_INFO)
        val COLUMN_WEEK_TYPE = "week_type"
        val COLUMN_WAKEUP_TIME = "wakeup_time"
        val COLUMN_BEDTIME = "bedtime"
        val COLUMN_CONFIDENCE = "confidence"
    }
}

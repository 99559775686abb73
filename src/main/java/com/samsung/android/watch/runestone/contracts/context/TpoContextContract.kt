package com.samsung.android.watch.runestone.contracts.context

import android.net.Uri

class TpoContextContract {

    object TpoContextSnapshot {
        var COLUMN_CATEGORY = "category"
            private set
        var COLUMN_SUBCATEGORY = "subcategory"
            private set

        var COLUMN_TIME = "time"
            private set
        var COLUMN_TIMEZONE_ID = "timezone_id"
            private set

        var COLUMN_TPO_CONTEXT = "tpo_context"
            private set

        val CONTENT_SNAPSHOT_URI: Uri = Uri.withAppendedPath(AUTHORITY_URI, PATH_TPO_CONTEXT_SNAPSHOT)
        /**
         * Uses the same base URI with subcategory_in_snapshot in place of snapshot.
         */
        val CONTENT_SNAPSHOT_SUBCATEGORY_URI: Uri = Uri.withAppendedPath(AUTHORITY_URI, PATH_TPO_CONTEXT_SNAPSHOT_BY_SUBCATEGORY)

    }

    companion object {

        var AUTHORITY = "com.samsung.android.watch.runestone.context.tpocontext"
            private set
        var PATH_TPO_CONTEXT_EVENT = "tpo_context_event"
            private set
        var PATH_TPO_CONTEXT_SNAPSHOT = PATH_TPO_CONTEXT_EVENT + "/snapshot"
            private set
        var PATH_TPO_CONTEXT_SNAPSHOT_BY_SUBCATEGORY = PATH_TPO_CONTEXT_EVENT + "/subcategory_in_snapshot"
            private set
        val AUTHORITY_URI: Uri

        /**
         * Runs after the property initializers above, in textual order. It assigns AUTHORITY_URI,
         * which has no initializer. The two snapshot paths are concatenated from
         * PATH_TPO_CONTEXT_EVENT, so that path is set before them.
         */
        init {
            AUTHORITY = "com.samsung.android.watch.runestone.context.tpocontext"
            AUTHORITY_URI = Uri.parse("content://" + AUTHORITY)
            PATH_TPO_CONTEXT_EVENT = "tpo_context_event"
            PATH_TPO_CONTEXT_SNAPSHOT = PATH_TPO_CONTEXT_EVENT + "/snapshot"
            PATH_TPO_CONTEXT_SNAPSHOT_BY_SUBCATEGORY = PATH_TPO_CONTEXT_EVENT + "/subcategory_in_snapshot"
        }
        /**
         * These subcategory strings are declared after the init block, so they are initialized
         * after the URI is built.
         */
        var TPO_SUBCATEGORY_SLEEP = "SLEEP_TIME"
            private set
        var TPO_SUBCATEGORY_COMMUTING = "COMMUTING_TIME"
            private set
        var TPO_SUBCATEGORY_CURRENT_PLACE = "CURRENT_PLACE"
            private set
        var TPO_SUBCATEGORY_DAILY_LIVING = "DAILY_LIVING"
            private set
        var TPO_SUBCATEGORY_FOREIGN_COUNTRY = "COUNTRY_INFO"
            private set
        var TPO_SUBCATEGORY_EXERCISE_PLACE = "EXERCISE_PLACE"
            private set
        var TPO_SUBCATEGORY_DRIVING = "DRIVING"
            private set
        var TPO_SUBCATEGORY_COMMUTING_STATE = "COMMUTING"
            private set
        var TPO_SUBCATEGORY_WAKEUP = "WAKEUP"
            private set
        var TPO_SUBCATEGORY_TRIP = "TRIP"
            private set
        var TPO_SUBCATEGORY_REFRESHING = "REFRESHING"
            private set
        var TPO_SUBCATEGORY_MUSIC_LISTENING = "MUSIC_LISTENING"
            private set
        var TPO_SUBCATEGORY_WORKING = "WORKING"
            private set
        var TPO_SUBCATEGORY_STUDYING = "STUDYING"
            private set
        var TPO_SUBCATEGORY_EXERCISING = "EXERCISING"
            private set
    }
}

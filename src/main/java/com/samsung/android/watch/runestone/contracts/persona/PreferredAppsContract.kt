/*
 * Defines the content URIs and column names for querying preferred apps from a content provider.
 * Each of the three URIs is built by appending its own path segment to a single authority URI, and
 * all three share the two column names.
 */
package com.samsung.android.watch.runestone.contracts.persona

import android.net.Uri

class PreferredAppsContract {
    companion object {
        val AUTHORITY = "com.samsung.android.watch.runestone.persona.preferredapps"
        val PATH_APPS = "apps"
        val PATH_APPS_TIME_RANGE = "apps_time_range"
        val PATH_APPS_TPO_CONTEXT = "apps_tpo_context"
        val AUTHORITY_URI: Uri = Uri.parse("content://" + AUTHORITY)
    }

    object Apps {
        val CONTENT_URI: Uri = Uri.withAppendedPath(AUTHORITY_URI, PATH_APPS)
        val TIME_RANGE_CONTENT_URI: Uri = Uri.withAppendedPath(AUTHORITY_URI, PATH_APPS_TIME_RANGE)
        val TPO_CONTEXT_CONTENT_URI: Uri = Uri.withAppendedPath(AUTHORITY_URI, PATH_APPS_TPO_CONTEXT)
        val COLUMN_PACKAGE_NAME = "package_name"
        val COLUMN_CONFIDENCE = "confidence"
    }
}

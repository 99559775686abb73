/*
 * Serves read-only debug views of the inference database and the current runestone mode through
 * the onQuery and onCall overrides of AuthContentProvider. onQuery maps the request URI to one of
 * four integer codes with a UriMatcher that Holder builds when the instance is constructed. It
 * then runs the fixed-column query for that code against the readable inference database and hands
 * the cursor straight back. onCall answers only GET_RUNESTONE_MODE, reading the mode from
 * preferences into a Bundle. Unmatched URIs and unsupported methods both yield null.
 */
package com.samsung.android.watch.runestone.context.providers

import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri
import android.os.Bundle

import com.samsung.android.watch.runestone.contracts.RunestoneInfoDebugContract
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager

class RunestoneInfoDebugProvider : AuthContentProvider() {
    val LOG_TAG = "RUNESTONE-DEBUG-INFO-PROVIDER"
    /**
     * Only GET_RUNESTONE_MODE produces a Bundle, and arg and extras are ignored. Any other method
     * name is logged and answered with null, so callers must handle a null result.
     */
    override fun onCall(method: String, arg: String?, extras: Bundle?): Bundle? {
        IaLog.d(LOG_TAG, "call method = $method")
        return when (method) {
            RunestoneInfoDebugContract.Method.GET_RUNESTONE_MODE -> {
                val runestoneMode = Bundle()
                // The mode is read from preferences on every call and stored as an Int under
                // BUNDLE_CURRENT_RUNESTONE_MODE; context!! throws if the provider has no context
                // attached.
                val mode = PreferenceKeyManager.getRunestoneModeFromPreference(context!!)
                runestoneMode.putInt(RunestoneInfoDebugContract.Key.BUNDLE_CURRENT_RUNESTONE_MODE, mode)
                runestoneMode
            }
            else -> {
                IaLog.w(LOG_TAG, "current method = $method not support")
                null
            }
        }
    }

    override fun onQuery(uri: Uri,
            projection: Array<out String>?,
            selection: String?,
            selectionArgs: Array<out String>?,
            sortOrder: String?): Cursor? {
        // Stays null unless one of the four matched branches assigns it, and that null is what an
        // unrecognised URI returns.
        var cursor: Cursor? = null
        IaLog.d(LOG_TAG, "received url = $uri")

        // match returns NO_MATCH for an unknown authority or path, and the ?. call gives null if
        // uriMatcher were null; both fall to else. Example: a URI on
        // RunestoneInfoDebugContract.AUTHORITY with PATH_COUNTRY_INFO matches 2, COUNTRY_INFO, and
        // runs getCountryEventInfo.
        when (uriMatcher?.match(uri)) {
            CURRENT_PLACE_INFO -> {
                IaLog.w(LOG_TAG, "begin get current place info from db")
                cursor = getCurrentPlaceEventInfo()
            }
            COUNTRY_INFO -> {
                IaLog.w(LOG_TAG, "begin get country info from db")
                cursor = getCountryEventInfo()
            }
            SLEEP_TIME_STATS -> {
                IaLog.w(LOG_TAG, "begin get sleep time stats info from db")
                cursor = getSleepTimeStats()
            }
            LOCATION_INFO -> {
                IaLog.w(LOG_TAG, "begin get location info from db")
                cursor = getLocation()
            }
            else -> {
                IaLog.w(LOG_TAG, "ignore current query type = $uri")
            }
        }

        return cursor
    }

    /**
     * Each getter opens the singleton inference helper's readable database and returns the query
     * cursor unchanged, so the caller owns the cursor and must close it. The column array fixes
     * exactly which columns the debug client sees, in that order.
     */
    fun getCurrentPlaceEventInfo(): Cursor? {
        val columns = arrayOf("place_category",
                "registered_type", "place_id",
                "time", "timezone_id",
                "confidence")

        val helper = InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper
        // The !! turns a null database into an exception rather than a null cursor.
        val db: SQLiteDatabase = helper.readableDatabase!!

        return DBInterface.queryByArgs(db, "current_place_log", columns, "", arrayOf(), "", "", "",
                "")
    }

    fun getCountryEventInfo(): Cursor? {
        val columns = arrayOf("country_type", "current_country",
                "home_country", "time")

        val helper = InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper
        val db: SQLiteDatabase = helper.readableDatabase!!

        return DBInterface.queryByArgs(db, "country_info", columns, "", arrayOf(), "", "", "", "")
    }

    fun getSleepTimeStats(): Cursor? {
        val columns = arrayOf("start_time", "end_time",
                "analyzed_time", "timezone_id",
                "ignore_sleep")
        val helper = InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper
        val db: SQLiteDatabase = helper.readableDatabase!!

        // Compared with getCurrentPlaceEventInfo's call, the only extra argument is "analyzed_time
        // desc", a descending SQL ordering on analyzed_time.
        return DBInterface.queryByArgs(db, "sleep_time_stats", columns, "", arrayOf(), "", "",
                "analyzed_time desc", "")
    }

    fun getLocation(): Cursor? {
        val columns = arrayOf("time", "latitude",
                "longitude")
        val helper = InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper
        val db: SQLiteDatabase = helper.readableDatabase!!

        // Same shape as getSleepTimeStats, but the ordering string is "time desc" on location_log.
        return DBInterface.queryByArgs(db, "location_log", columns, "", arrayOf(), "", "",
                "time desc", "")
    }

    /**
     * Each call builds a new matcher, and the instance keeps the one created at construction in
     * uriMatcher. Every path under the shared AUTHORITY maps to the companion code that onQuery
     * checks. Adding a query therefore needs both an addURI line here and a matching when branch
     * in onQuery.
     */
    object Holder {
        fun getUriMatcher(): UriMatcher {
            val matcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)
            matcher.addURI(RunestoneInfoDebugContract.AUTHORITY,
                    RunestoneInfoDebugContract.PATH_CURRENT_PLACE_INFO, CURRENT_PLACE_INFO)
            matcher.addURI(RunestoneInfoDebugContract.AUTHORITY,
                    RunestoneInfoDebugContract.PATH_COUNTRY_INFO, COUNTRY_INFO)
            matcher.addURI(RunestoneInfoDebugContract.AUTHORITY,
                    RunestoneInfoDebugContract.PATH_SLEEP_TIME_STATS_INFO, SLEEP_TIME_STATS)
            matcher.addURI(RunestoneInfoDebugContract.AUTHORITY,
                    RunestoneInfoDebugContract.PATH_LOCATION_INFO, LOCATION_INFO)
            return matcher
        }
    }

    val uriMatcher: UriMatcher? = Holder.getUriMatcher()

    companion object {
        // Codes must stay distinct from each other and from UriMatcher.NO_MATCH (-1); otherwise
        // two paths, or an unmatched URI, would select the same branch.
        val CURRENT_PLACE_INFO: Int = 1
        val COUNTRY_INFO: Int = 2
        val SLEEP_TIME_STATS: Int = 3
        val LOCATION_INFO: Int = 4
    }
}

/*
 * Serves stored exercise-place patterns as a cursor, and AuthContentProvider checks the calling
 * package before onQuery runs. Only the URI registered under EXERCISE_PLACE_PATTERN_INFO returns
 * data, read from the exercise_place_pattern_info table with a fixed column list. Every other URI
 * returns null.
 */
package com.samsung.android.watch.runestone.context.providers

import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import com.samsung.android.watch.runestone.contracts.persona.ExercisePatternContract
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog

class ExercisePatternProvider : AuthContentProvider() {

    /**
     * Constants
     */
    companion object {
        val EXERCISE_PLACE_PATTERN_INFO = 1
    }

    /**
     * Members
     */
    val LOG_TAG = "RUNESTONE-EXERCISE-PATTERN-PROVIDER"
    /**
     * Each instance builds this matcher through Holder with a single path, so match returns either
     * EXERCISE_PLACE_PATTERN_INFO or NO_MATCH.
     */
    val uriMatcher : UriMatcher? = Holder.getUriMatcher()

    object Holder {

        fun getUriMatcher(): UriMatcher {
            val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
            uriMatcher.addURI(ExercisePatternContract.AUTHORITY, ExercisePatternContract.PATH_EXERCISE_PLACE_PATTERN_INFO, EXERCISE_PLACE_PATTERN_INFO)
            return uriMatcher
        }
    }

    override fun onQuery(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        var cursor : Cursor? = null

        val receivedUrl = uri.toString()
        IaLog.d(LOG_TAG,"received url = " + receivedUrl)
        // A null cursor tells the caller that the URI was not recognised; the request's
        // projection, selection and sort order are ignored.
        if (uriMatcher?.match(uri) != EXERCISE_PLACE_PATTERN_INFO) {
            IaLog.w(LOG_TAG, "ignore current query type = " + receivedUrl)
        } else {
            IaLog.w(LOG_TAG,"begin get exercise place pattern info from db")
            cursor = getExercisePlacePatternInfo()
        }
        return cursor
    }

    fun getExercisePlacePatternInfo(): Cursor? {
        val columns = arrayOf("week_type", "place_id", "latitude", "longitude", "visit_count", "start_time", "end_time", "start_time_confidence", "end_time_confidence", "confidence", "is_confident", "is_enough_sampling", "exercise_types", "analyzed_time")
        // The !! throws rather than returning null when no readable database is available.
        val db = InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper.readableDatabase!!
        return DBInterface.queryByArgs(db, "exercise_place_pattern_info", columns, "", arrayOf(), "", "", "", "")
    }

}

/*
 * Answers content queries for preferred apps, each as a cursor of package_name and confidence
 * rows, and only for callers whose package name can be resolved. onQuery matches the URI against
 * three patterns: the bare apps path, the time-range path with a numeric segment, and the context
 * path with any one segment. The apps and context routes filter the "preferred_apps" table through
 * queryByCondition. The time route is computed in memory instead: it loads the apps for a time
 * base, weights each confidence by a per-app time confidence, sorts highest first and copies the
 * result into a MatrixCursor.
 */
package com.samsung.android.watch.runestone.context.providers

import android.content.ContentUris
import android.content.UriMatcher
import android.database.Cursor
import android.database.MatrixCursor
import android.net.Uri

import com.samsung.android.watch.runestone.contracts.persona.PreferredAppsContract
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.databaseManager.analytics.AppConfidence
import com.samsung.android.watch.runestone.databaseManager.analytics.PreferenceAppAnalyticDataBase
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.ArrayList
import java.util.LinkedHashMap

class PreferenceAppProvider : AuthContentProvider() {

    val LOG_TAG = "RUNESTONE-PREFERENCE-APP-PROVIDER"

    object Holder {
        // Builds a new matcher on every access
        val uriMatcher: UriMatcher
            get() = run {
                val matcher = UriMatcher(UriMatcher.NO_MATCH)

                matcher.addURI(
                    PreferredAppsContract.AUTHORITY,
                    PreferredAppsContract.PATH_APPS,
                    APPS
                )

                // The # wildcard matches only digits, so ContentUris.parseId in onQuery can read
                // the segment as a Long; for example a segment of 0 asks for the current time.
                matcher.addURI(
                    PreferredAppsContract.AUTHORITY,
                    PreferredAppsContract.PATH_APPS_TIME_RANGE + "/" + "#",
                    APPS_TIME_RANGE
                )

                // The * wildcard matches any single segment, which onQuery passes on unchanged as
                // the tpo_context value.
                matcher.addURI(
                    PreferredAppsContract.AUTHORITY,
                    PreferredAppsContract.PATH_APPS_TPO_CONTEXT + "/" + "*",
                    APPS_TPO_CONTEXT
                )

                matcher
            }
    }

    val uriMatcher: UriMatcher = Holder.uriMatcher

    companion object {

        val APPS = 1

        val APPS_TIME_RANGE = 2

        val APPS_TPO_CONTEXT = 3
    }

    override fun onQuery(
        uri: Uri,
        projection: Array<out String>?,
        selection: String?,
        selectionArgs: Array<out String>?,
        sortOrder: String?
    ): Cursor? {

        var retCursor: Cursor? = null

        val callingPackage: String? = getCallingPackage()
        // Rejects the query before any URI matching when the caller's package name is unknown.
        if (callingPackage == null) {
            IaLog.w(LOG_TAG, "[PreferenceAppProvider:query] invalid calling app name")
            return null
        }

        IaLog.d(LOG_TAG, "calling app package name = $callingPackage")

        val urlString: String = uri.toString()
        IaLog.d(
            LOG_TAG,
            "[PreferenceAppProvider:query] receive url = $urlString"
        )
        IaLog.d(
            LOG_TAG,
            "[PreferenceAppProvider:query] url path = " + uri.lastPathSegment
        )

        // match returns -1 for a URI outside the three patterns, which falls to the else branch
        // and leaves retCursor null.
        val typeFlag: Int = uriMatcher!!.match(uri)
        when (typeFlag) {
            APPS -> {
                retCursor = getAllApps()
            }
            APPS_TIME_RANGE -> {
                val queryTime = ContentUris.parseId(uri)
                IaLog.d(LOG_TAG, "query time = $queryTime")
                retCursor = queryPreferedAppByTime(queryTime)
            }
            APPS_TPO_CONTEXT -> {
                val tpo = uri.lastPathSegment
                // Returns null for a null or empty segment; after this check tpo is smart-cast to
                // a non-null String.
                if (tpo.isNullOrEmpty()) {
                    return null
                }
                retCursor = queryPreferedAppByContext(tpo)
            }
            else -> IaLog.d(
                LOG_TAG,
                "[PreferenceAppProvider:query] invalid param"
            )
        }
        return retCursor
    }

    fun queryPreferedAppByTime(timeValue: Long): MatrixCursor? {
        val appList = ArrayList<AppConfidence>()

        // A time of 0 means now, so a URI ending in /0 uses the current clock time while any other
        // value is used as given.
        val queryTimeValue = if (timeValue == 0L) {
            TimeUtils.getCurrentTimeInMillisecond()
        } else {
            timeValue
        }

        val timeBase = LocalTime.fromDateTime(queryTimeValue)

        val timeConfidenceMap = LinkedHashMap<String, Double>()
        // Fills the map with one time confidence per package name, keeping the order in which
        // entries were added.
        PreferenceAppAnalyticDataBase.getInstance(context!!)
            .getTimeConfidenceByApps(timeConfidenceMap)
        IaLog.d(LOG_TAG, "App list size = ${timeConfidenceMap.size}")

        getAppsByBaseTime(timeBase.timeInMillis, timeConfidenceMap, appList)

        //Sort
        appList.sortWith { confidence1: AppConfidence, confidence2: AppConfidence ->
            if (confidence1.mConfidence > confidence2.mConfidence) -1
            else if (confidence1.mConfidence < confidence2.mConfidence) 1
            else 0
        }

        // appList is sorted highest confidence first by the comparator above; since sortWith is
        // stable, equal confidences keep their loaded order.
        return convertConfidenceDataToCursor(appList)
    }

    fun getAllApps(): Cursor? {
        IaLog.d(LOG_TAG, "getAllApps")
        // Selects the general list: rows with no tpo_context, no start or end time, and week_type
        // 'ALL'.
        return queryByCondition("tpo_context IS NULL AND start_time IS NULL AND end_time IS NULL AND week_type IS 'ALL'", arrayOf())
    }

    /**
     * Loads the apps for currentHourTime into confidenceList, then rewrites each entry's
     * confidence in place as its stored value times the app's time confidence, using 1.0 when the
     * map has no entry. Example: stored 0.8 with time confidence 0.5 becomes 0.4, while 0.8 for an
     * app absent from the map stays 0.8.
     */
    fun getAppsByBaseTime(
        currentHourTime: Long, timeConfidenceMap: Map<String, Double>,
        confidenceList: ArrayList<AppConfidence>
    ) {
        PreferenceAppAnalyticDataBase.getInstance(context!!)
            .getAppsByTime(currentHourTime, confidenceList)
        var packageName: String
        var confidenceValue: Double
        var confidence: Double
        for (appConfidence in confidenceList) {
            packageName = appConfidence.mPackageName
            confidence = appConfidence.mConfidence
            confidenceValue = confidence * (timeConfidenceMap[packageName] ?: 1.0)
            appConfidence.mConfidence = confidenceValue
        }
    }

    fun queryPreferedAppByContext(tpo: String): Cursor? {
        IaLog.d(LOG_TAG, "queryPreferedAppByContext context = $tpo")
        // tpo is bound as a ? argument, so its text is never spliced into the SQL.
        return queryByCondition("tpo_context = ? AND start_time IS NULL AND end_time IS NULL AND week_type IS 'ALL'", arrayOf(tpo))
    }

    /**
     * Shared by the apps and context routes; reads only package_name and confidence from
     * preferred_apps, the same columns convertConfidenceDataToCursor produces.
     */
    fun queryByCondition(selection: String, selectionArgs: Array<String>): Cursor? {
        val columns = arrayOf(
            "package_name",
            "confidence"
        )
        return DBInterface.queryByArgs(
            InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper.readableDatabase!!,
            "preferred_apps",
            columns,
            selection,
            selectionArgs,
            "",
            "",
            "",
            ""
        )
    }

    fun convertConfidenceDataToCursor(dataList: ArrayList<AppConfidence>): MatrixCursor? {
        // An empty list gives null instead of an empty cursor, so the time route returns null to
        // the client when no app was loaded.
        return if (dataList.isEmpty()) {
            null
        } else {
            val cursor = MatrixCursor(
                arrayOf(
                    "package_name",
                    "confidence"
                )
            )
            for (appConfidence in dataList) {
                cursor.addRow(
                    arrayOf<Any?>(
                        appConfidence.mPackageName,
                        appConfidence.mConfidence
                    )
                )
            }
            cursor
        }
    }
}

/*
 * Exposes the stored sleep pattern for each week type as a read-only cursor through
 * AuthContentProvider's onQuery hook, and prints the same data in dump. A URI that Holder's
 * matcher maps to SLEEP_PATTERN_INFO leads to a fixed four-column query on sleep_pattern_info; any
 * other URI yields null. dump reads through SleepTimeDataBase into a map instead of using the
 * cursor path.
 */
package com.samsung.android.watch.runestone.context.providers

import android.content.UriMatcher
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase
import android.net.Uri

import com.samsung.android.watch.runestone.contracts.persona.SleepPatternContract
import com.samsung.android.watch.runestone.dataModel.SleepPatternInfo
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.databaseManager.analytics.SleepTimeDataBase
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog

import java.io.FileDescriptor
import java.io.PrintWriter

class SleepPatternProvider : AuthContentProvider() {
    val LOG_TAG = "RUNESTONE-SLEEP-PATTERN-PROVIDER"
    /**
     * Built once per instance at construction. Holder reads SLEEP_PATTERN_INFO from the companion,
     * which is initialised on first access.
     */
    val uriMatcher: UriMatcher? = Holder.getUriMatcher()

    override fun onQuery(uri: Uri, projection: Array<out String>?, selection: String?,
                         selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        var cursor: Cursor? = null
        IaLog.d(LOG_TAG, "[SleepPatternProvider:query] receive url = $uri")

        // A NO_MATCH result (-1) or a null matcher falls to else, which logs and leaves cursor
        // null.
        when (uriMatcher?.match(uri)) {
            SLEEP_PATTERN_INFO -> {
                IaLog.d(LOG_TAG, "[SleepPatternProvider] query data")
                cursor = getSleepPatternInfo()
            }
            else -> IaLog.d(LOG_TAG, "[SleepPatternProvider] ignore current query type = $uri")
        }
        return cursor
    }

    /**
     * Returns the query cursor unchanged, so the caller must close it. Columns come back in the
     * order week_type, wakeup_time, bedtime, confidence.
     */
    fun getSleepPatternInfo(): Cursor? {
        val columns = arrayOf("week_type", "wakeup_time",
                              "bedtime", "confidence")

        val helper = InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper
        val db: SQLiteDatabase = helper.readableDatabase!!

        return DBInterface.queryByArgs(db, "sleep_pattern_info", columns, "", arrayOf(), "", "", "",
                           "")
    }


    object Holder {
        fun getUriMatcher(): UriMatcher {
            val matcher: UriMatcher = UriMatcher(UriMatcher.NO_MATCH)
            matcher.addURI(SleepPatternContract.AUTHORITY,
                           SleepPatternContract.PATH_SLEEP_PATTERN_INFO, SLEEP_PATTERN_INFO)
            return matcher
        }
    }

    override fun dump(fd: FileDescriptor?, writer: PrintWriter, args: Array<out String>?) {
        // mutableMapOf keeps insertion order, so lines print in the order readSleepPatternInfoMap
        // adds entries. Each line reads "TYPE | bedtime ~ wakeupTime | confidence", and data?.let
        // handles the nullable result of the map lookup.
        val sleepInfoMap = mutableMapOf<WeekType, SleepPatternInfo>()
        SleepTimeDataBase.getInstance(this.context!!)
                .readSleepPatternInfoMap(sleepInfoMap)
        writer.println("[Sleep pattern]")
        for (type in sleepInfoMap.keys) {
            val data = sleepInfoMap[type]
            data?.let {
                writer.println(
                        "${type.name} | ${it.bedtime} ~ ${it.wakeupTime} | ${it.confidence}")
            }
        }
    }

    companion object {
        /**
         * Must stay equal to the code registered in Holder and checked in onQuery. With a single
         * path, any value other than -1 would work.
         */
        val SLEEP_PATTERN_INFO = 1
    }
}

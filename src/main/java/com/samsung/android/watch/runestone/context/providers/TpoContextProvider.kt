/*
 * Serves read-only queries over the tpo_context_event table through a content provider, and dumps
 * recent events for diagnostics. onQuery matches the URI against uriMatcher and sends it to one of
 * two query builders. Both builders pass a selection and its arguments to
 * getTpoContextByCondition, which runs the query on the readable inference database with a fixed
 * projection. The returned cursor only ever holds rows stamped with the newest time in the table
 * whose expired_time lies outside the range from 0 to now.
 */
package com.samsung.android.watch.runestone.context.providers

import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import com.samsung.android.watch.runestone.contracts.context.TpoContextContract
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.databaseManager.monitor.TpoContextDataBase
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils
import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.ArrayList

class TpoContextProvider : AuthContentProvider() {

    val LOG_TAG = "RUNESTONE-TPO-CONTEXT-PROVIDER"

    /**
     * Captured once when the provider is constructed; the Holder getter builds a fresh UriMatcher
     * on every access, so this field keeps a single instance for all queries.
     */
    val uriMatcher: UriMatcher? = Holder.uriMatcher

    object Holder {
        val uriMatcher: UriMatcher
            get() = UriMatcher(UriMatcher.NO_MATCH).apply {
                addURI(TpoContextContract.AUTHORITY, TpoContextContract.PATH_TPO_CONTEXT_SNAPSHOT, TPO_CONTEXT_SNAPSHOT)
                // query the last pattern by sub category
                addURI(TpoContextContract.AUTHORITY,
                        TpoContextContract.PATH_TPO_CONTEXT_SNAPSHOT_BY_SUBCATEGORY + "/*",
                        TPO_CONTEXT_SUBCATEGORY_SNAPSHOT)
            }
    }

    override fun onQuery(
            uri: Uri,
            projection: Array<out String>?,
            selection: String?,
            selectionArgs: Array<out String>?,
            sortOrder: String?): Cursor? {

        var cursor: Cursor? = null

        val urlString = uri.toString()
        IaLog.d(LOG_TAG,
                "[TpoContextProvider:query] receive url = $urlString")

        // If uriMatcher were null the match result is null and falls into the else branch, so an
        // unmatched URI returns a null cursor.
        when (uriMatcher?.match(uri)) {
            TPO_CONTEXT_SNAPSHOT -> {
                cursor = getTpoContextSnapShot()
            }
            TPO_CONTEXT_SUBCATEGORY_SNAPSHOT -> {
                val path = uri.lastPathSegment
                if (path.isNullOrEmpty()) {
                    IaLog.w(LOG_TAG,
                            "[TpoContextProvider:query] invalid path info from app side")
                    return null
                }

                cursor = getTpoContextBySubcategory(path)
            }
            else -> {
                IaLog.d(LOG_TAG, "[TpoContextProvider] ignore current query type = $urlString")
            }
        }

        return cursor
    }

    fun getTpoContextBySubcategory(subCategory: String): Cursor? {
        val currentTime = TimeUtils.getCurrentTimeInMillisecond()
        // The subquery takes the newest time across the whole table, not per subcategory, so rows
        // come back only if this subcategory has an entry at that time. The arguments bind in
        // order: subcategory, "0", now.
        val selection = "subcategory" + "=" + "?" + " and " +
                "time" + "=" + "(" +
                "select time from tpo_context_event order by time DESC LIMIT 1" +
                ")" + " and " + "(" + "expired_time" + " " + "<" + "?" + " or " +
                "expired_time" + ">" + "?" + ")"

        val selectionArgs: Array<String> = arrayOf(
                subCategory,
                "0",
                currentTime.toString())
        return getTpoContextByCondition(selection, selectionArgs)
    }

    fun getTpoContextSnapShot(): Cursor? {
        val currentTime = TimeUtils.getCurrentTimeInMillisecond()
        // Example with now = 1000: rows at the newest time with expired_time 1500 or -1 are kept,
        // while 1000, 500 and 0 are dropped because they are neither below 0 nor above now.
        val selection = "time" + "=" + "(" +
                "select time from tpo_context_event order by time DESC LIMIT 1" +
                ")" + " and " + "(" + "expired_time" + " " + "<" + "?" + " or " +
                "expired_time" + ">" + "?" + ")"
        val selectionArgs: Array<String> = arrayOf(
                "0",
                currentTime.toString())
        return getTpoContextByCondition(selection, selectionArgs)
    }

    fun getTpoContextByCondition(
        selection: String,
        selectionArgs: Array<String>
    ): Cursor? {
        // Callers of the provider receive exactly these columns, whatever projection they passed
        // to onQuery.
        val projection: Array<String> = arrayOf(
            "category",
            "subcategory",
            "tpo_context",
            "timezone_id",
            "time",
            "event_time")

        val databaseManager =
                InfrerenceEngineDbManager.getInstance(context)
        val dbHelper = databaseManager.inferenceDbHelper
        // The !! throws NullPointerException if the helper yields no database, instead of
        // returning a null cursor.
        val db = dbHelper.readableDatabase!!
        val table = "tpo_context_event"

        val cursor = DBInterface.queryByArgs(db,
            table,
            projection,
            selection,
            selectionArgs,
            "",
            "", "", "")

        return cursor
    }

    override fun dump(fd: FileDescriptor?, writer: PrintWriter, args: Array<out String>?) {
        val tpoContextEventList = ArrayList<TpoContextEvent>()
        // context!! throws if the provider is not yet attached; the list is filled in place with
        // 100 passed as the count.
        TpoContextDataBase.getInstance(context!!).readTpoContextEventListByNum(tpoContextEventList, 100)
        writer.println("[TPO Context]")
        for (pattern in tpoContextEventList) {
            // One line per event: context name, its time and its event time, each formatted as
            // local date-time.
            val text = String.format("%s | %s | %s",
                    pattern.tpoContext.name,
                    TimeUtils.getLocalDateTimeStr(pattern.mTime),
                    TimeUtils.getLocalDateTimeStr(pattern.mEventTime))
            writer.println(text)
        }
    }

    companion object {
        /**
         * These are the codes uriMatcher.match returns; the private setters stop other classes
         * from changing them after the matcher is built.
         */
        var TPO_CONTEXT_SNAPSHOT: Int = 1
            private set
        var TPO_CONTEXT_SUBCATEGORY_SNAPSHOT: Int = 2
            private set
    }
}

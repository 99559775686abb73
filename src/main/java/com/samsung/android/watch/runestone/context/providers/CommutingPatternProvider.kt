/*
 * Serves the stored commuting pattern as a cursor. AuthContentProvider checks the calling package
 * and only then calls onQuery. onQuery matches the URI against a single registered path and reads
 * a fixed set of columns from the commuting_pattern_info table; any other URI yields null. dump
 * prints the pattern map read through CommutingTimeDataBase, one line per week type.
 */
package com.samsung.android.watch.runestone.context.providers

import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri
import com.samsung.android.watch.runestone.contracts.persona.CommutingPatternContract
import com.samsung.android.watch.runestone.dataModel.CommutingPatternInfo
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.databaseManager.analytics.CommutingTimeDataBase
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import java.io.FileDescriptor
import java.io.PrintWriter

class CommutingPatternProvider : AuthContentProvider() {

    /**
     * Constants
     */
    companion object {
        val COMMUTING_PATTERN_INFO = 1
    }

    /**
     * Members
     */
    val LOG_TAG = "RUNESTONE-COMMUTING-PATTERN-PROVIDER"
    /**
     * Each provider instance builds its own matcher through Holder, with one path mapped to
     * COMMUTING_PATTERN_INFO, so match returns either that value or NO_MATCH.
     */
    val uriMatcher : UriMatcher? = Holder.getUriMatcher()

    object Holder {

        fun getUriMatcher(): UriMatcher {
            val uriMatcher = UriMatcher(UriMatcher.NO_MATCH)
            uriMatcher.addURI(CommutingPatternContract.AUTHORITY, CommutingPatternContract.PATH_COMMUTING_PATTERN_INFO, COMMUTING_PATTERN_INFO)
            return uriMatcher
        }
    }

    override fun onQuery(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        var cursor : Cursor? = null

        val receivedUrl = uri.toString()
        IaLog.d(LOG_TAG,"received url = " + receivedUrl)
        // The caller's projection, selection and sort order are not used; a matching URI always
        // returns the same columns.
        if (uriMatcher?.match(uri) != COMMUTING_PATTERN_INFO) {
            IaLog.w(LOG_TAG, "ignore current query type = " + receivedUrl)
        } else {
            IaLog.w(LOG_TAG,"begin get commuting pattern info from db")
            cursor = getCommutingPatternInfo()
        }
        return cursor
    }

    fun getCommutingPatternInfo(): Cursor? {
        val columns = arrayOf("week_type", "home_out_time", "work_in_time", "work_out_time", "home_in_time", "confidence", "is_confident", "is_enough_sampling", "analyzed_time")
        // The !! throws if no readable database is returned, so the failure reaches the caller
        // instead of becoming a null cursor.
        val db = InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper.readableDatabase!!
        return DBInterface.queryByArgs(db, "commuting_pattern_info", columns, "", arrayOf(), "", "", "", "")
    }

    override fun dump(fd: FileDescriptor?, writer: PrintWriter, args: Array<String?>?) {
        val commutingPatternInfoMap = LinkedHashMap<WeekType, CommutingPatternInfo>()
        // The map is filled in place, and LinkedHashMap keeps the order in which
        // readCommutingPatternMap inserts week types.
        CommutingTimeDataBase.getInstance(context!!).readCommutingPatternMap(commutingPatternInfoMap)

        writer.println("[Commuting pattern]")
        for (weekTypeKey in commutingPatternInfoMap.keys) {
            val commutingPatternInfo: CommutingPatternInfo? = commutingPatternInfoMap.get(weekTypeKey)
            if (commutingPatternInfo != null) {
                // Week types whose entry is null are skipped. Each printed line follows the format
                // order, for example NAME | homeIn ~ homeOut | workIn ~ workOut | confidence, with
                // homeInTime printed before homeOutTime.
                writer.println(String.format("%s | %s ~ %s | %s ~ %s | %s",
                        weekTypeKey.name,
                        commutingPatternInfo.homeInTime.toString(), commutingPatternInfo.homeOutTime.toString(),
                        commutingPatternInfo.workInTime.toString(), commutingPatternInfo.workOutTime.toString(),
                        commutingPatternInfo.confidence))
            }
        }
    }

}

/*
 * Serves read-only queries over two tables of the inference database through a content provider,
 * and prints analyzed places for diagnostics. onQuery turns the incoming URI into a numeric code
 * with the URI matcher, then calls one of two helpers that read fixed columns from
 * "analyzed_place" or "place_country_mapping_table" and return the database cursor. A URI matching
 * neither path is logged and answered with a null cursor. dump reads analyzed places through a
 * separate database class and writes one line per place, hiding coordinates unless developer
 * logging is on.
 */
package com.samsung.android.watch.runestone.context.providers

import android.content.UriMatcher
import android.database.Cursor
import android.net.Uri

import com.samsung.android.watch.runestone.contracts.persona.PlacePatternContract
import com.samsung.android.watch.runestone.dataModel.AnalyzedPlace
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzedPlaceDataBase
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog

import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.ArrayList

class PlacePatternProvider: AuthContentProvider() {

    val LOG_TAG = "RUNESTONE-PLACE-PATTERN-PROVIDER"

    object Holder {
        // Builds a new matcher on every access
        val uriMatcher: UriMatcher
            get() = run {
                // With NO_MATCH as the root code, match returns -1 for any URI outside the two
                // paths added below, which onQuery sends to its else branch.
                val matcher = UriMatcher(UriMatcher.NO_MATCH)

                matcher.addURI(
                        PlacePatternContract.AUTHORITY,
                        PlacePatternContract.PATH_PLACE,
                        ANALYZED_PLACE_INFO
                )

                matcher.addURI(
                        PlacePatternContract.AUTHORITY,
                        PlacePatternContract.PATH_COUNTRY_MAPPING_INFO,
                        PLACE_COUNTRY_MAPPING_INFO
                )

                matcher
            }
    }

    /**
     * Reads Holder.uriMatcher once when the provider is constructed, so each provider instance
     * keeps one matcher rather than rebuilding it per query.
     */
    val uriMatcher : UriMatcher = Holder.uriMatcher

    companion object {

        /**
         * Codes returned by the matcher and tested in onQuery; they must stay distinct from each
         * other and from NO_MATCH.
         */
        val ANALYZED_PLACE_INFO = 1

        val PLACE_COUNTRY_MAPPING_INFO = 2

    }

    override fun onQuery(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val urlString: String = uri.toString()
        IaLog.d(
                LOG_TAG,
                "received url = $urlString"
        )

        var typeFlag: Int? = null

        // match returns a plain Int, so typeFlag ends up 1, 2 or -1; for example a URI on
        // PATH_PLACE yields 1 and reaches getAnalyzedPlaceInfo.
        typeFlag = uriMatcher?.match(uri)

        var retCursor : Cursor? = null
        when(typeFlag) {
            ANALYZED_PLACE_INFO -> {
                IaLog.w(LOG_TAG, "begin get analyzed place info from db")
                retCursor = getAnalyzedPlaceInfo()
            }
            PLACE_COUNTRY_MAPPING_INFO -> {
                IaLog.w(LOG_TAG, "begin get place country mapping info from db")
                retCursor = getPlaceCountryMappingInfo()
            }
            else -> IaLog.w(
                    LOG_TAG,
                    "ignore current query type = $urlString"
            )
        }
        return retCursor
    }

    fun getAnalyzedPlaceInfo() : Cursor? {
        val columns = arrayOf(
                "place_category",
                "confidence",
                "is_confident",
                "latitude",
                "longitude")

        // Fetches the readable database from the shared inference helper on each call; the !!
        // throws NullPointerException if it is null, and no selection arguments are passed.
        return DBInterface.queryByArgs(
                InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper.readableDatabase!!,
                "analyzed_place",
                columns,
                "",
                arrayOf(),
                "",
                "",
                "",
                ""
        )
    }

    fun getPlaceCountryMappingInfo() : Cursor? {
        val columns = arrayOf(
                "place_category",
                "latitude",
                "longitude",
                "country_code",
                "created_at"
        )

        return DBInterface.queryByArgs(
                InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper.readableDatabase!!,
                "place_country_mapping_table",
                columns,
                "",
                arrayOf(),
                "",
                "",
                "",
                ""
        )
    }

    override fun dump(fd: FileDescriptor?, writer: PrintWriter, args: Array<out String>?) {

        val analyzedPlaceList = ArrayList<AnalyzedPlace>()

        // readAnalyzedPlaceList fills the passed list in place; context!! throws if the provider
        // has no context yet.
        AnalyzedPlaceDataBase.getInstance(context!!).readAnalyzedPlaceList(analyzedPlaceList)

        writer.println("[Analyzed Place]")

        // Decides per dump whether coordinates are shown; when off, each line reads like
        // "<category> | (***, ***) | <confidence>".
        val isPrivacyInfoAllow = IaLog.isDevLoggingEnabled()

        analyzedPlaceList.forEach {
            writer.println(
                    String.format(
                            "%s | (%s, %s) | %s",
                            it.category.name,
                            if (isPrivacyInfoAllow) it.centerLatitude else "***",
                            if (isPrivacyInfoAllow) it.centerLongitude else "***",
                            it.confidence
                    )
            )
        }
    }
}

/*
 * Defines the contract for a place-pattern content provider with two tables, Place and
 * PlaceCountryMappingInfo. Each exposes a CONTENT_URI under the shared AUTHORITY_URI, plus
 * read-only string keys for its columns. Both nested objects depend on the companion's
 * AUTHORITY_URI, so the companion is initialized before either URI is built.
 */
package com.samsung.android.watch.runestone.contracts.persona

import android.net.Uri

class PlacePatternContract {

    object Place {
        val CONTENT_URI: Uri = Uri.withAppendedPath(
            AUTHORITY_URI, PATH_PLACE
        )

        var COLUMN_PLACE_CATEGORY = "place_category"
            private set
        var COLUMN_CONFIDENCE = "confidence"
            private set
        var COLUMN_IS_CONFIDENT = "is_confident"
            private set

        var COLUMN_LATITUDE = "latitude"
            private set
        var COLUMN_LONGITUDE = "longitude"
            private set

        /**
         * Place declares these category values, although PlaceCountryMappingInfo also names a
         * place_category column.
         */
        var PLACE_CATEGORY_HOME = "HOME"
            private set
        var PLACE_CATEGORY_WORK = "WORK"
            private set
        var PLACE_CATEGORY_FREQUENTLY_VISITED = "FREQUENTLY_VISITED"
            private set
    }

    object PlaceCountryMappingInfo {
        val CONTENT_URI: Uri = Uri.withAppendedPath(
            AUTHORITY_URI, PATH_COUNTRY_MAPPING_INFO
        )

        var COLUMN_PLACE_CATEGORY = "place_category"
            private set

        var COLUMN_LATITUDE = "latitude"
            private set
        var COLUMN_LONGITUDE = "longitude"
            private set

        var COLUMN_COUNTRY_CODE = "country_code"
            private set

        var COUNTRY_CREATED_TIME = "created_at"
            private set
    }

    companion object {

        var AUTHORITY = "com.samsung.android.watch.runestone.persona.placepattern"
            private set
        var PATH_COUNTRY_MAPPING_INFO = "country_mapping_info"
            private set
        var PATH_PLACE = "place"
            private set
        val AUTHORITY_URI: Uri

        /**
         * Builds AUTHORITY_URI, from which both nested CONTENT_URI values are derived. PATH_PLACE
         * and PATH_COUNTRY_MAPPING_INFO are reassigned the same values they were given above.
         */
        init {
            AUTHORITY = "com.samsung.android.watch.runestone.persona.placepattern"
            AUTHORITY_URI = Uri.parse("content://" + AUTHORITY)
            PATH_PLACE = "place"
            PATH_COUNTRY_MAPPING_INFO = "country_mapping_info"
        }
    }
}

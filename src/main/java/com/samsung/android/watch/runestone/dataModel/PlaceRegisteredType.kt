package com.samsung.android.watch.runestone.dataModel

enum class PlaceRegisteredType {
    /**
     * This place type is specified by user
     */
    PLACE_INFORMATION,
    /**
     * This place type is specified by analyzed place
     */
    ANALYZED_PLACE,
    /**
     * could not be specified
     */
    UNKNOWN;

    companion object {
        /**
         * Matches constant names exactly and is case-sensitive. Any other text yields UNKNOWN
         * instead of throwing.
         */
        fun fromString(placeData: String): PlaceRegisteredType {
            return try {
                valueOf(placeData)
            } catch (e: IllegalArgumentException) {
                UNKNOWN
            } catch (e: NullPointerException) {
                UNKNOWN
            }
        }
    }
}

/*
 * Lists the categories a place can be assigned, from registered places such as HOME and WORK to
 * inferred ones such as NEAR_HOME or EXERCISE_PLACE.
 */
package com.samsung.android.watch.runestone.dataModel

enum class PlaceCategory {
    UNKNOWN,
    HOME,
    WORK,
    CAR,
    OTHER,
    FREQUENTLY_VISITED,
    NEAR_HOME,
    NEAR_WORK,
    OUT_AND_ABOUT,
    EXERCISE_PLACE;

    companion object {
        /**
         * Only exact, case-sensitive constant names match; any other string gives UNKNOWN.
         */
        fun fromString(placeCategory: String): PlaceCategory {
            return try {
                PlaceCategory.valueOf(placeCategory)
            } catch (exception: IllegalArgumentException) {
                UNKNOWN
            } catch (exception: NullPointerException) {
                UNKNOWN
            }
        }
    }
}

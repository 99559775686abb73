/*
 * Maps a stored state name to one of three constants, and falls back to UNKNOWN for any name that
 * valueOf rejects.
 */
package com.samsung.android.watch.runestone.dataModel

enum class DailyLivingAreaState {
    IN,
    OUT,
    UNKNOWN;

    companion object {
        /**
         * The lookup is exact and case-sensitive, so "in" or " IN" yields UNKNOWN rather than IN.
         */
        fun fromString(data: String): DailyLivingAreaState {
            var value: DailyLivingAreaState
            try {
                value = DailyLivingAreaState.valueOf(data)
            } catch (iae: IllegalArgumentException) {
                value = DailyLivingAreaState.UNKNOWN
            } catch (npe: NullPointerException) {
                value = DailyLivingAreaState.UNKNOWN
            }
            return value;
        }
    }
}

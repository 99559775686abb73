/*
 * Lists the states of a commuting event, and fromString parses a state from text.
 */
package com.samsung.android.watch.runestone.dataModel

enum class  CommutingEventState {
    UNKNOWN,
    COMMUTING_TO_WORK,
    COMMUTING_TO_HOME,
    FINISH_COMMUTING,
    CANCELLED_COMMUTING;

    companion object {
        /**
         * valueOf needs an exact, case-sensitive constant name, so input such as
         * "commuting_to_work" or an empty string returns UNKNOWN instead of throwing.
         */
        fun fromString(data: String): CommutingEventState {
            return try {
                valueOf(data)
            } catch (e: IllegalArgumentException) {
                UNKNOWN
            } catch (e: NullPointerException) {
                UNKNOWN
            }
        }
    }
}

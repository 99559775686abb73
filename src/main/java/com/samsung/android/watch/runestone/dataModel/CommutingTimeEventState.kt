/*
 * Lists the commuting states (two before-commute phases plus UNKNOWN) and turns a stored name back
 * into a constant without throwing.
 */
package com.samsung.android.watch.runestone.dataModel

enum class CommutingTimeEventState {
    BEFORE_COMMUTING_TO_WORK_TIME,
    BEFORE_COMMUTING_TO_HOME_TIME,
    UNKNOWN;

    companion object {
        // Unrecognized names map to UNKNOWN.
        fun fromString(data: String): CommutingTimeEventState {
            // valueOf matches exact, case-sensitive constant names, so lowercase spellings also
            // fall back to UNKNOWN.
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

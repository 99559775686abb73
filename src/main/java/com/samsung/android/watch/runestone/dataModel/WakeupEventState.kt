/*
 * Lists the states a wake-up event can take, starting at UNKNOWN. fromString matches names
 * case-sensitively and returns UNKNOWN for any unmatched name.
 */
package com.samsung.android.watch.runestone.dataModel

enum class WakeupEventState {
    WAKEUP,

    AWAKE,

    NONE,

    /**
     * Initial state of wake up data
     */
    UNKNOWN;

    companion object {
        fun fromString(data: String): WakeupEventState {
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

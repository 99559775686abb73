/*
 * Lists the sleep-time phases an event can be in, with UNKNOWN as the fallback.
 */
package com.samsung.android.watch.runestone.dataModel

enum class SleepTimeEventState {

    BEFORE_BEDTIME,

    PROBABLY_ASLEEP,

    BEFORE_WAKEUP_TIME,

    UNKNOWN;

    companion object {

        /**
         * Needs an exact, case-sensitive constant name; any other text, such as "before_bedtime",
         * maps to UNKNOWN instead of throwing.
         */
        fun fromString(data: String): SleepTimeEventState {
            return try {
                SleepTimeEventState.valueOf(data)
            } catch (e: IllegalArgumentException) {
                SleepTimeEventState.UNKNOWN
            } catch (e: NullPointerException) {
                SleepTimeEventState.UNKNOWN
            }
        }
    }
}

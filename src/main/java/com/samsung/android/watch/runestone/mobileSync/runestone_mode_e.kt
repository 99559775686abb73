/*
 * Lists the runestone modes; fromIntToEnum turns a stored integer back into a mode.
 */
package com.samsung.android.watch.runestone.mobileSync

enum class runestone_mode_e {
    NON_COMPANION_MODE,
    STANDALONE_MODE,
    COMPANION_MODE,
    UNKNOWN_MODE;

    companion object {
        /**
         * Values 0 to 3 follow declaration order, and any other value gives UNKNOWN_MODE.
         */
        fun fromIntToEnum(value: Int): runestone_mode_e {
            return when (value) {
                0 -> NON_COMPANION_MODE
                1 -> STANDALONE_MODE
                2 -> COMPANION_MODE
                3 -> UNKNOWN_MODE
                else -> UNKNOWN_MODE
            }
        }
    }
}

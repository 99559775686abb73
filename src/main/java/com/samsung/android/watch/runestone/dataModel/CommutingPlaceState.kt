/*
 * Kinds of home and work entry or exit, with UNKNOWN as the default.
 */
package com.samsung.android.watch.runestone.dataModel

enum class CommutingPlaceState {
    UNKNOWN,
    HOME_IN,
    HOME_OUT,
    WORK_IN,
    WORK_OUT
}

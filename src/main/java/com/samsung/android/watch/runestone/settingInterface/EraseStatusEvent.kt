/*
 * Immutable event object that wraps one RunestoneInternerError, set at construction, with no other
 * behaviour.
 */
package com.samsung.android.watch.runestone.settingInterface

import com.samsung.android.watch.runestone.utils.RunestoneInternerError

class EraseStatusEvent {
    val mErrorCode: RunestoneInternerError

    constructor(mErrorCode: RunestoneInternerError) {
        this.mErrorCode = mErrorCode
    }
}

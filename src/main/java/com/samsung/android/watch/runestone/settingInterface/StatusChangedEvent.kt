/*
 * Immutable event object holding one RunestoneInternerError; its fields match EraseStatusEvent's,
 * but it is a separate type.
 */
package com.samsung.android.watch.runestone.settingInterface

import com.samsung.android.watch.runestone.utils.RunestoneInternerError

class StatusChangedEvent {
    val mErrorCode: RunestoneInternerError

    constructor(mErrorCode: RunestoneInternerError) {
        this.mErrorCode = mErrorCode
    }
}

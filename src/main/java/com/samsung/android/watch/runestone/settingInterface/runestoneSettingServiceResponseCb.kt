/*
 * Open callback base whose response method is empty, so subclasses override it to receive the
 * error code.
 */
package com.samsung.android.watch.runestone.settingInterface

import com.samsung.android.watch.runestone.utils.RunestoneInternerError

open class runestoneSettingServiceResponseCb {

    open fun runestoneSettingServiceResponse(errorCode: RunestoneInternerError) {
    }
}

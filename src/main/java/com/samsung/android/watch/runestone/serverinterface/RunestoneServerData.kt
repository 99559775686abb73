/*
 * Holds one server reply: a supported-app list, a sensitive-info list, an id string and a result
 * code that starts as NONE_ERROR. Both list references are fixed and start empty, so callers fill
 * them by adding items. toString renders every field for logging.
 */
package com.samsung.android.watch.runestone.serverinterface

import java.util.ArrayList

class RunestoneServerData {
    val mSupportedAppList: ArrayList<supportedApp>
    val mSensitiveInfoList: ArrayList<sensitiveInfo>
    var mRunestoneId:String = ""
    var mResultCode: RunestoneServerError = RunestoneServerError.NONE_ERROR

    init {
        mSupportedAppList = ArrayList()
        mSensitiveInfoList = ArrayList()
    }

    /**
     * Builds a line-per-field dump: the id and result code first, then four lines per supported
     * app and two per sensitive item. For example, 2 apps and 1 item give 2 + 8 + 2 = 12 lines.
     */
    override fun toString(): String {
        var headInfo: String = ""
        headInfo += "runestoneId " + mRunestoneId + "\n"
        headInfo += "mResultCode "+ mResultCode + "\n"

        for (supportedAppItem in mSupportedAppList) {
            headInfo += "packageName " + supportedAppItem.getMpackageName() + "\n"
            headInfo += "uiPackageName " + supportedAppItem.getMUiPackageName() + "\n"
            headInfo += "mIsSupported " + supportedAppItem.getMIsSupported() + "\n"
            headInfo += "mIsInstalled " + supportedAppItem.getMIsInstalled() + "\n"
        }

        for (sensitiveInfoItem in mSensitiveInfoList) {
            headInfo += "item " + sensitiveInfoItem.getMItem() + "\n"
            headInfo += "value" + sensitiveInfoItem.getMValue() + "\n"
        }

        return headInfo
    }
}

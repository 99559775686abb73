/*
 * Names the JSON keys that parseDataFromServer looks up in a server reply; the request builders
 * write the same key names as literal strings instead of using these constants.
 */
package com.samsung.android.watch.runestone.serverinterface

object ServerDataKeyItem {
    // server return values
    val SERVER_DATA_RESULT_CODE = "resultCode"
    val SERVER_DATA_RESULT_DATA = "resultData"
    val SERVER_DATA_RUBIN_ID = "rubinID"
    val SERVER_DATA_SENSITIVE_INFOS = "sensitiveInfos"
    val SERVER_DATA_SUPPORTED_SERVICES = "supportedServices"
    val SERVER_DATA_ITEM = "item"
    val SERVER_DATA_VALUE = "value"
    val SERVER_DATA_PACKAGE_NAME = "packageName"
    val SERVER_DATA_UI_PACKAGE_NAME = "uiPackageName"
    val SERVER_DATA_TYPE = "type"
}

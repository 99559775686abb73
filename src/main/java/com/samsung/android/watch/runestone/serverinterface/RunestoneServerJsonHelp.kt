/*
 * Parses server replies and domain-info JSON into objects, database rows and a URL.
 * parseDataFromServer turns a reply into RunestoneServerData and returns null when the message is
 * empty or its result code is missing or empty. It fills the id, sensitive-info list and
 * supported-app list only from keys that are present. parseWhiteListFromDomainInfo replaces the
 * access-control table from a "wht_lst" array, and parseDomainWithSpecificMcc picks a domain from
 * a "mcc_dmn" array. None of the methods catches JSONException, so malformed JSON, or a required
 * key that is missing, throws to the caller.
 */
package com.samsung.android.watch.runestone.serverinterface

import android.content.Context

import com.samsung.android.watch.runestone.dataModel.AccessControl
import com.samsung.android.watch.runestone.databaseManager.accessControl.AccessControlDataBase
import com.samsung.android.watch.runestone.utils.IaLog

import org.json.JSONArray
import org.json.JSONObject

object RunestoneServerJsonHelp {
    val LOG_TAG = "RUNESTONE-SERVER-JSON-HELP"


    /**
     * A null or empty message returns null before any parsing; a non-empty string that is not a
     * JSON object makes the JSONObject constructor throw.
     */
    fun parseDataFromServer(message: String?): RunestoneServerData? {

        if (message == null || message.length == 0) {
            IaLog.e(LOG_TAG, "[parseDataFromServer] input message is empty")
            return null
        }

        var jsonObjectString: JSONObject? = null
        var dataArrayString: JSONArray? = null
        var serverData: RunestoneServerData? = null

        val jsonObject = JSONObject(message)

        serverData = RunestoneServerData()

        // The result code is required: if it is absent or empty the method returns null. Any
        // unlisted code, such as "RSC_4040", still returns data with UNKNOWN_ERROR, and the rest
        // of the reply is parsed whatever the code is.
        if (jsonObject.has(ServerDataKeyItem.SERVER_DATA_RESULT_CODE)) {
            val serverErrorCodeString = jsonObject.getString(ServerDataKeyItem.SERVER_DATA_RESULT_CODE)

            if (serverErrorCodeString.length == 0) {
                IaLog.w(LOG_TAG, "[parseDataFromServer] empty SERVER_DATA_RESULT_CODE info")
                return null
            }

            when (serverErrorCodeString) {
                "RSC_2000" -> serverData.mResultCode = RunestoneServerError.NONE_ERROR

                "RSC_4010" -> serverData.mResultCode = RunestoneServerError.RSC_4010_ERROR

                "RSC_4060" -> serverData.mResultCode = RunestoneServerError.RSC_4060_ERROR

                "RSC_4061" -> serverData.mResultCode = RunestoneServerError.RSC_4061_ERROR

                "RSC_5000" -> serverData.mResultCode = RunestoneServerError.RSC_5000_ERROR

                else -> serverData.mResultCode = RunestoneServerError.UNKNOWN_ERROR
            }
        } else {
            IaLog.w(LOG_TAG, "[parseDataFromServer] Format error. No SERVER_DATA_RESULT_CODE in the data")
            return null
        }

        // resultData is optional; without it the returned object carries only the result code plus
        // whatever defaults RunestoneServerData sets. When resultData is present it must be a JSON
        // object, or getJSONObject throws.
        if (jsonObject.has(ServerDataKeyItem.SERVER_DATA_RESULT_DATA)) {

            jsonObjectString = jsonObject.getJSONObject(ServerDataKeyItem.SERVER_DATA_RESULT_DATA)

            if (jsonObjectString!!.has(ServerDataKeyItem.SERVER_DATA_RUBIN_ID)) {
                val runestoneString = jsonObjectString.getString(ServerDataKeyItem.SERVER_DATA_RUBIN_ID)
                if (runestoneString != null)
                    serverData.mRunestoneId = runestoneString
            }


            if (jsonObjectString.has(ServerDataKeyItem.SERVER_DATA_SENSITIVE_INFOS)) {
                dataArrayString = jsonObjectString.getJSONArray(ServerDataKeyItem.SERVER_DATA_SENSITIVE_INFOS)
                val infoSize = dataArrayString!!.length()
                for (i in 0 until infoSize) {
                    // create a object for getting element from JSONArray
                    val objectInArray = dataArrayString.getJSONObject(i)
                    val info = sensitiveInfo()

                    // A missing item or value key leaves that field at its sensitiveInfo default.
                    // Any value other than the exact string "Y" becomes false, so "y" and "N" both
                    // give false.
                    if (objectInArray.has(ServerDataKeyItem.SERVER_DATA_ITEM)) {
                        val itemString = objectInArray.getString(ServerDataKeyItem.SERVER_DATA_ITEM)
                        info.mItem = itemString
                    }

                    if (objectInArray.has(ServerDataKeyItem.SERVER_DATA_VALUE)) {
                        val valueString = objectInArray.getString(ServerDataKeyItem.SERVER_DATA_VALUE)
                        if (valueString != null) {
                            info.mValue = valueString == "Y"
                        }
                    }

                    // add info object into the sensitive info list
                    serverData.mSensitiveInfoList.add(info)
                }
            }


            if (jsonObjectString.has(ServerDataKeyItem.SERVER_DATA_SUPPORTED_SERVICES)) {
                dataArrayString = jsonObjectString.getJSONArray(ServerDataKeyItem.SERVER_DATA_SUPPORTED_SERVICES)
                val appSize = dataArrayString!!.length()
                for (i in 0 until appSize) {
                    // create a object for getting element from JSONArray
                    val objectInArray = dataArrayString.getJSONObject(i)
                    val app = supportedApp()

                    // Empty package names are ignored and the supportedApp default is kept,
                    // whereas value and type are copied whenever their keys are present, even if
                    // empty.
                    if (objectInArray.has(ServerDataKeyItem.SERVER_DATA_PACKAGE_NAME)) {
                        val packageNameString = objectInArray.getString(ServerDataKeyItem.SERVER_DATA_PACKAGE_NAME)
                        if (packageNameString.length > 0) {
                            app.mpackageName = packageNameString
                        }
                    }

                    if (objectInArray.has(ServerDataKeyItem.SERVER_DATA_UI_PACKAGE_NAME)) {
                        val uiPackageNameString = objectInArray.getString(ServerDataKeyItem.SERVER_DATA_UI_PACKAGE_NAME)
                        if (uiPackageNameString.length > 0) {
                            app.mUiPackageName = uiPackageNameString
                        }
                    }

                    if (objectInArray.has(ServerDataKeyItem.SERVER_DATA_VALUE)) {
                        val appValueString = objectInArray.getString(ServerDataKeyItem.SERVER_DATA_VALUE)
                        if (appValueString != null) {
                            app.mIsSupported = appValueString == "Y"
                        }
                    }

                    // The type is stored as sent, so an app parsed here with type "TMP" would be
                    // left out by getSupportedAppsBody.
                    if (objectInArray.has(ServerDataKeyItem.SERVER_DATA_TYPE)) {
                        val appTypeString = objectInArray.getString(ServerDataKeyItem.SERVER_DATA_TYPE)
                        if (appTypeString != null) {
                            app.mType = appTypeString
                        }
                    }
                    // add app object into the supported app list
                    serverData.mSupportedAppList.add(app)
                }
            }
        }

        IaLog.d(LOG_TAG, "server Data: " + serverData.toString())

        return serverData
    }

    // replaces the stored access control entries with the white list from the domain info
    fun parseWhiteListFromDomainInfo(context: Context, jsonData: String) {

        // The table is cleared before the JSON is read, so if "wht_lst", or a packageName or
        // signature key, is missing, the exception leaves the table empty with nothing inserted.
        val secureDb = AccessControlDataBase.getInstance(context)
        secureDb.clearAccessControlTable()

        val jsonObject = JSONObject(jsonData)
        val jsonArray = jsonObject.getJSONArray("wht_lst")

        val accessControlList = ArrayList<AccessControl>()

        val infoSize = jsonArray.length()
        for (i in 0 until infoSize) {

            val objectInArray = jsonArray.getJSONObject(i)

            val packageNameString = objectInArray.getString("packageName")
            val signatureString = objectInArray.getString("signature")

            val accessControl = AccessControl(packageNameString, signatureString)
            accessControlList.add(accessControl)

        }
        // All entries are inserted in one call after the loop; an empty array leaves the table
        // cleared and empty.
        AccessControlDataBase.getInstance(context).insertDataToAccessControl(accessControlList)

    }

    // returns the domain listed for the given mcc, or the default domain if none matches
    fun parseDomainWithSpecificMcc(jsonData: String, mcc: String): String {

        val jsonObject = JSONObject(jsonData)

        var mccString: String
        var domainString: String

        // doc_ver and dft_dmn must both be present even though doc_ver is only logged; if either
        // is missing, the method throws before the array is read.
        val docVerString = jsonObject.getString("doc_ver")
        val defaultDomainString = jsonObject.getString("dft_dmn")
        IaLog.d(LOG_TAG, "doc_ver = $docVerString dft_dmn = $defaultDomainString")

        val jsonArray = jsonObject.getJSONArray("mcc_dmn")

        val infoSize = jsonArray.length()
        for (i in 0 until infoSize) {
            // create a object for getting element from JSONArray
            val objectInArray = jsonArray.getJSONObject(i)

            mccString = objectInArray.getString("mcc")
            domainString = objectInArray.getString("dmn")
            IaLog.d(LOG_TAG, "mcc = $mccString domain = $domainString")

            // Exact string match, and the first match wins. With mcc "310" and entries 450→A,
            // 310→B, 310→C the result is B; with mcc "000" and no such entry the method returns
            // dft_dmn.
            if (mcc == mccString) {
                IaLog.d(LOG_TAG, "find match mcc domain info  mcc = $mcc, domain = $domainString")
                return domainString
            }
        }
        IaLog.d(LOG_TAG, "not find matched mcc domain info, use default domain url  = $defaultDomainString")
        return defaultDomainString
    }
}

/*
 * Builds the JSON request bodies sent to the server, one method per request, and returns each body
 * as a string. Every builder puts in its own request fields first and then calls addSecurityPart,
 * so the account credentials are added last and only when a valid token exists. Without a valid
 * token the body is still returned, just without credentials. Flags are written as "Y" or "N", the
 * same encoding parseDataFromServer reads back.
 */
package com.samsung.android.watch.runestone.serverinterface

import android.content.Context

import com.samsung.android.watch.runestone.samsungAccount.AccountUtil
import com.samsung.android.watch.runestone.samsungAccount.RunestoneSAManager
import com.samsung.android.watch.runestone.utils.DataCrypto
import com.samsung.android.watch.runestone.utils.DeviceUtil
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.ServerUtils

import org.json.JSONArray
import org.json.JSONObject

object RunestoneServerJsonGenerator {
    val LOG_TAG = "RUNESTONE-SERVER-JSON-GENERATOR"
    private val DEFAULT_MCC = "000"
    private val DEFAULT_MNC = "00"

    /**
     * Gets the token through the manager singleton, which may be null. The four credential keys
     * are written all together or not at all, and a missing or invalid token is only logged at
     * debug level.
     */
    fun addSecurityPart(jsonBUilder: JSONObject) {
        val runestoneSAManager = RunestoneSAManager.getInstance()
        val token = if (runestoneSAManager != null) runestoneSAManager.token else null

        if (token != null && token.isTokenValid()) {
            jsonBUilder.put("saAppID", AccountUtil.clientId)
            jsonBUilder.put("saUserID", token.mSaUserID)
            jsonBUilder.put("saAuthToken", token.mSaToken)
            jsonBUilder.put("saApiServerUrl", token.mSaApiServerUrl)
        } else {
            IaLog.d(LOG_TAG, "the token is not valid")
        }
    }

    // hides the auth token when a body is written to the log
    private fun bodyForLog(bodyBuilder: JSONObject): String {
        // Round-trips through a string to get a separate copy, so masking here leaves the body
        // that is sent unchanged.
        val logBody = JSONObject(bodyBuilder.toString())
        if (logBody.has("saAuthToken")) {
            logBody.put("saAuthToken", "***")
        }
        return logBody.toString()
    }

    fun getPrivacyPolicyBody(): String {
        val bodyBuilder = JSONObject()
        bodyBuilder.put("privacyPolicyStatusCode", "Y")
        addSecurityPart(bodyBuilder)

        IaLog.d(LOG_TAG, "[getPrivacyPolicyBody] body: " + bodyForLog(bodyBuilder))
        return bodyBuilder.toString()
    }

    /**
     * Returns null, with no body built, if the language, the Android ID or the public key cannot
     * be obtained; they are checked in that order and the first one missing stops the method.
     */
    fun getRegisterBody(context: Context): String? {

        val language = DeviceUtil.getLanguage()

        if (language == null) {
            IaLog.e(LOG_TAG, "failed to get language")
            return null
        }

        val androidId = DeviceUtil.getAndroidId(context)
        if (androidId == null) {
            IaLog.e(LOG_TAG, "failed to get androidId")
            return null
        }

        val getMcc = ServerUtils.getMcc(context)
        // An empty MCC or MNC falls back to a fixed default: for example "" becomes "000" for mcc,
        // while "450" is sent as it is.
        val mcc = if (getMcc.length == 0) DEFAULT_MCC else getMcc
        val getMnc = ServerUtils.getMnc(context)
        val mnc = if (getMnc.length == 0) DEFAULT_MNC else getMnc

        // The key is made before the public key is read and sent in Base64 form; if that read
        // still gives null, the body is abandoned after the key step has already run.
        DataCrypto.makeRsaOaepKey(context)
        val dataPublicKey = DataCrypto.getDataPublicKeyAsBase64String(context)

        if (dataPublicKey == null) {
            IaLog.e(LOG_TAG, "failed to get public key")
            return null
        }

        val bodyBuilder = JSONObject()

        bodyBuilder.put("mcc", mcc)
        bodyBuilder.put("mnc", mnc)
        bodyBuilder.put("language", language)
        bodyBuilder.put("androidID", androidId)
        bodyBuilder.put("publicKey", dataPublicKey)
        addSecurityPart(bodyBuilder)

        IaLog.d(LOG_TAG, "[getRegisterBody] body: " + bodyForLog(bodyBuilder))

        return bodyBuilder.toString()
    }

    fun getSupportedAppsBody(apps: ArrayList<supportedApp>): String {
        var appInfo: JSONObject

        val bodyBuilder = JSONObject()
        val arr = JSONArray()

        for (app in apps) {

            // Entries whose type is exactly "TMP" (case-sensitive) are left out. For example, a
            // list holding one "TMP" app and one other app gives an array of one entry, and an
            // empty list gives "supportedServices": [].
            if (app.mType.equals("TMP")) {
                IaLog.d(LOG_TAG, "the app type is tmp, continue!")
                continue
            }
            appInfo = JSONObject()

            val packageNameString = app.mpackageName
            val uiPackageNameString = app.mUiPackageName
            val appSupport = if (app.mIsSupported) "Y" else "N"
            appInfo.put("packageName", packageNameString)
            appInfo.put("uiPackageName", uiPackageNameString)
            appInfo.put("value", appSupport)
            appInfo.put("type", app.mType)
            arr.put(appInfo)
        }
        bodyBuilder.put("supportedServices", arr)
        addSecurityPart(bodyBuilder)

        IaLog.d(LOG_TAG, "[getSupportedAppsBody] body: " + bodyForLog(bodyBuilder))

        return bodyBuilder.toString()
    }


    fun getSensitiveInfoBody(infos: ArrayList<sensitiveInfo>): String {

        val bodyBuilder = JSONObject()
        val infoArray = JSONArray()
        var itemInfo: JSONObject

        for (info in infos) {
            itemInfo = JSONObject()

            // Every entry is sent with no filtering, and its boolean is written as "Y" or "N".
            val infoValue = if (info.mValue) "Y" else "N"
            itemInfo.put("item", info.mItem)
            itemInfo.put("value", infoValue)
            infoArray.put(itemInfo)
        }
        bodyBuilder.put("sensitiveInfos", infoArray)
        addSecurityPart(bodyBuilder)

        IaLog.d(LOG_TAG, "[getSensitiveInfoBody] body: " + bodyForLog(bodyBuilder))

        return bodyBuilder.toString()
    }

    fun getStatusBody(): String {
        val bodyBuilder = JSONObject()

        bodyBuilder.put("mode", "REGISTRATION")
        addSecurityPart(bodyBuilder)

        IaLog.d(LOG_TAG, "[getStatusBody] body: " + bodyForLog(bodyBuilder))

        return bodyBuilder.toString()
    }

    fun getEraseBody(): String {
        val bodyBuilder = JSONObject()

        // Holds only the credentials, so with no valid token the body is the empty object "{}".
        addSecurityPart(bodyBuilder)

        IaLog.d(LOG_TAG, "[getEraseBody] body: " + bodyForLog(bodyBuilder))

        return bodyBuilder.toString()
    }
}

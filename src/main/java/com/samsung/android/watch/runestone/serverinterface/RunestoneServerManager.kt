/*
 * Runs the device's HTTP exchanges with the Runestone server: registration, privacy policy,
 * supported-app and sensitive-info uploads, status, erase, and the domain lookup by MCC. Each
 * request method checks its inputs, fills a header map with getHeaderList, builds a URL from
 * constructDomainUrl plus a per-call suffix, and hands a JSON body to HttpUtil, returning before
 * any reply arrives. A reply body is parsed into RunestoneServerData. A NONE_ERROR result triggers
 * that call's local writes to preferences and databases, while any other parsed code goes to
 * processServerResponseErrorCode. getStatus feeds syncLocalServerDataToCloud, which can issue
 * further uploads using the domain URL that getDomainPolicy saved to preferences.
 */
package com.samsung.android.watch.runestone.serverinterface

import android.content.Context

import com.samsung.android.watch.runestone.databaseManager.DBTableInfoRetrieve
import com.samsung.android.watch.runestone.databaseManager.accessControl.SensitiveInfoDataBase
import com.samsung.android.watch.runestone.databaseManager.accessControl.SupportAppDataBase
import com.samsung.android.watch.runestone.samsungAccount.RunestoneSAManager
import com.samsung.android.watch.runestone.samsungAccount.RunestoneTaskManager
import com.samsung.android.watch.runestone.samsungAccount.SAResult
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.utils.ApplicationUtil
import com.samsung.android.watch.runestone.utils.DeviceUtil
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.TimeUtils
import com.samsung.android.watch.runestone.utils.RunestoneInternerError
import com.samsung.android.watch.runestone.utils.base64.Base64Util

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

object RunestoneServerManager {
    /**
     * Tag passed to every IaLog call in this object.
     */
    val LOG_TAG = "RUNESTONE-SERVER-MANAGER"

    /**
     * Suffixes added after "<base>/<runestoneId>", so each starts with a slash to separate it from
     * the id.
     */
    val REQ_SUB_PP_URL = "/privacyPolicy"
    val REQ_SUB_SS_URL = "/supportedService"
    val REQ_SUB_SI_URL = "/sensitiveInfo"
    val REQ_SUB_DEL_URL = "/delete"
    val REQ_SUB_STS_URL = "/status"
    /**
     * No leading slash, unlike the others, because it is appended straight to constructDomainUrl's
     * result, which already ends in "/user/".
     */
    val REQ_SUB_RE_URL = "register"

    /**
     * Identifies which request produced a server error when calling
     * processServerResponseErrorCode; the handling in that method branches only on the result
     * code, not on this value.
     */
    enum class ServerApiType {
        SERVER_API_REGISTER,
        SERVER_API_STATUS,
        SERVER_API_PRIVATE_POLICY,
        SERVER_API_ERASE,
        SERVER_API_SET_SUPPORTED_APPS,
        SERVER_API_SET_SENSITIVE_INFO
    }

    /**
     * Fills the caller's map in place, overwriting any existing values for these keys, with JSON
     * content headers and device and app descriptors. getDomainPolicy sends no headers, so only
     * the per-user calls use this.
     */
    fun getHeaderList(context: Context, headList: HashMap<String, String>) {
        headList["Content-Type"] = "application/json"
        headList["Accept"] = "application/json"
        headList["x-rc-os-version"] = DeviceUtil.buildVersion
        headList["x-rc-app-version"] = ApplicationUtil.getAppVersionName(context)
        headList["x-rc-model"] = DeviceUtil.model
        headList["x-rc-type"] = "WR"
        IaLog.d(LOG_TAG, "x-rc-os-version:" + DeviceUtil.buildVersion)
        IaLog.d(LOG_TAG, "x-rc-app-version:" + ApplicationUtil.getAppVersionName(context))
        IaLog.d(LOG_TAG, "x-rc-model:" + DeviceUtil.model)
    }

    /**
     * Applies the local recovery for a failed server result; callers only reach it when the parsed
     * code is not NONE_ERROR. Codes not listed are ignored, and the caller still forwards the code
     * to its own callback afterwards.
     */
    fun processServerResponseErrorCode(context:Context, apiType: ServerApiType, serverData: RunestoneServerData) {
        IaLog.d(LOG_TAG,"[processServerResponseServerData] to process server data start")
        val errorCode = serverData.mResultCode
        when (errorCode) {
            // Expired token: marks the current token expired first, then queues an auth job so
            // that a later request can pick up a fresh token; the failed request itself is not
            // resent here.
            RunestoneServerError.RSC_4010_ERROR -> {
                IaLog.e(LOG_TAG, "received RSC_4010_ERROR, token has been expired, request the new token!")
                RunestoneSAManager.getInstance()?.forceTokenExpired()
                RunestoneTaskManager.instance?.addJob(context, "type_auth",
                    object: SAResult() {
                        override fun onFinished(errorCode: RunestoneInternerError) {
                            IaLog.d(LOG_TAG, "finished to refresh token: $errorCode")
                        }
                    })
            }
            // Only logged; no local state changes for this code.
            RunestoneServerError.RSC_5000_ERROR -> {
                IaLog.e(LOG_TAG, "received RSC_5000_ERROR, it has been retried at http manager")
            }
            // The server does not know this user, so local identity and data are reset: the stored
            // id becomes empty, all DB data is deleted, and the setting service is resumed to
            // start again from that blank state.
            RunestoneServerError.RSC_4060_ERROR, RunestoneServerError.RSC_4061_ERROR -> {
                IaLog.e(LOG_TAG, "received RSC_4060_ERROR or RSC_4061_ERROR, no such user!")
                PreferenceKeyManager.setRunestoneIdToPreference(context, "")
                DBTableInfoRetrieve.deleteAllDataInDb(context)
                RunestoneSettingService.resumeRunestoneService(context)
            }
            else -> {
            }
        }
    }

    fun constructDomainUrl(url:String):String {
        return "https://" + url + "/rubin/v1.5/user/"
    }

    /**
     * Returns true only when the request was handed to HttpUtil; the server's verdict arrives
     * later through responseCb. On a false return the callback is never invoked, so callers must
     * treat false as a final failure.
     */
    fun RegisterRunestoneServer(context: Context, saToken: String?, domainUri: String?, responseCb: runestoneServerManagerResponseCb?): Boolean {
        IaLog.d(LOG_TAG, "[runestoneRegister] runestone register start")
        // Null and empty inputs are rejected separately, but both lead to the same false return
        // with no request sent.
        if (saToken == null || domainUri == null) {
            IaLog.e(LOG_TAG, "token or uri is null")
            return false
        }
        if (saToken.isEmpty()) {
            IaLog.e(LOG_TAG, "token is empty")
            return false
        }
        if (domainUri.isEmpty()) {
            IaLog.e(LOG_TAG, "url is empty")
            return false
        }

        val headList = HashMap<String, String>()
        getHeaderList(context, headList)

        // A null body aborts before any network activity.
        val registerBody = RunestoneServerJsonGenerator.getRegisterBody(context)
        if (registerBody == null){
            IaLog.e(LOG_TAG, "failed to generator the body!")
            return false
        }

        val registerUri = constructDomainUrl(domainUri) + REQ_SUB_RE_URL
        IaLog.d(LOG_TAG, "Register uri: $registerUri")

        // Unlike the other per-user calls, this one passes 3 rather than 0 as the argument before
        // the body.
        HttpUtil.senOkHttpRequest(RequestMethod.POST, registerUri, headList, null,
                object : RequestCallback {
                    override fun onSuccess(call: Call, response: Response) {
                        // The body is read once into a string; a missing body yields null, which
                        // parseDataFromServer receives as is.
                        val responseData = response.body()?.string()
                        var mccMncUrl: RunestoneServerData?
                        var retCode = RunestoneServerError.NETWORK_ERROR
                        IaLog.d(LOG_TAG, "response code = " + response.code())
                        IaLog.d(LOG_TAG, "responseData  = $responseData")
                        mccMncUrl = RunestoneServerJsonHelp.parseDataFromServer(responseData)
                        // Runs only when parsing produced an object; otherwise the preset
                        // NETWORK_ERROR falls through to the callback.
                        mccMncUrl?.apply {
                            retCode = mccMncUrl.mResultCode
                            if (retCode == RunestoneServerError.NONE_ERROR) {
                                // Stores the server-issued id before updating settings and flags,
                                // so later calls that read the id from preferences see the new
                                // registration.
                                PreferenceKeyManager.setRunestoneIdToPreference(context, mccMncUrl.mRunestoneId)
                                RunestoneServerDBHelp.updateSettingWithServerData(context, mccMncUrl)
                                PreferenceKeyManager.setRunestoneStatusToPreference(context, true)
                                // One timestamp is used for both the policy and status times, so
                                // both intervals restart from the same registration moment.
                                val registerTime = TimeUtils.getCurrentTimeInMillisecond()
                                PreferenceKeyManager.setRunestonePolicyUpdateTimeToPreference(context, registerTime)
                                PreferenceKeyManager.setRunestoneStatusUpdateTimeToPreference(context, registerTime)
                            } else {
                                processServerResponseErrorCode(context, ServerApiType.SERVER_API_REGISTER, mccMncUrl)
                            }
                        }
                        // Reached on every parsed or unparsed reply, so the callback gets exactly
                        // one code from this path.
                        responseCb?.rubinServerManagerResponse(retCode)
                    }

                    // Transport-level failures, such as no connectivity or a timeout, map to the
                    // same NETWORK_ERROR used for unparsable replies, so the callback cannot tell
                    // them apart.
                    override fun onFailure(call: Call, e: IOException) {
                        IaLog.e(LOG_TAG, "process http failed")
                        responseCb?.rubinServerManagerResponse(RunestoneServerError.NETWORK_ERROR)
                    }
                }, 3, registerBody)

        return true
    }


    /**
     * Returns nothing. On invalid input it just logs and returns, and responseCb is never called,
     * so a caller waiting on the callback would wait forever.
     */
    fun getPrivacyPolicy(context: Context, saToken: String?, domainUrl: String?, runestoneId:String?, responseCb: runestoneServerManagerResponseCb?) {
        IaLog.d(LOG_TAG, "[getPrivacyPolicy] start")
        if (saToken == null || domainUrl == null || runestoneId == null) {
            IaLog.e(LOG_TAG, "token or uri is null")
            return
        }
        if (saToken.isEmpty() ||
            domainUrl.isEmpty() ||
            runestoneId.isEmpty()) {
            IaLog.e(LOG_TAG, "[getPrivacyPolicy] the input parameter is not valid")
            return
        }

        val headList = HashMap<String, String>()
        getHeaderList(context, headList)
        val privacyPolicyUri = constructDomainUrl(domainUrl) + runestoneId + REQ_SUB_PP_URL
        val privacyPolicyBody = RunestoneServerJsonGenerator.getPrivacyPolicyBody()

        IaLog.d(LOG_TAG, "getPrivacyPolicy uri = $privacyPolicyUri")
        IaLog.d(LOG_TAG, "getPrivacyPolicy body = $privacyPolicyBody")

        HttpUtil.senOkHttpRequest(RequestMethod.PUT, privacyPolicyUri, headList, null,
                object : RequestCallback {
                    override fun onSuccess(call: Call, response: Response) {
                        val responseData = response.body()?.string()
                        var mccMncUrl: RunestoneServerData?
                        var retCode = RunestoneServerError.NETWORK_ERROR
                        IaLog.d(LOG_TAG, "response code = " + response.code())
                        IaLog.d(LOG_TAG, "response data = $responseData")
                        mccMncUrl = RunestoneServerJsonHelp.parseDataFromServer(responseData)
                        mccMncUrl?.apply {
                            retCode = mccMncUrl.mResultCode
                            // Success has no local side effect here; only the error path does any
                            // work.
                            if (retCode != RunestoneServerError.NONE_ERROR) {
                                processServerResponseErrorCode(context, ServerApiType.SERVER_API_PRIVATE_POLICY, mccMncUrl)
                            }
                        }
                        responseCb?.rubinServerManagerResponse(retCode)
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        IaLog.e(LOG_TAG, "process http failed")
                        responseCb?.rubinServerManagerResponse(RunestoneServerError.NETWORK_ERROR)
                    }
                }, 0, privacyPolicyBody)
    }


    /**
     * Same contract as RegisterRunestoneServer: true means only that the PUT was dispatched. An
     * empty app list is refused, so a reply with no entries can never be pushed back up.
     */
    fun setSupportedApps(context: Context, saToken: String?, domainUrl: String?, runestoneId: String?, apps: ArrayList<supportedApp>, responseCb: runestoneServerManagerResponseCb?): Boolean {
        IaLog.d(LOG_TAG, "[setSupportedApps] start")
        if (saToken == null || domainUrl == null || runestoneId == null) {
            IaLog.e(LOG_TAG, "token or uri is null")
            return false
        }
        if (saToken.isEmpty() || domainUrl.isEmpty() || runestoneId.isEmpty()) {
            IaLog.e(LOG_TAG, "[setSupportedApps] the input parameter is not valid")
            return false
        }

        if (apps.isEmpty()) {
            IaLog.e(LOG_TAG, "[setSupportedApps] the app list is empty")
            return false
        }

        val headList = HashMap<String, String>()
        getHeaderList(context, headList)
        // The PUT goes to "<base><runestoneId>/supportedService" and carries the full given list,
        // not only the changed entries.
        val supportedAppsUri = constructDomainUrl(domainUrl) + runestoneId + REQ_SUB_SS_URL
        val supportedAppsBody = RunestoneServerJsonGenerator.getSupportedAppsBody(apps)

        IaLog.d(LOG_TAG, "setSupportedApps uri = $supportedAppsUri")
        IaLog.d(LOG_TAG, "setSupportedApps body = $supportedAppsBody")

        HttpUtil.senOkHttpRequest(RequestMethod.PUT, supportedAppsUri, headList, null,
                object : RequestCallback {
                    override fun onSuccess(call: Call, response: Response) {
                        val responseData = response.body()?.string()
                        var mccMncUrl: RunestoneServerData?
                        var retCode = RunestoneServerError.NETWORK_ERROR
                        IaLog.d(LOG_TAG, "response code = " + response.code())
                        IaLog.d(LOG_TAG, "response data = $responseData")
                        mccMncUrl = RunestoneServerJsonHelp.parseDataFromServer(responseData)
                        mccMncUrl?.apply {
                            retCode = mccMncUrl.mResultCode
                            // On NONE_ERROR the local database is left alone;
                            // syncLocalServerDataToCloud writes it itself, whether or not this
                            // request succeeds.
                            if (retCode != RunestoneServerError.NONE_ERROR) {
                                processServerResponseErrorCode(context, ServerApiType.SERVER_API_SET_SUPPORTED_APPS, mccMncUrl)
                            }
                        }
                        responseCb?.rubinServerManagerResponse(retCode)
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        IaLog.e(LOG_TAG, "process http failed")
                        responseCb?.rubinServerManagerResponse(RunestoneServerError.NETWORK_ERROR)
                    }
                }, 0, supportedAppsBody)

        return true
    }

    /**
     * Mirror of setSupportedApps for sensitive items: same validation, PUT, and callback rules,
     * posted to the sensitiveInfo suffix.
     */
    fun setSensitiveInfo(context: Context, saToken: String?, domainUrl: String?, runestoneId: String?,
                         infos: ArrayList<sensitiveInfo>, responseCb: runestoneServerManagerResponseCb?): Boolean {
        IaLog.d(LOG_TAG, "[setSensitiveInfo] start")
        if (saToken == null || domainUrl == null || runestoneId == null) {
            IaLog.e(LOG_TAG, "token or uri is null")
            return false
        }
        if (saToken.isEmpty() || domainUrl.isEmpty() || runestoneId.isEmpty()) {
            IaLog.e(LOG_TAG, "[setSensitiveInfo] the input parameter is not valid")
            return false
        }

        // An empty list returns false with no request and no callback.
        if (infos.isEmpty()) {
            IaLog.e(LOG_TAG, "[setSensitiveInfo] the info list is empty")
            return false
        }

        val headList = HashMap<String, String>()
        getHeaderList(context, headList)
        val sensitiveInfoUri = constructDomainUrl(domainUrl) + runestoneId + REQ_SUB_SI_URL
        val sensitiveInfoBody = RunestoneServerJsonGenerator.getSensitiveInfoBody(infos)

        IaLog.d(LOG_TAG, "setSensitiveInfo uri = $sensitiveInfoUri")
        IaLog.d(LOG_TAG, "setSensitiveInfo body = $sensitiveInfoBody")

        HttpUtil.senOkHttpRequest(RequestMethod.PUT, sensitiveInfoUri, headList, null,
                object : RequestCallback {
                    override fun onSuccess(call: Call, response: Response) {
                        val responseData = response.body()?.string()
                        var mccMncUrl: RunestoneServerData?
                        var retCode = RunestoneServerError.NETWORK_ERROR
                        IaLog.d(LOG_TAG, "response code = " + response.code())
                        IaLog.d(LOG_TAG, "response data = $responseData")
                        mccMncUrl = RunestoneServerJsonHelp.parseDataFromServer(responseData)
                        mccMncUrl?.apply {
                            retCode = mccMncUrl.mResultCode
                            if (retCode != RunestoneServerError.NONE_ERROR) {
                                processServerResponseErrorCode(context, ServerApiType.SERVER_API_SET_SENSITIVE_INFO, mccMncUrl)
                            }
                        }
                        responseCb?.rubinServerManagerResponse(retCode)
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        IaLog.e(LOG_TAG, "process http failed")
                        responseCb?.rubinServerManagerResponse(RunestoneServerError.NETWORK_ERROR)
                    }
                }, 0, sensitiveInfoBody)

        return true
    }


    /**
     * Writes the given list through SupportAppDataBase; how rows missing from the list are treated
     * is up to updateSupportedAppList.
     */
    fun updateSupportedApps(context: Context, supportedApps: ArrayList<supportedApp>) {
        SupportAppDataBase.getInstance().updateSupportedAppList(context, supportedApps)
    }

    /**
     * Clears the table first, then inserts the given list, so local items missing from that list
     * are not written back by this call.
     */
    fun updateSensitiveInfos(context: Context, infos: ArrayList<sensitiveInfo>) {
        SensitiveInfoDataBase.getInstance(context).clearSensitiveInfo()
        SensitiveInfoDataBase.getInstance(context).insertSensitiveList(infos)
    }


    /**
     * Merges a successful status reply with local state, with local values taking precedence. Each
     * server entry that matches a local entry by key has its value overwritten with the local one.
     * If anything changed, the patched list is re-uploaded with no callback, and the patched list
     * is then saved locally in every case. The server's list objects are modified in place.
     */
    fun syncLocalServerDataToCloud(context:Context, serverData: RunestoneServerData) {
        // Check the supported apps
        var isSupportServerSync = true
        var supportedApps = ArrayList<supportedApp>()
        SupportAppDataBase.getInstance().readSupportedAppList(context, supportedApps)

        // Nested scan costs local count times server count comparisons. Every server entry that
        // matches a local package name is patched, including duplicates.
        for (localApp in supportedApps) {
            for (serverApp in serverData.mSupportedAppList) {
                if (localApp.getMUiPackageName() == serverApp.getMUiPackageName()) {
                    val original = localApp.getMIsSupported()
                    val diff = serverApp.getMIsSupported()
                    // Example: local app P has isSupported=true and the server says false. The
                    // server entry becomes true, the flag drops to false, and the list is PUT back
                    // with P=true.
                    if (original != diff) {
                        serverApp.setMIsSupported(original)
                        isSupportServerSync = false
                    }
                }
            }
        }
        if (!isSupportServerSync) {
            // The token, domain and id are read fresh. If any is null or empty, setSupportedApps
            // returns false and nothing is uploaded, but the local update below still runs.
            setSupportedApps(context,
                    RunestoneSAManager.getInstance()?.token?.getMSaToken(),
                    PreferenceKeyManager.getDomainUrlFromPreference(context),
                    PreferenceKeyManager.getRunestoneIdFromPreference(context),
                    serverData.mSupportedAppList, null)
        }
        // Runs whether or not an upload was sent or succeeded. Server entries with no local match
        // are saved exactly as the server sent them.
        updateSupportedApps(context, serverData.mSupportedAppList)

        // Check the sensitive info
        var isInfoServerSync = true
        var infos = ArrayList<sensitiveInfo>()
        SensitiveInfoDataBase.getInstance(context).readSensitiveInfoList(infos)
        // Same merge as for apps, keyed by item, where the local value overrides a differing
        // server value.
        for (localInfo in infos) {
            for (serverInfo in serverData.mSensitiveInfoList) {
                if (localInfo.getMItem() == serverInfo.getMItem()) {
                    val original = localInfo.getMValue()
                    val diff = serverInfo.getMValue()
                    if (original != diff) {
                        serverInfo.setMValue(original)
                        isInfoServerSync = false
                    }
                }
            }
        }
        if (!isInfoServerSync) {
            setSensitiveInfo(context,
                    RunestoneSAManager.getInstance()?.token?.getMSaToken(),
                    PreferenceKeyManager.getDomainUrlFromPreference(context),
                    PreferenceKeyManager.getRunestoneIdFromPreference(context),
                    serverData.mSensitiveInfoList, null)
        }
        // The table is replaced by the server's list with local values patched in. Local items
        // that the server did not return are dropped from the table.
        updateSensitiveInfos(context, serverData.mSensitiveInfoList)
    }


    /**
     * Takes non-null strings, so only emptiness is checked. A successful reply leads into
     * syncLocalServerDataToCloud before the callback fires.
     */
    fun getStatus(context: Context, saToken: String, domainUrl: String, runestoneId: String, responseCb: runestoneServerManagerResponseCb?): Boolean {
        IaLog.d(LOG_TAG, "[getStatus] start")
        val cur = TimeUtils.getCurrentTimeInMillisecond();
        // The status time is saved before validation, so even a call rejected for empty input
        // moves the timestamp forward.
        PreferenceKeyManager.setRunestoneStatusUpdateTimeToPreference(context, cur)
        if (saToken.isEmpty() || domainUrl.isEmpty() || runestoneId.isEmpty()) {
            IaLog.e(LOG_TAG, "[getStatus] the input parameter is not valid")
            return false
        }

        val headList = HashMap<String, String>()
        getHeaderList(context, headList)
        // The status query is a POST to "<base><runestoneId>/status" with a generated body.
        val statusUri = constructDomainUrl(domainUrl) + runestoneId + REQ_SUB_STS_URL
        val statusBody = RunestoneServerJsonGenerator.getStatusBody()

        IaLog.d(LOG_TAG, "getStatus uri = $statusUri")
        IaLog.d(LOG_TAG, "getStatus body = $statusBody")

        HttpUtil.senOkHttpRequest(RequestMethod.POST, statusUri, headList, null,
                object : RequestCallback {
                    override fun onSuccess(call: Call, response: Response) {
                        val responseData = response.body()?.string()
                        var mccMncUrl: RunestoneServerData?
                        var retCode = RunestoneServerError.NETWORK_ERROR
                        IaLog.d(LOG_TAG, "response code = " + response.code())
                        IaLog.d(LOG_TAG, "response data = $responseData")
                        mccMncUrl = RunestoneServerJsonHelp.parseDataFromServer(responseData)
                        mccMncUrl?.apply {
                            retCode = mccMncUrl.mResultCode
                            if (retCode == RunestoneServerError.NONE_ERROR) {
                                // The sync runs on the callback path and may start up to two more
                                // requests before responseCb receives NONE_ERROR.
                                syncLocalServerDataToCloud(context, mccMncUrl)
                            } else {
                                processServerResponseErrorCode(context, ServerApiType.SERVER_API_STATUS,  mccMncUrl)
                            }
                        }
                        responseCb?.rubinServerManagerResponse(retCode)
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        IaLog.e(LOG_TAG, "process http failed")
                        responseCb?.rubinServerManagerResponse(RunestoneServerError.NETWORK_ERROR)
                    }
                }, 0, statusBody)

        return true
    }

    /**
     * Sends DELETE to "<base><runestoneId>/delete". On success, inference data is removed locally,
     * and the server may hand back a replacement id.
     */
    fun doErase(context: Context, saToken: String, domainUrl: String, runestoneId: String, responseCb: runestoneServerManagerResponseCb?): Boolean {
        IaLog.d(LOG_TAG, "[doErase] start")
        if (saToken.isEmpty() || domainUrl.isEmpty() || runestoneId.isEmpty()) {
            IaLog.e(LOG_TAG, "[doErase] the input parameter is not valid")
            return false
        }

        val headList = HashMap<String, String>()
        getHeaderList(context, headList)
        val eraseUri = constructDomainUrl(domainUrl) + runestoneId + REQ_SUB_DEL_URL
        val eraseBody = RunestoneServerJsonGenerator.getEraseBody()

        IaLog.d(LOG_TAG, "doErase uri = $eraseUri")
        IaLog.d(LOG_TAG, "doErase body = $eraseBody")

        HttpUtil.senOkHttpRequest(RequestMethod.DELETE, eraseUri, headList, null,
                object : RequestCallback {
                    override fun onSuccess(call: Call, response: Response) {
                        val responseData = response.body()?.string()
                        var mccMncUrl: RunestoneServerData?
                        var retCode = RunestoneServerError.NETWORK_ERROR
                        IaLog.d(LOG_TAG, "response code = " + response.code())
                        IaLog.d(LOG_TAG, "response data = $responseData")
                        mccMncUrl = RunestoneServerJsonHelp.parseDataFromServer(responseData)
                        mccMncUrl?.apply {
                            retCode = mccMncUrl.mResultCode
                            if (retCode == RunestoneServerError.NONE_ERROR) {
                                // The stored id is replaced only when the reply carries a
                                // non-empty one; otherwise the current id is kept.
                                if (mccMncUrl.mRunestoneId.length > 0) {
                                    IaLog.d(LOG_TAG, "the new runestone id: ${mccMncUrl.mRunestoneId}")
                                    PreferenceKeyManager.setRunestoneIdToPreference(context, mccMncUrl.mRunestoneId)
                                }
                                // Inference table data is cleared on every NONE_ERROR, whether or
                                // not a new id arrived.
                                DBTableInfoRetrieve.deleteInferenceTableData(context)
                            }else {
                                processServerResponseErrorCode(context, ServerApiType.SERVER_API_ERASE,  mccMncUrl)
                            }
                        }
                        responseCb?.rubinServerManagerResponse(retCode)
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        IaLog.e(LOG_TAG, "process http failed")
                        responseCb?.rubinServerManagerResponse(RunestoneServerError.NETWORK_ERROR)
                    }
                }, 0, eraseBody)

        return true
    }

    /**
     * Fetches the domain mapping from a fixed config URL and stores the domain chosen for
     * mobileMcc. The policy time is saved before the request, so a failed fetch still counts as an
     * update. ServerConfig.SERVER_STATUS is force-unwrapped, so a null value throws before any
     * request is sent.
     */
    fun getDomainPolicy(context: Context, mobileMcc: String, responseCb: runestoneServerManagerResponseCb?) {
        IaLog.d(LOG_TAG, "get domain mapping info from server side")
        PreferenceKeyManager.setRunestonePolicyUpdateTimeToPreference(context, TimeUtils.getCurrentTimeInMillisecond())
        // This call sends no headers and no body, and passes 3 as the argument after the callback.
        HttpUtil.senOkHttpRequest(RequestMethod.GET, ServerConfig.SERVER_STATUS!!.serverUrl, null, null,
                object : RequestCallback {
                    override fun onSuccess(call: Call, response: Response) {
                        val responseData = response.body()?.string()
                        IaLog.i(LOG_TAG, "response code = " + response.code())
                        // Unlike the per-user calls, success here depends on the HTTP status being
                        // exactly 200, because the reply is an encoded document, not a parsed
                        // result code.
                        if (response.code() == 200) {
                            IaLog.d(LOG_TAG, "in own callback http rsp = $responseData")
                            responseData?.let {
                                // The body is Base64-decoded first; both the MCC lookup and the
                                // white-list parse read the decoded text.
                                val decodeString = Base64Util.decodeString(it)
                                IaLog.d(LOG_TAG, "decode data = $decodeString")
                                val domainUrl = RunestoneServerJsonHelp.parseDomainWithSpecificMcc(decodeString, mobileMcc)
                                RunestoneServerJsonHelp.parseWhiteListFromDomainInfo(context, decodeString)
                                PreferenceKeyManager.setMobileServiceMccToPreference(context, mobileMcc)
                                // The MCC and its domain are saved together, so later reads of the
                                // domain URL match the stored MCC.
                                PreferenceKeyManager.setDomainUrlToPreference(context, domainUrl)
                                IaLog.d(LOG_TAG, "mcc :$mobileMcc")
                                IaLog.d(LOG_TAG, "domain url :$domainUrl")
                            }
                            // Also reached when the body is null; in that case nothing is stored
                            // but NONE_ERROR is still reported.
                            responseCb?.rubinServerManagerResponse(RunestoneServerError.NONE_ERROR)
                        } else {
                            IaLog.e(LOG_TAG, "the response code error")
                            responseCb?.rubinServerManagerResponse(RunestoneServerError.NETWORK_ERROR)
                        }
                    }

                    override fun onFailure(call: Call, e: IOException) {
                        IaLog.e(LOG_TAG, "process http failed when get domain policy info")
                        responseCb?.rubinServerManagerResponse(RunestoneServerError.NETWORK_ERROR)
                    }
                }, 3)
    }
}

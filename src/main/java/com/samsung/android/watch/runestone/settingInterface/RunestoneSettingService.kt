/*
 * Serves as the bridge between a settings screen and the service. It reads status flags from
 * preferences, fills caller-supplied lists from the supported-app and sensitive-info databases,
 * and resumes, pauses and erases through the SA token and server calls. Results mostly go back to
 * settings as EventBus events, posted on the main looper after a delay, so they arrive after the
 * calling method has returned. Resuming is a chain of asynchronous steps: token refresh, TNC
 * check, domain policy fetch, then privacy policy or registration. Each step either runs the
 * method again with a higher retry count or ends in one shared completion handler that writes
 * preferences and notifies listeners.
 */
package com.samsung.android.watch.runestone.settingInterface

import android.content.Context
import android.os.Handler
import android.os.Looper

import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.databaseManager.accessControl.SensitiveInfoDataBase
import com.samsung.android.watch.runestone.databaseManager.accessControl.SupportAppDataBase
import com.samsung.android.watch.runestone.samsungAccount.AccountUtil
import com.samsung.android.watch.runestone.samsungAccount.RunestoneSAManager
import com.samsung.android.watch.runestone.samsungAccount.RunestoneTaskManager
import com.samsung.android.watch.runestone.samsungAccount.SAResult
import com.samsung.android.watch.runestone.serverinterface.RunestoneServerError
import com.samsung.android.watch.runestone.serverinterface.RunestoneServerManager
import com.samsung.android.watch.runestone.serverinterface.runestoneServerManagerResponseCb
import com.samsung.android.watch.runestone.serverinterface.sensitiveInfo
import com.samsung.android.watch.runestone.serverinterface.supportedApp
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.RunestoneInternerError
import com.samsung.android.watch.runestone.utils.RunestoneUtils
import com.samsung.android.watch.runestone.utils.SensitiveInfoType

import org.greenrobot.eventbus.EventBus

object RunestoneSettingService {

    val LOG_TAG = "RUNESTONE-SETTING-SERVICE"
    
    fun getRunestoneStatus(context: Context): Boolean{
        return PreferenceKeyManager.getRunestoneStatusFromPreference(context)
    }

    fun getSAStatus(context: Context): Boolean{
        return PreferenceKeyManager.getRunestoneSALoginStatusFromPreference(context)
    }

    fun getSATNCStatus(context: Context): Boolean{
        return PreferenceKeyManager.getRunestoneSATnCFromPreference(context)
    }

    /**
     * Passes the application context rather than the caller's context to the database read, and
     * appends the rows to the list the caller passes in.
     */
    fun getCustomizedApps(context: Context, apps: ArrayList<supportedApp>) {
        SupportAppDataBase.getInstance().readSupportedAppList(context.applicationContext, apps)
    }

    /**
     * Appends every stored sensitive item to the given list; the caller owns the list and should
     * pass it empty if duplicates matter.
     */
    fun getDataManagement(context: Context, sensitiveList: ArrayList<sensitiveInfo>) {
        SensitiveInfoDataBase.getInstance(context).readSensitiveInfoList(sensitiveList)
    }

    /**
     * The Handler is bound to the main looper, so this can be called from any thread, including
     * server callbacks. The StatusChangedEvent is posted from the main thread about 500 ms later.
     */
    fun sendRunestoneStatusChangedEventToSetting(errorCode: RunestoneInternerError){
        Handler(Looper.getMainLooper()).postDelayed(Runnable{
            EventBus.getDefault().post(StatusChangedEvent(errorCode))
        }, 500)
    }

    /**
     * Single completion point for every resume outcome. On success it stores running = true,
     * paused = false and the companion-mode-before flag, then tells context analysis and the apps.
     * On failure it only writes status = false and sends the RESET event when the status was true
     * before, so repeated failures do not emit repeated reset events. Either way the optional
     * callback runs first, synchronously, and the settings event follows about 500 ms later.
     */
    private fun handleResumeRunestoneResult(context: Context, errorCode: RunestoneInternerError, responseCb: runestoneSettingServiceResponseCb?){
        if (errorCode == RunestoneInternerError.NONE_ERROR){

            // notify that display Runestone menu
            if (!PreferenceKeyManager.getRunestoneDisplayMenuFromPreference(context)){
                // The display-menu event fires only once, while the preference is still false; the
                // preference is set right below. Its 1000 ms delay is longer than the 500 ms used
                // for the status event at the end of this method, so settings normally sees the
                // status change first.
                Handler(Looper.getMainLooper()).postDelayed(Runnable {
                    EventBus.getDefault().post(DisplayNotificationEvent(true))
                }, 1000)
                // save notification into preference
                PreferenceKeyManager.setRunestoneDisplayMenuToPreference(context, true)
                // send menu display status to app
                RunestoneUtils.sendMenuDisplayStatusToApp(context, true)
            }

            // save status
            PreferenceKeyManager.setRunestoneStatusToPreference(context, true)
            PreferenceKeyManager.setRunestonePausedToPreference(context, false)
            PreferenceKeyManager.setRunestoneCompanionModeBeforeToPreference(context, true)

            // notify context analysis || start to analyze the new situation
            AnalysisEventHelper.notifyCommonEvent(context,  "com.samsung.runestone.contextanalytics.analyzers.EVENT_RUNESTONE_SERVICE_STATUS_CHANGED", "RUNESTONE_SERVICE_RESUME")

            // send runestone service status to companion mode || send runestone enable to app
            RunestoneUtils.sendRunestoneStatesToApp(context, true)

            // send country context to apps
            RunestoneUtils.sendCountryContextToApps(context)
        }
        else{
            // reset status
            val prevStatus = PreferenceKeyManager.getRunestoneStatusFromPreference(context)
            // Guards against overwriting and re-announcing a status that was already off.
            if (prevStatus){
                PreferenceKeyManager.setRunestoneStatusToPreference(context, false)
                // notify context analysis || start to analyze the new situation
                AnalysisEventHelper.notifyCommonEvent(context, "com.samsung.runestone.contextanalytics.analyzers.EVENT_RUNESTONE_SERVICE_STATUS_CHANGED", "RUNESTONE_SERVICE_RESET")
            }
        }

        // The callback gets the same error code that is later carried by the StatusChangedEvent.
        responseCb?.runestoneSettingServiceResponse(errorCode)
        sendRunestoneStatusChangedEventToSetting(errorCode)
    }
    /**
     * Returns before the outcome is known whenever a token refresh or server request is started;
     * the result arrives through responseCb and the StatusChangedEvent. retryCount counts the
     * re-entries caused by a token refresh or a domain policy fetch. For example, 0 refreshes the
     * token and re-enters with 1, which fetches the domain policy and re-enters with 2, and then
     * the request goes out. A further re-entry with 3 stops with UNKNOWN_REASON_ERROR.
     */
    fun resumeRunestoneService(context: Context, retryCount: Int = 0, responseCb: runestoneSettingServiceResponseCb? = null){
        IaLog.d(LOG_TAG, "ENTER")

        // get SA manager instance
        val saManager = RunestoneSAManager.getInstance(context)
        if (saManager == null){
            IaLog.e(LOG_TAG, "SA manager is empty")
            handleResumeRunestoneResult(context, RunestoneInternerError.UNKNOWN_REASON_ERROR, responseCb)
            return
        }

        // Checked only after the SA manager lookup, so a missing manager reports failure even on a
        // retry pass.
        if (retryCount == 3){
            IaLog.e(LOG_TAG, "reach the retry count")
            handleResumeRunestoneResult(context, RunestoneInternerError.UNKNOWN_REASON_ERROR, responseCb)
            return
        }

        // get exist token
        val token = saManager.token

        // The rest of this method runs only with a usable token. A refresh job of type "type_auth"
        // is queued, and the method returns at once. A successful refresh re-enters with
        // retryCount + 1. A failed refresh is reported as NETWORK_ERROR.
        if (token.isTokenExpired() || !token.isTokenValid()){
            IaLog.w(LOG_TAG, "token is invalid or expired!, to refresh!")

            // refresh samsung token
            val runestoneTaskManager = RunestoneTaskManager.instance
            runestoneTaskManager!!.addJob(context, "type_auth", object : SAResult(){
                override fun onFinished(errorCode: RunestoneInternerError) {
                    if (errorCode == RunestoneInternerError.NONE_ERROR){
                        IaLog.d(LOG_TAG, "continue to resume service")
                        // continue to resume service
                        resumeRunestoneService(context, retryCount + 1, responseCb)
                    }
                    else{
                        IaLog.e(LOG_TAG, "failed to refresh token")
                        handleResumeRunestoneResult(context, RunestoneInternerError.NETWORK_ERROR, responseCb)
                        return
                    }
                }
            })
            return
        }

        // check TNC agree status
        if (AccountUtil.isTNCTurnOn(context)){
            // Only reached when TNC is on; without it no server call is made.
            val domainUrl = PreferenceKeyManager.getDomainUrlFromPreference(context)

            // Without a domain URL no privacy or registration request can be built, so the domain
            // policy is fetched first and the whole method re-runs. If the URL is still empty
            // after the fetch, each pass fetches again until the retry limit ends the chain.
            if (domainUrl.isEmpty()){
                IaLog.d(LOG_TAG, "domainUrl is empty")

                var mcc = PreferenceKeyManager.getMobileMccFromPreference(context)

                // An empty string here means no MCC was ever stored, unlike the "empty_mcc" marker
                // handled below.
                if (mcc.isEmpty()){
                    IaLog.e(LOG_TAG, "mcc is empty, mobile never connected to watch")
                    handleResumeRunestoneResult(context, RunestoneInternerError.UNKNOWN_REASON_ERROR, responseCb)
                    return
                }

                // "empty_mcc" marks an MCC the mobile sent with no value. The MCC from the SA
                // account is used instead. If that is also empty, the marker itself is passed on
                // to getDomainPolicy.
                if (mcc == "empty_mcc"){
                    IaLog.e(LOG_TAG, "the mcc which received from mobile is empty, to get samsung account mcc")
                    mcc = AccountUtil.getSAMcc(context)
                    if (mcc.isEmpty()){
                        mcc = "empty_mcc"
                    }
                }

                // check domain policy
                RunestoneServerManager.getDomainPolicy(context, mcc, object : runestoneServerManagerResponseCb(){
                    override fun rubinServerManagerResponse(errorCode: RunestoneServerError) {
                        IaLog.d(LOG_TAG, "server error code: " + errorCode)
                        if (errorCode == RunestoneServerError.NONE_ERROR){
                            // resume again
                            resumeRunestoneService(context, retryCount + 1, responseCb)
                        }
                        else{
                            IaLog.e(LOG_TAG, "get domain policy failed")
                            handleResumeRunestoneResult(context, RunestoneInternerError.NETWORK_ERROR, responseCb)
                            return
                        }
                    }
                })

                return
            }

            // check runestone Id
            val runestoneId = PreferenceKeyManager.getRunestoneIdFromPreference(context)

            // A stored id means the device was registered before, so only the privacy policy is
            // checked; otherwise the server registration is done now.
            if (runestoneId.isNotEmpty()){

                RunestoneServerManager.getPrivacyPolicy(context, token.mSaToken, domainUrl, runestoneId, object :
                    runestoneServerManagerResponseCb() {
                    override fun rubinServerManagerResponse(errorCode: RunestoneServerError) {
                        // Only a clean response counts as a successful resume; other codes besides
                        // the two no-such-user codes become NETWORK_ERROR.
                        if (errorCode == RunestoneServerError.NONE_ERROR) {
                            handleResumeRunestoneResult(context, RunestoneInternerError.NONE_ERROR, responseCb)
                        }
                        else if (errorCode == RunestoneServerError.RSC_4061_ERROR || errorCode == RunestoneServerError.RSC_4060_ERROR) {
                            // no result is reported here; the server registration is expected to run again
                            IaLog.e(LOG_TAG, "no such user error, wait to register server again!")
                            return
                        } else {
                            handleResumeRunestoneResult(context, RunestoneInternerError.NETWORK_ERROR, responseCb)
                            return
                        }
                    }
                })
            }
            else{
                // A successful registration is treated as a successful resume; any error code
                // becomes NETWORK_ERROR.
                RunestoneServerManager.RegisterRunestoneServer(context, token.mSaToken, domainUrl, object:
                    runestoneServerManagerResponseCb(){
                    override fun rubinServerManagerResponse(errorCode: RunestoneServerError) {
                        if (errorCode == RunestoneServerError.NONE_ERROR){
                            handleResumeRunestoneResult(context, RunestoneInternerError.NONE_ERROR, responseCb)
                        }
                        else{
                            handleResumeRunestoneResult(context, RunestoneInternerError.NETWORK_ERROR, responseCb)
                            return
                        }
                    }
                })

            }
        }
        else{
            // TNC off is reported with its own error code so settings can tell it apart from
            // network failures.
            IaLog.e(LOG_TAG, "TNC not agreed")
            handleResumeRunestoneResult(context, RunestoneInternerError.SAMSUNG_ACCOUNT_TNC_NOT_TRUN_ON, responseCb)
            return
        }

        // Reached only after a privacy policy or registration request has been started, not after
        // it completes.
        IaLog.d(LOG_TAG, "LEAVE")
    }

    /**
     * Works synchronously and always returns true. Unlike resume, it leaves the display-menu and
     * companion-mode-before preferences as they are and does not contact the server.
     */
    fun pauseRunestoneService(context: Context): Boolean{
        IaLog.d(LOG_TAG, "ENTER")

        // send runestone status to runestone_companionmode before setting status
        RunestoneUtils.sendRunestoneStatesToApp(context, false)

        // notify context analysis || start to analyze the new situation
        AnalysisEventHelper.notifyCommonEvent(context, "com.samsung.runestone.contextanalytics.analyzers.EVENT_RUNESTONE_SERVICE_STATUS_CHANGED", "RUNESTONE_SERVICE_PAUSE")

        // set preference
        PreferenceKeyManager.setRunestoneStatusToPreference(context, false)
        // Paused = true together with status = false separates a pause by the user from a failed
        // resume, which only clears the status.
        PreferenceKeyManager.setRunestonePausedToPreference(context, true)

        // send event to setting
        sendRunestoneStatusChangedEventToSetting(RunestoneInternerError.NONE_ERROR)

        IaLog.d(LOG_TAG, "LEAVE")

        return true
    }

    /**
     * The type tells the event's receivers which list changed: this file passes 0 for supported
     * apps and 1 for sensitive-info items. The event is posted on the main looper after about 500
     * ms.
     */
    fun sendDataItemChangedToSetting(item: String, value: Boolean, type: Int){
        Handler(Looper.getMainLooper()).postDelayed(Runnable{
            EventBus.getDefault().post(DataItemChanged(item, value, type))
        }, 500)
    }

    /**
     * Synchronized on this object, so two toggles cannot interleave their read-modify-write of the
     * whole app list. The loop does not break, so every entry with a matching package name is
     * updated.
     */
    @Synchronized
    public fun setCustomizedAppItem(context: Context, uiPackageName: String, value: Boolean){
        IaLog.d(LOG_TAG, "ENTER")
        IaLog.d(LOG_TAG, "package: " + uiPackageName + ", value: " + value)
        val supportAppList: ArrayList<supportedApp> = ArrayList()
        SupportAppDataBase.getInstance().readSupportedAppList(context, supportAppList)

        var bUpdated = false

        for (app in supportAppList){
            if (app.mUiPackageName == uiPackageName){
                if (app.mIsSupported == value){
                    IaLog.d(LOG_TAG, "the value is same with local!")
                    continue
                }

                app.mIsSupported = value
                bUpdated = true
            }
        }

        // False both when no entry matches and when every match already holds the value. For
        // example, setting true on an app already true logs "failed to found" and sends no event.
        if (!bUpdated){
            IaLog.e(LOG_TAG, "failed to found the package: " + uiPackageName)
            return
        }

        // update db
        SupportAppDataBase.getInstance().updateSupportedAppList(context, supportAppList)

        // send update event to setting
        sendDataItemChangedToSetting(uiPackageName, value, 0)

        IaLog.d(LOG_TAG, "LEAVE")
    }

    /**
     * Also synchronized on this object. Unlike the app setter, it stops at the first matching item
     * and returns silently when the value is unchanged, so no database write and no event happen
     * then.
     */
    @Synchronized
    public fun setDataManagementItem(context: Context, itemName: String, value: Boolean){
        IaLog.d(LOG_TAG, "ENTER")
        IaLog.d(LOG_TAG, "package: " + itemName + ", value: " + value)

        val sensitiveInfoList: ArrayList<sensitiveInfo> = ArrayList()
        SensitiveInfoDataBase.getInstance(context).readSensitiveInfoList(sensitiveInfoList)

        var targetItem: sensitiveInfo? = null

        for (app in sensitiveInfoList){
            if (app.mItem == itemName){
                if (app.mValue == value){
                    IaLog.d(LOG_TAG, "the value is same with local!")
                    return
                }

                app.mValue = value
                targetItem = app
                break
            }
        }

        if (targetItem == null){
            IaLog.e(LOG_TAG, "failed to found the item: " + itemName)
            return
        }

        // update db
        SensitiveInfoDataBase.getInstance(context).clearSensitiveInfo()
        SensitiveInfoDataBase.getInstance(context).insertSensitiveList(sensitiveInfoList)

        // save to preference
        if (itemName == "LC"){
            PreferenceKeyManager.setSensitiveInfoStatusToPreference(context, SensitiveInfoType.LC, value)
        }
        else{
            IaLog.e(LOG_TAG, "the item not supported")
        }

        // send update event to setting
        sendDataItemChangedToSetting(itemName, value, 1)

        IaLog.d(LOG_TAG, "LEAVE")
    }

    /**
     * Same delayed main-looper posting as the status event, but carries an EraseStatusEvent.
     */
    public fun sendEraseResultToSetting(errorCode: RunestoneInternerError){
        Handler(Looper.getMainLooper()).postDelayed(Runnable{
            EventBus.getDefault().post(EraseStatusEvent(errorCode))
        }, 500)
    }

    /**
     * Result goes only to settings through EraseStatusEvent; there is no callback. The retry limit
     * is 2, so at most two token refreshes are tried: 0 refreshes and re-enters with 1, 1 can
     * refresh once more, and a re-entry with 2 fails. Every failure is reported as
     * UNKNOWN_REASON_ERROR, including a failed refresh.
     */
    fun eraseData(context: Context, retryCount: Int = 0){
        IaLog.d(LOG_TAG, "ENTER")

        val saManager = RunestoneSAManager.getInstance(context)
        if (saManager == null){
            IaLog.e(LOG_TAG, "SA manager is empty")
            sendEraseResultToSetting(RunestoneInternerError.UNKNOWN_REASON_ERROR)
            return
        }

        if (retryCount == 2){
            sendEraseResultToSetting(RunestoneInternerError.UNKNOWN_REASON_ERROR)
            return
        }

        // get exist token
        val token = saManager.token

        if (token.isTokenExpired() || !token.isTokenValid()) {
            IaLog.w(LOG_TAG, "token is invalid or expired!, to refresh!")
            // auth again
            val runestoneTaskManager = RunestoneTaskManager.instance

            runestoneTaskManager!!.addJob(context, "type_auth", object : SAResult(){
                override fun onFinished(errorCode: RunestoneInternerError) {
                    if (errorCode == RunestoneInternerError.NONE_ERROR){
                        IaLog.d(LOG_TAG, "continue to resume service")
                        // retry the erase with the refreshed token
                        eraseData(context, retryCount + 1)
                    }
                    else{
                        IaLog.e(LOG_TAG, "failed to refresh token")
                        sendEraseResultToSetting(RunestoneInternerError.UNKNOWN_REASON_ERROR)
                        return
                    }
                }
            })
            return
        }

        val domainUrl = PreferenceKeyManager.getDomainUrlFromPreference(context)

        // Unlike resume, a missing domain URL is not fetched here; erase fails at once.
        if (domainUrl.isEmpty()){
            IaLog.d(LOG_TAG, "domainUrl is empty")
            sendEraseResultToSetting(RunestoneInternerError.UNKNOWN_REASON_ERROR)
            return
        }

        // check runestone Id
        val runestoneId = PreferenceKeyManager.getRunestoneIdFromPreference(context)

        // A missing id means the device was never registered, so there is nothing on the server to
        // erase.
        if (runestoneId.isEmpty()){
            IaLog.d(LOG_TAG, "runestone id is empty")
            sendEraseResultToSetting(RunestoneInternerError.UNKNOWN_REASON_ERROR)
            return
        }

        // Any server code other than NONE_ERROR is collapsed into UNKNOWN_REASON_ERROR.
        RunestoneServerManager.doErase(context, token.mSaToken, domainUrl, runestoneId, object:
        runestoneServerManagerResponseCb(){
            override fun rubinServerManagerResponse(errorCode: RunestoneServerError) {
                IaLog.d(LOG_TAG, "erase error code: " + errorCode)
                if (errorCode == RunestoneServerError.NONE_ERROR){
                    sendEraseResultToSetting(RunestoneInternerError.NONE_ERROR)
                }
                else{
                    sendEraseResultToSetting(RunestoneInternerError.UNKNOWN_REASON_ERROR)
                }
            }
        })

        // Logged once the erase request is sent, before its response arrives.
        IaLog.d(LOG_TAG, "LEAVE")
    }
}

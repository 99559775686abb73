/*
 * Reads and writes the watch service's persistent settings through PreferencesUtil and keeps every
 * key name in one place. Each setter logs the new value and stores it. Each getter reads with a
 * fixed default (false, 3, -1L, 0L or an empty string) and logs the result. String getters turn a
 * null from PreferencesUtil into a NullPointerException, so callers receive a non-null String or
 * an exception. The sensitive-info methods pick their key from a SensitiveInfoType, and
 * removeAllPreferenceInfo resets a subset of the keys.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Context

/**
 * Key names for the per-type sensitive-info flags. The when blocks in
 * setSensitiveInfoStatusToPreference and getSensitiveInfoStatusFromPreference map LC, KW, RL, CM
 * and EV to these names.
 */
val SENSITIVE_INFO_NAME_LC = "runestone-si-LC"
val SENSITIVE_INFO_NAME_CM = "runestone-si-CM"
val SENSITIVE_INFO_NAME_KW = "runestone-si-KW"
val SENSITIVE_INFO_NAME_UR = "runestone-si-UR"
val SENSITIVE_INFO_NAME_EV = "runestone-si-EV"
val SENSITIVE_INFO_NAME_RL = "runestone-si-RL"

object PreferenceKeyManager {
    val LOG_TAG: String = "RUNESTONE-PREFERENCE-KEY-MANAGER"
    /**
     * Each value below is the literal key in storage. Changing its text leaves previously written
     * data under the old key, where no getter reads it.
     */
    val RUNESTONE_COMPANION_MODE_BEFORE = "runestone_companion_mode_before"
    val RUNESTONE_MODE = "runestone_connect_mode"
    val IS_RUNESTONE_ENABLED = "is_runestone_enabled"
    val IS_RUNESTONE_PAUSED = "is_runestone_paused"
    val RUNESTONE_IS_MOBILE_RUNNING = "is_runestone_mobile_running"
    val RUNESTONE_MOBILE_SERVICE_VERSION = "runestone_mobile_service_version"
    val RUNESTONE_MOBILE_MCC = "runestone_mobile_mcc"
    /**
     * Stores the time handled by setLatestRunestoneSyncTimeToPreference and
     * getLatestRunestoneSyncTimeFromPreference.
     */
    val RUNESTONE_OFFLINE_TIME = "runestone_offline_time"
    val KEY_RUNESTONE_RECEIVED_WAKEUP_TIME = "runestone_received_wakeup_time"
    val RUNESTONE_DOMAIN_URL_INFO = "runestone_domain_url_info"
    val RUNESTONE_UNIQUE_ID = "runestone_unique_id"
    val RUNESTONE_SA_APPID_ALIAS = "sa_appid_alias"
    val RUNESTONE_SA_USERID_ALIAS = "sa_userid_alias"
    val RUNESTONE_SA_AUTHTOKEN_ALIAS = "sa_authtoken_alias"
    val RUNESTONE_SA_AUTH_ALIAS = "sa_authserverurl_alias"
    val RUNESTONE_SA_APISERVERURL_ALIAS = "sa_apiserverurl_alias"
    val RUNESTONE_SA_TOKENCREATETIME_ALIAS = "sa_tokencreatetime_alias"
    val RUNESTONE_SA_TOKENEXPIRESTIME_ALIAS = "sa_tokenexpirestime_alias"
    val RUNESTONE_SA_TNC_ALIAS = "sa_tnc_alias"
    val RUNESTONE_SA_LOGIN_STATUS_ALIAS = "sa_login_status_alias"
    val RUNESTONE_SA_MCC_CODE = "sa_mcc_code"
    val RUNESTONE_DISPLAY_MENU_STATUS: String = "runestone_menu_dispaly_status"
    val RUNESTONE_ENABLE_TIME: String = "runestone_enabled_time"
    val RUNESTONE_DISABLE_TIME: String = "runestone_disable_time"
    val RUNESTONE_APP_LAST_LOGGING_TIME: String = "app_last_logging_time"
    val RUNESTONE_POLICY_LAST_UPDATE_TIME: String = "runestone_policy_last_update_time"
    val RUNESTONE_STATUS_LAST_UPDATE_TIME: String = "runestone_status_last_update_time"
    val RUNESTONE_SA_STATUS_LOGGING_TIME: String =
        "runestone_sa_status_logging_time"
    val RUNESTONE_SLEEP_DETECTOR_LATEST_SLEEP_TIME: String =
        "runestone_sleep_detector_latest_sleep_time"
    val RUNESTONE_SEND_COUNTRY_CONTEXT_TO_APP_STATUS =
        "runestone_send_country_event_status"
    val RUNESTONE_BT_CONNECT_STATUS: String = "runestone_bt_connect_status"
    val RUNESTONE_LATEST_STATUS_SYNC_TO_PHONE: String =
        "runestone_latest_status_sync_to_phone"

    /**
     * Reads false when nothing was stored, including after removeAllPreferenceInfo clears this
     * key.
     */
    fun getRunestoneCompanionModeBeforeFromPreference(context: Context): Boolean {
        val curStatus: Boolean =
            PreferencesUtil.getBoolean(context, RUNESTONE_COMPANION_MODE_BEFORE, false)
        IaLog.d(LOG_TAG, "get RUNESTONE_COMPANION_MODE_BEFORE = $curStatus")
        return curStatus
    }

    fun setRunestoneCompanionModeBeforeToPreference(context: Context, status: Boolean) {
        IaLog.d(LOG_TAG, "set RUNESTONE_COMPANION_MODE_BEFORE = $status")
        PreferencesUtil.put(
            context,
            RUNESTONE_COMPANION_MODE_BEFORE, status
        )
    }

    /**
     * Returns 3 when no mode was stored, so a fresh install or a call after
     * removeAllPreferenceInfo reads 3, not 0.
     */
    fun getRunestoneModeFromPreference(context: Context): Int {
        val curStatus: Int =
            PreferencesUtil.getInt(context, RUNESTONE_MODE, 3)
        IaLog.d(LOG_TAG, "get RUNESTONE_MODE = $curStatus")
        return curStatus
    }

    fun setRunestoneModeToPreference(context: Context, mode: Int) {
        IaLog.d(LOG_TAG, "set RUNESTONE_MODE = $mode")
        PreferencesUtil.put(context, RUNESTONE_MODE, mode)
    }

    /**
     * Defaults to false, so the service reads as disabled until setRunestoneStatusToPreference
     * writes true.
     */
    fun getRunestoneStatusFromPreference(context: Context): Boolean {
        val curStatus: Boolean =
            PreferencesUtil.getBoolean(context, IS_RUNESTONE_ENABLED, false)
        IaLog.d(LOG_TAG, "get IS_RUNESTONE_ENABLED = $curStatus")
        return curStatus
    }

    fun setRunestoneStatusToPreference(context: Context, status: Boolean) {
        IaLog.d(LOG_TAG, "set IS_RUNESTONE_ENABLED = $status")
        PreferencesUtil.put(context, IS_RUNESTONE_ENABLED, status)
    }

    /**
     * removeAllPreferenceInfo does not clear this key, so the last written value survives a reset.
     */
    fun getLatestSyncToMobileStatus(context: Context): Boolean {
        val curStatus: Boolean =
            PreferencesUtil.getBoolean(context, RUNESTONE_LATEST_STATUS_SYNC_TO_PHONE, false)
        IaLog.d(LOG_TAG, "get RUNESTONE_LATEST_STATUS_SYNC_TO_PHONE = $curStatus")
        return curStatus
    }

    fun setLatestSyncToMobileStatus(context: Context, status: Boolean) {
        IaLog.d(LOG_TAG, "set RUNESTONE_LATEST_STATUS_SYNC_TO_PHONE = $status")
        PreferencesUtil.put(context, RUNESTONE_LATEST_STATUS_SYNC_TO_PHONE, status)
    }

    /**
     * Defaults to false; removeAllPreferenceInfo clears this key as well.
     */
    fun getRunestonePausedFromPreference(context: Context): Boolean {
        val curStatus: Boolean = PreferencesUtil.getBoolean(context, IS_RUNESTONE_PAUSED, false)
        IaLog.d(LOG_TAG, "get IS_RUNESTONE_PAUSED = $curStatus")
        return curStatus
    }

    fun setRunestonePausedToPreference(context: Context, status: Boolean) {
        IaLog.d(LOG_TAG, "set IS_RUNESTONE_PAUSED = $status")
        PreferencesUtil.put(context, IS_RUNESTONE_PAUSED, status)
    }

    fun getRunestoneIsMobileRunningFromPreference(context: Context): Boolean {
        val curStatus: Boolean =
            PreferencesUtil.getBoolean(context, RUNESTONE_IS_MOBILE_RUNNING, false)
        IaLog.d(LOG_TAG, "get RUNESTONE_IS_MOBILE_RUNNING = $curStatus")
        return curStatus
    }

    /**
     * Writes the same RUNESTONE_IS_MOBILE_RUNNING key that
     * getRunestoneIsMobileRunningFromPreference reads.
     */
    fun setRunestoneIsRuningMobileFromPreference(context: Context, status: Boolean) {
        IaLog.d(LOG_TAG, "set RUNESTONE_IS_MOBILE_RUNNING = $status")
        PreferencesUtil.put(context, RUNESTONE_IS_MOBILE_RUNNING, status)
    }

    fun setSensitiveInfoStatusToPreference(
        context: Context,
        infoType: SensitiveInfoType, status: Boolean
    ) {
        // infoName stays the empty string for any type not listed, so the else branch stores the
        // flag under an empty key.
        var infoName: String = ""
        when (infoType) {
            SensitiveInfoType.LC -> {
                infoName = SENSITIVE_INFO_NAME_LC
            }

            SensitiveInfoType.KW -> {
                infoName = SENSITIVE_INFO_NAME_KW
            }

            SensitiveInfoType.RL -> {
                infoName = SENSITIVE_INFO_NAME_RL
            }

            SensitiveInfoType.CM -> {
                infoName = SENSITIVE_INFO_NAME_CM
            }

            SensitiveInfoType.EV -> {
                infoName = SENSITIVE_INFO_NAME_EV
            }

            else -> {}
        }
        // Example: EV with status true writes true under "runestone-si-EV".
        PreferencesUtil.put(context, infoName, status)
    }

    /**
     * Uses the same type-to-name mapping as the setter; both blocks must change together, or reads
     * and writes stop meeting on one key.
     */
    fun getSensitiveInfoStatusFromPreference(
        context: Context,
        infoType: SensitiveInfoType
    ): Boolean {
        var infoName: String = ""
        when (infoType) {
            SensitiveInfoType.LC -> {
                infoName = SENSITIVE_INFO_NAME_LC
            }

            SensitiveInfoType.KW -> {
                infoName = SENSITIVE_INFO_NAME_KW
            }

            SensitiveInfoType.RL -> {
                infoName = SENSITIVE_INFO_NAME_RL
            }

            SensitiveInfoType.CM -> {
                infoName = SENSITIVE_INFO_NAME_CM
            }

            SensitiveInfoType.EV -> {
                infoName = SENSITIVE_INFO_NAME_EV
            }

            else -> {}
        }

        // Returns false for a type never set, and for any unlisted type that falls to the empty
        // key.
        val curStatus: Boolean = PreferencesUtil.getBoolean(context, infoName, false)
        IaLog.d(LOG_TAG, "get " + infoName + " = " + curStatus)
        return curStatus
    }

    fun setMobileServiceVersionToPreference(context: Context, version: String) {
        IaLog.d(LOG_TAG, "set RUNESTONE_MOBILE_SERVICE_VERSION = " + version)
        PreferencesUtil.put(context, RUNESTONE_MOBILE_SERVICE_VERSION, version)
    }

    /**
     * Passes "" as the default. The null check covers a null returned by PreferencesUtil.getString
     * and turns it into a NullPointerException.
     */
    fun getMobileServiceVersionFromPreference(context: Context): String {
        val curVersion: String? =
            PreferencesUtil.getString(context, RUNESTONE_MOBILE_SERVICE_VERSION, "")
        IaLog.d(LOG_TAG, "get RUNESTONE_MOBILE_SERVICE_VERSION = $curVersion")
        if (curVersion == null) {
            throw NullPointerException()
        } else {
            return curVersion
        }
    }

    /**
     * This key has its own remover because removeAllPreferenceInfo leaves it in place.
     */
    fun removeMobileServiceVersionFromPreference(context: Context) {
        PreferencesUtil.remove(context, RUNESTONE_MOBILE_SERVICE_VERSION)
    }

    fun setMobileServiceMccToPreference(context: Context, mcc: String) {
        IaLog.d(LOG_TAG, "set RUNESTONE_MOBILE_MCC = " + mcc)
        PreferencesUtil.put(context, RUNESTONE_MOBILE_MCC, mcc)
    }

    /**
     * Same null handling as getMobileServiceVersionFromPreference; the MCC is not cleared by
     * removeAllPreferenceInfo.
     */
    fun getMobileMccFromPreference(context: Context): String {
        val curMcc: String? = PreferencesUtil.getString(context, RUNESTONE_MOBILE_MCC, "")
        IaLog.d(LOG_TAG, "get RUNESTONE_MOBILE_MCC = $curMcc")
        if (curMcc == null) {
            throw NullPointerException()
        } else {
            return curMcc
        }
    }

    fun setDomainUrlToPreference(context: Context, url: String) {
        IaLog.d(LOG_TAG, "set RUNESTONE_DOMAIN_URL_INFO = " + url)
        PreferencesUtil.put(context, RUNESTONE_DOMAIN_URL_INFO, url)
    }

    /**
     * Returns "" when unset; this key is among those cleared by removeAllPreferenceInfo.
     */
    fun getDomainUrlFromPreference(context: Context): String {
        val url: String? = PreferencesUtil.getString(context, RUNESTONE_DOMAIN_URL_INFO, "")
        IaLog.d(LOG_TAG, "get RUNESTONE_DOMAIN_URL_INFO = $url")
        if (url == null) {
            throw NullPointerException()
        } else {
            return url
        }
    }

    fun setLatestRunestoneSyncTimeToPreference(context: Context, curTime: Long) {
        IaLog.d(LOG_TAG, "set RUNESTONE_OFFLINE_TIME = " + curTime)
        PreferencesUtil.put(context, RUNESTONE_OFFLINE_TIME, curTime)
    }

    fun getLatestRunestoneSyncTimeFromPreference(context: Context): Long {
        // -1L marks that no sync time was stored, and it is also the value after
        // removeAllPreferenceInfo.
        val curTime = PreferencesUtil.getLong(context, RUNESTONE_OFFLINE_TIME, -1L)
        IaLog.d(LOG_TAG, "get RUNESTONE_OFFLINE_TIME = $curTime")
        return curTime
    }

    fun setReceivedWakeupTimeToPreference(context: Context, curTime: Long) {
        IaLog.d(LOG_TAG, "set KEY_RUNESTONE_RECEIVED_WAKEUP_TIME = " + curTime)
        PreferencesUtil.put(context, KEY_RUNESTONE_RECEIVED_WAKEUP_TIME, curTime)
    }

    fun getReceivedWakeupTimeFromPreference(context: Context): Long {
        // -1L is returned until a wakeup time is written or after the key is cleared.
        val curTime = PreferencesUtil.getLong(context, KEY_RUNESTONE_RECEIVED_WAKEUP_TIME, -1L)
        IaLog.d(LOG_TAG, "get KEY_RUNESTONE_RECEIVED_WAKEUP_TIME = $curTime")
        return curTime
    }

    fun setRunestoneIdToPreference(context: Context, id: String) {
        IaLog.d(LOG_TAG, "set RUNESTONE_UNIQUE_ID = $id")
        PreferencesUtil.put(context, RUNESTONE_UNIQUE_ID, id)
    }

    /**
     * Returns "" when no id was stored; removeAllPreferenceInfo clears this id.
     */
    fun getRunestoneIdFromPreference(context: Context): String {
        val id: String? = PreferencesUtil.getString(context, RUNESTONE_UNIQUE_ID, "")
        IaLog.d(LOG_TAG, "get RUNESTONE_UNIQUE_ID = $id")
        if (id == null) {
            throw NullPointerException()
        } else {
            return id
        }
    }

    fun setRunestoneSAPPIdToPreference(context: Context, appId: String) {
        IaLog.d(LOG_TAG, "set RUNESTONE_SA_APPID_ALIAS = $appId")
        PreferencesUtil.put(context, RUNESTONE_SA_APPID_ALIAS, appId)
    }

    /**
     * The SA values from here on are not cleared by removeAllPreferenceInfo.
     */
    fun getRunestoneSAAPIdFromPreference(context: Context): String {
        val id: String? = PreferencesUtil.getString(context, RUNESTONE_SA_APPID_ALIAS, "")
        IaLog.d(LOG_TAG, "get RUNESTONE_SA_APPID_ALIAS = $id")
        if (id == null) {
            throw NullPointerException()
        } else {
            return id
        }
    }

    fun setRunestoneSAUserIdToPreference(context: Context, id: String) {
        IaLog.d(LOG_TAG, "set RUNESTONE_SA_USERID_ALIAS = $id")
        PreferencesUtil.put(context, RUNESTONE_SA_USERID_ALIAS, id)
    }

    fun getRunestoneSAUserIdFromPreference(context: Context): String {
        val id: String? = PreferencesUtil.getString(context, RUNESTONE_SA_USERID_ALIAS, "")
        IaLog.d(LOG_TAG, "get RUNESTONE_SA_USERID_ALIAS = $id")
        if (id == null) {
            throw NullPointerException()
        } else {
            return id
        }
    }

    fun setRunestoneSATokenToPreference(context: Context, token: String) {
        // The token itself is never written to the log
        IaLog.d(LOG_TAG, "set RUNESTONE_SA_AUTHTOKEN_ALIAS, empty = ${token.isEmpty()}")
        PreferencesUtil.put(context, RUNESTONE_SA_AUTHTOKEN_ALIAS, token)
    }

    fun getRunestoneSATokenFromPreference(context: Context): String {
        val token: String? = PreferencesUtil.getString(context, RUNESTONE_SA_AUTHTOKEN_ALIAS, "")
        // token is nullable here, so isNullOrEmpty is used; only emptiness is logged, not the
        // value.
        IaLog.d(LOG_TAG, "get RUNESTONE_SA_AUTHTOKEN_ALIAS, empty = ${token.isNullOrEmpty()}")
        if (token == null) {
            throw NullPointerException()
        } else {
            return token
        }
    }

    fun setRunestoneSAAuthServerURLToPreference(context: Context, authUrl: String) {
        IaLog.d(LOG_TAG, "set RUNESTONE_SA_AUTH_ALIAS = $authUrl")
        PreferencesUtil.put(context, RUNESTONE_SA_AUTH_ALIAS, authUrl)
    }

    fun getRunestoneSAAuthServerURLFromPreference(context: Context): String {
        val authUrl: String? = PreferencesUtil.getString(context, RUNESTONE_SA_AUTH_ALIAS, "")
        IaLog.d(LOG_TAG, "get RUNESTONE_SA_AUTH_ALIAS = $authUrl")
        if (authUrl == null) {
            throw NullPointerException()
        } else {
            return authUrl
        }
    }

    fun setRunestoneSAAPIServerURLToPreference(context: Context, url: String) {
        IaLog.d(LOG_TAG, "set RUNESTONE_SA_APISERVERURL_ALIAS = $url")
        PreferencesUtil.put(context, RUNESTONE_SA_APISERVERURL_ALIAS, url)
    }

    fun getRunestoneSAAPIServerURLFromPreference(context: Context): String {
        val url: String? = PreferencesUtil.getString(context, RUNESTONE_SA_APISERVERURL_ALIAS, "")
        IaLog.d(LOG_TAG, "get RUNESTONE_SA_APISERVERURL_ALIAS = $url")
        if (url == null) {
            throw NullPointerException()
        } else {
            return url
        }
    }

    fun setRunestoneSATokenExpiredTimeToPreference(context: Context, time: Long) {
        // The log label omits TOKEN, but the value is stored under
        // RUNESTONE_SA_TOKENEXPIRESTIME_ALIAS.
        IaLog.d(LOG_TAG, "set RUNESTONE_SA_EXPIRESTIME_ALIAS = $time")
        PreferencesUtil.put(context, RUNESTONE_SA_TOKENEXPIRESTIME_ALIAS, time)
    }

    fun getRunestoneSATokenExpiredFromPreference(context: Context): Long {
        // Defaults to 0L, not the -1L used by the sync and update time getters, so callers must
        // test for 0 to detect an unset value.
        val time: Long = PreferencesUtil.getLong(context, RUNESTONE_SA_TOKENEXPIRESTIME_ALIAS, 0L)
        IaLog.d(LOG_TAG, "get RUNESTONE_SA_EXPIRESTIME_ALIAS = $time")
        return time
    }

    fun setRunestoneSATokenCreatedTimeToPreference(context: Context, time: Long) {
        IaLog.d(LOG_TAG, "set RUNESTONE_SA_CREATETIME_ALIAS = $time")
        PreferencesUtil.put(context, RUNESTONE_SA_TOKENCREATETIME_ALIAS, time)
    }

    fun getRunestoneSATokenCreatedFromPreference(context: Context): Long {
        // Also defaults to 0L; the log label omits TOKEN as in the expiry setter.
        val time: Long = PreferencesUtil.getLong(context, RUNESTONE_SA_TOKENCREATETIME_ALIAS, 0L)
        IaLog.d(LOG_TAG, "get RUNESTONE_SA_CREATETIME_ALIAS = $time")
        return time
    }

    fun getRunestoneSATnCFromPreference(context: Context): Boolean {
        // Defaults to false until setRunestoneSATnCToPreference stores true.
        val status: Boolean = PreferencesUtil.getBoolean(context, RUNESTONE_SA_TNC_ALIAS, false)
        IaLog.d(LOG_TAG, "get RUNESTONE TNC STATUS = $status")
        return status
    }

    fun setRunestoneSATnCToPreference(context: Context, status: Boolean) {
        IaLog.d(LOG_TAG, "set RUNESTONE_SA_TNC_ALIAS = $status")
        PreferencesUtil.put(context, RUNESTONE_SA_TNC_ALIAS, status)
    }

    fun getRunestoneSALoginStatusFromPreference(context: Context): Boolean {
        // Defaults to false, so the status reads as logged out when nothing was stored.
        val status: Boolean = PreferencesUtil.getBoolean(context, RUNESTONE_SA_LOGIN_STATUS_ALIAS, false)
        IaLog.d(LOG_TAG, "get SA LOGIN STATUS = $status")
        return status
    }

    fun setRunestoneSALoginStatusToPreference(context: Context, status: Boolean) {
        IaLog.d(LOG_TAG, "set SA LOGIN STATUS = $status")
        PreferencesUtil.put(context, RUNESTONE_SA_LOGIN_STATUS_ALIAS, status)
    }

    fun getSAMCCFromPreference(context: Context): String {
        // Returns "" when unset and throws NullPointerException on a null from
        // PreferencesUtil.getString.
        val mcc: String? = PreferencesUtil.getString(context, RUNESTONE_SA_MCC_CODE, "")
        IaLog.d(LOG_TAG, "get RUNESTONE_SA_MCC_CODE = $mcc")
        if (mcc == null) {
            throw NullPointerException()
        } else {
            return mcc
        }
    }

    fun setSAMCCToPreference(context: Context, mcc: String) {
        IaLog.d(LOG_TAG, "set RUNESTONE_SA_MCC_CODE = $mcc")
        PreferencesUtil.put(context, RUNESTONE_SA_MCC_CODE, mcc)
    }

    fun getRunestoneDisplayMenuFromPreference(context: Context): Boolean {
        // Defaults to false; this key survives removeAllPreferenceInfo.
        val status: Boolean =
            PreferencesUtil.getBoolean(context, RUNESTONE_DISPLAY_MENU_STATUS, false)
        IaLog.d(LOG_TAG, "get RUNESTONE_DISPLAY_MENU_STATUS = $status")
        return status
    }

    fun setRunestoneDisplayMenuToPreference(context: Context, status: Boolean) {
        IaLog.d(LOG_TAG, "set RUNESTONE_DISPLAY_MENU_STATUS = $status")
        PreferencesUtil.put(context, RUNESTONE_DISPLAY_MENU_STATUS, status)
    }

    fun setRunestonePolicyUpdateTimeToPreference(context: Context, updateTime: Long) {
        IaLog.d(LOG_TAG, "set RUNESTONE_POLICY_LAST_UPDATE_TIME = $updateTime")
        PreferencesUtil.put(context, RUNESTONE_POLICY_LAST_UPDATE_TIME, updateTime)
    }

    fun getRunestonePolicyUpdateTimeFromPreference(context: Context): Long {
        // -1L means no policy update time was stored; removeAllPreferenceInfo resets it to that
        // state.
        val updateTime: Long =
            PreferencesUtil.getLong(context, RUNESTONE_POLICY_LAST_UPDATE_TIME, -1L)
        IaLog.d(LOG_TAG, "get RUNESTONE_POLICY_LAST_UPDATE_TIME = $updateTime")
        return updateTime
    }

    fun setRunestoneStatusUpdateTimeToPreference(context: Context, updateTime: Long) {
        IaLog.d(LOG_TAG, "set RUNESTONE_STATUS_LAST_UPDATE_TIME = $updateTime")
        PreferencesUtil.put(context, RUNESTONE_STATUS_LAST_UPDATE_TIME, updateTime)
    }

    fun getRunestoneStatusUpdateTimeFromPreference(context: Context): Long {
        val updateTime: Long =
            PreferencesUtil.getLong(context, RUNESTONE_STATUS_LAST_UPDATE_TIME, -1L)
        IaLog.d(LOG_TAG, "get RUNESTONE_STATUS_LAST_UPDATE_TIME = $updateTime")
        return updateTime
    }

    fun setSAStatusLoggingTimeToPreference(context: Context, updateTime: Long) {
        IaLog.d(LOG_TAG, "set RUNESTONE_SA_STATUS_LOGGING_TIME = $updateTime")
        PreferencesUtil.put(context, RUNESTONE_SA_STATUS_LOGGING_TIME, updateTime)
    }

    fun getSAStatusLoggingTimeFromPreference(context: Context): Long {
        val updateTime: Long =
            PreferencesUtil.getLong(context, RUNESTONE_SA_STATUS_LOGGING_TIME, -1L)
        IaLog.d(LOG_TAG, "get RUNESTONE_SA_STATUS_LOGGING_TIME = $updateTime")
        return updateTime
    }

    fun setRunestoneEnableTime(context: Context, time: Long) {
        IaLog.d(LOG_TAG, "set RUNESTONE_ENABLE_TIME = $time")
        PreferencesUtil.put(context, RUNESTONE_ENABLE_TIME, time)
    }

    fun getRunestoneEnableTime(context: Context): Long {
        // Defaults to 0L; the enable and disable times are kept across removeAllPreferenceInfo.
        val time: Long = PreferencesUtil.getLong(context, RUNESTONE_ENABLE_TIME, 0L)
        IaLog.d(LOG_TAG, "get RUNESTONE_ENABLE_TIME = $time")
        return time
    }

    fun setRunestoneDisableTime(context: Context, time: Long) {
        IaLog.d(LOG_TAG, "set RUNESTONE_DISABLE_TIME = $time")
        PreferencesUtil.put(context, RUNESTONE_DISABLE_TIME, time)
    }

    fun getRunestoneDisableTime(context: Context): Long {
        // Defaults to 0L like the enable time.
        val time: Long = PreferencesUtil.getLong(context, RUNESTONE_DISABLE_TIME, 0L)
        IaLog.d(LOG_TAG, "get RUNESTONE_DISABLE_TIME = $time")
        return time
    }

    fun setAppLastLoggingTime(context: Context, time: Long) {
        IaLog.d(LOG_TAG, "set RUNESTONE_APP_LAST_LOGGING_TIME = $time")
        PreferencesUtil.put(context, RUNESTONE_APP_LAST_LOGGING_TIME, time)
    }

    fun getAppLastLoggingTime(context: Context): Long {
        // Defaults to 0L, unlike the -1L of the other logging time getter.
        val time: Long = PreferencesUtil.getLong(context, RUNESTONE_APP_LAST_LOGGING_TIME, 0L)
        IaLog.d(LOG_TAG, "get RUNESTONE_APP_LAST_LOGGING_TIME = $time")
        return time
    }

    fun setSleepDetectorLstestSleepTimeToPreference(context: Context, time: Long) {
        IaLog.d(LOG_TAG, "set RUNESTONE_SLEEP_DETECTOR_LATEST_SLEEP_TIME = $time")
        PreferencesUtil.put(
            context,
            RUNESTONE_SLEEP_DETECTOR_LATEST_SLEEP_TIME, time
        )
    }

    fun getSleepDetectorLstestSleepTimeFromPreference(context: Context): Long {
        // -1L when no sleep time was stored.
        val time: Long = PreferencesUtil.getLong(
            context,
            RUNESTONE_SLEEP_DETECTOR_LATEST_SLEEP_TIME, -1L
        )
        IaLog.d(LOG_TAG, "get RUNESTONE_SLEEP_DETECTOR_LATEST_SLEEP_TIME = $time")
        return time
    }

    fun setRunestSendCountryEventStatus(context: Context, status: Boolean) {
        IaLog.d(LOG_TAG, "set RUNESTONE_SEND_COUNTRY_CONTEXT_TO_APP_STATUS = $status")
        PreferencesUtil.put(context, RUNESTONE_SEND_COUNTRY_CONTEXT_TO_APP_STATUS, status)
    }

    fun getRunestoneSendCountryEventStatus(context: Context): Boolean {
        // Defaults to false; the stored key string differs from the constant name, so search
        // storage by the string.
        val status: Boolean =
            PreferencesUtil.getBoolean(context, RUNESTONE_SEND_COUNTRY_CONTEXT_TO_APP_STATUS, false)
        IaLog.d(LOG_TAG, "get RUNESTONE_SEND_COUNTRY_CONTEXT_TO_APP_STATUS = $status")
        return status
    }

    fun setRunestoneBtConnectStatus(context: Context, status: Boolean) {
        IaLog.d(LOG_TAG, "set RUNESTONE_BT_CONNECT_STATUS = $status")
        PreferencesUtil.put(context, RUNESTONE_BT_CONNECT_STATUS, status)
    }

    fun getRunestoneBtConnectStatus(context: Context): Boolean {
        // Defaults to false and is reset by removeAllPreferenceInfo.
        val status: Boolean =
            PreferencesUtil.getBoolean(context, RUNESTONE_BT_CONNECT_STATUS, false)
        IaLog.d(LOG_TAG, "get RUNESTONE_BT_CONNECT_STATUS = $status")
        return status
    }

    /**
     * Removes twelve keys: mode, enabled, paused, companion mode, mobile running, BT connect
     * status, unique id, domain URL, sync time, wakeup time, and policy and status update times.
     * SA, MCC, service version, sensitive-info, menu and several time keys are kept. Afterwards
     * the mode getter returns 3 and the sync time getter returns -1L.
     */
    fun removeAllPreferenceInfo(context: Context) {
        PreferencesUtil.remove(context, RUNESTONE_COMPANION_MODE_BEFORE)
        PreferencesUtil.remove(context, RUNESTONE_MODE)
        PreferencesUtil.remove(context, IS_RUNESTONE_ENABLED)
        PreferencesUtil.remove(context, RUNESTONE_IS_MOBILE_RUNNING)
        PreferencesUtil.remove(context, RUNESTONE_OFFLINE_TIME)
        PreferencesUtil.remove(context, KEY_RUNESTONE_RECEIVED_WAKEUP_TIME)
        PreferencesUtil.remove(context, RUNESTONE_POLICY_LAST_UPDATE_TIME)
        PreferencesUtil.remove(context, RUNESTONE_STATUS_LAST_UPDATE_TIME)
        PreferencesUtil.remove(context, RUNESTONE_UNIQUE_ID)
        PreferencesUtil.remove(context, RUNESTONE_DOMAIN_URL_INFO)
        PreferencesUtil.remove(context, IS_RUNESTONE_PAUSED)
        PreferencesUtil.remove(context, RUNESTONE_BT_CONNECT_STATUS)
    }
}

/*
 * Keeps the account sign-in flag, the terms consent flag and the mobile country code in
 * preferences, so the rest of the code reads and writes them through this one object. Each value
 * is stored and read through PreferenceKeyManager, and the two boolean getters also log the value
 * they read.
 */
package com.samsung.android.watch.runestone.samsungAccount

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager
import androidx.core.content.ContextCompat
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager

object AccountUtil {
    private val LOG_TAG = "RUNESTONE-ACCOUNT-UTIL"
    val clientId = "YOUR_CLIENT_ID" // the client id of runestone
    private val SA_ACCOUNT_TYPE = "com.osp.app.signin"

    /* ======= SAMSUNG ACCOUNT ====== */
    fun isSignedIn(context: Context): Boolean {
        // The answer comes only from the stored preference, not from asking the account service,
        // so it is only as current as the last setSignInStatus call; AuthTokenTask checks it
        // before each service request.
        val status = PreferenceKeyManager.getRunestoneSALoginStatusFromPreference(context)
        IaLog.d(LOG_TAG,"SA status " + status)
        return status
    }

    fun setSignInStatus(context: Context, status: Boolean) {
        PreferenceKeyManager.setRunestoneSALoginStatusToPreference(context, status)
    }

    fun isTNCTurnOn(context: Context): Boolean {
        val status = PreferenceKeyManager.getRunestoneSATnCFromPreference(context)
        IaLog.d(LOG_TAG,"TNC status " + status)
        return status
    }

    fun setTNCStatus(context: Context, status: Boolean) {
        // AuthTokenTask.onTNCReceived calls this with true when collection is "Y" and with false
        // when it is "N".
        PreferenceKeyManager.setRunestoneSATnCToPreference(context, status)
    }

    fun getSAMcc(context: Context): String {
        return PreferenceKeyManager.getSAMCCFromPreference(context)
    }

    fun setSAMcc(context: Context, mcc:String) {
        PreferenceKeyManager.setSAMCCToPreference(context, mcc)
    }

    private fun checkAccountPermission(context: Context): Boolean {
        // True only when GET_ACCOUNTS has been granted to this app.
        return (ContextCompat.checkSelfPermission(context, Manifest.permission.GET_ACCOUNTS) == PackageManager.PERMISSION_GRANTED)
    }
}

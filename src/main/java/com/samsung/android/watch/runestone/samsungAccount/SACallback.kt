/*
 * Receives one result from the account service through a binder callback stub. It forwards a copy
 * of the result bundle, tagged with the success flag, to the shared AuthTokenTask instance,
 * choosing the method from the resultCode fixed at construction.
 */
package com.samsung.android.watch.runestone.samsungAccount

import android.content.Context
import android.os.Bundle

import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.wearable.samsungaccount.ISAInterfaceCallback

class SACallback(private val tid:String, private val context: Context, private val resultCode: String): ISAInterfaceCallback.Stub() {
    private val LOG_TAG = "RUNESTONE_SA_CALLBACK"
    override fun onReceiveResponse(requestID: Int, isSuccess: Boolean, resultData: Bundle) {
        IaLog.i(LOG_TAG, "received the callback from SA service isSuccess " + isSuccess + resultData.toString() + resultCode)
        // The bundle is cloned so the incoming one stays untouched, and the flag is stored under
        // the resultCode string itself as key.
        val d = resultData.clone() as Bundle
        d.putBoolean(resultCode, isSuccess)

        // Token and login-status results share onNotified. An unknown resultCode is only logged,
        // and `!!` throws if getInstance returns null.
        when (resultCode) {
            "token_result_code" -> {
                AuthTokenTask.getInstance()!!.onNotified(tid, d, resultCode)
            }
            "auth_result_code" -> {
                AuthTokenTask.getInstance()!!.onAuthReceived(tid, d)
            }
            "get_login_status_code" -> {
                AuthTokenTask.getInstance()!!.onNotified(tid, d, resultCode)
            }
            "get_TNC_status_code" -> {
                AuthTokenTask.getInstance()!!.onTNCReceived(tid, d)
            }
            else -> {
                IaLog.e(LOG_TAG, "the result code is error: " + resultCode)
            }
        }
    }
}

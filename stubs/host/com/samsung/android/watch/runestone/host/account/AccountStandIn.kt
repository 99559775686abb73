// Stand-in for the watch's Samsung Account app (package com.samsung.android.wearable.samsungaccount): its AIDL
// service, its sign-in broadcasts and its login / password-confirmation screens, which no registry serves.
package com.samsung.android.watch.runestone.host.account

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.os.Bundle
import com.samsung.android.wearable.samsungaccount.ISAInterfaceBinder
import com.samsung.android.wearable.samsungaccount.ISAInterfaceCallback
import java.util.UUID

/**
 * Answers the account calls from its own state: whether the wearer is signed in, the customized-service
 * collection terms ("Y" or "N"), the account GUID and MCC, and the access token it issued with its created time
 * and lifetime. A token passed back as expired is replaced by a new one. Every answer goes to the caller's
 * callback before the call returns, as an in-process binder would.
 */
class AccountStandIn : ISAInterfaceBinder.Stub() {
    var signedIn = true
    var collection = "Y"
    var mcc = "450"
    var guid = UUID.randomUUID().toString().replace("-", "").substring(0, 10)
    var tokenLifetimeMs = 3_600_000L
    /** Whether the wearer types the right password on the confirmation screen. */
    var passwordRight = true
    /** Whether the wearer completes the login screen when it is shown. */
    var signsInOnLoginView = true

    var token: String? = null
        private set
    private var createdTimeMs = 0L
    /** The tokens it replaced because they were passed back as expired, oldest first. */
    val refreshed = mutableListOf<String>()

    private fun answer(callback: ISAInterfaceCallback, requestID: Int, fill: Bundle.() -> Unit): Boolean {
        if (!signedIn) {
            callback.onReceiveResponse(requestID, false, Bundle().apply {
                putString("error_code", "SAC_0102")
                putString("error_message", "Samsung account is not signed in")
            })
        } else {
            callback.onReceiveResponse(requestID, true, Bundle().apply(fill))
        }
        return true
    }

    override fun checkSigninState(requestID: Int, callback: ISAInterfaceCallback, clientID: String?,
                                  packageName: String?, data: Bundle?): Boolean {
        callback.onReceiveResponse(requestID, true, Bundle().apply { putBoolean("is_signed_in", signedIn) })
        return true
    }

    override fun requestRunestoneInfo(requestID: Int, callback: ISAInterfaceCallback, clientID: String?,
                                      packageName: String?, data: Bundle?): Boolean =
        answer(callback, requestID) { putString("custom_service_collection", collection) }

    override fun requestAuthInfo(requestID: Int, callback: ISAInterfaceCallback, clientID: String?,
                                 packageName: String?, data: Bundle?): Boolean =
        answer(callback, requestID) {
            putString("guid", guid)
            putString("mcc", mcc)
        }

    override fun requestAccessToken(requestID: Int, callback: ISAInterfaceCallback, clientID: String?,
                                    packageName: String?, data: Bundle?): Boolean {
        val expired = data?.getString("expired_access_token")
        val now = System.currentTimeMillis()
        val stillValid = token != null && now < createdTimeMs + tokenLifetimeMs
        val reissue = !stillValid || (expired != null && expired == token)
        if (signedIn && reissue) {
            token?.let { if (expired == it) refreshed += it }
            token = UUID.randomUUID().toString()
            createdTimeMs = now
        }
        return answer(callback, requestID) {
            putString("access_token", token)
            putString("expires_in_ms", tokenLifetimeMs.toString())
            putString("created_time_ms", createdTimeMs.toString())
            putString("api_server_url", "api.account.example")
            putString("validation", (!reissue).toString())
        }
    }

    /** Signs the wearer in or out (dropping the token) and tells the apps, as the account app does. */
    fun setSignedIn(context: Context, value: Boolean) {
        signedIn = value
        if (!value) token = null
        broadcast(context, if (value) "SAMSUNGACCOUNT_SIGNIN_COMPLETED" else "SAMSUNGACCOUNT_SIGNOUT_COMPLETED")
    }

    /** The wearer agrees ("Y") to or refuses ("N") the customized-service collection; the apps are told. */
    fun setCollection(context: Context, value: String) {
        collection = value
        broadcast(context, "CUSTOMIZED_SERVICE_COLLECTION") { putExtra("customize_service_collection", value) }
    }

    private fun broadcast(context: Context, action: String, extras: Intent.() -> Unit = {}) {
        context.sendBroadcast(Intent("com.samsung.android.wearable.samsungaccount.$action").apply(extras))
    }

    /**
     * The account app's screen for an activity intent the app started for a result: the result code and data
     * it returns, or null for an intent that is not its own.
     */
    fun answerScreen(context: Context, intent: Intent): Pair<Int, Intent?>? = when (intent.action) {
        "com.samsung.android.samsungaccount.ACTION_LOGIN_VIEW" ->
            if (signsInOnLoginView) {
                setSignedIn(context, true)
                Activity.RESULT_OK to null
            } else {
                Activity.RESULT_CANCELED to null
            }
        "com.samsung.android.samsungaccount.ACTION_CONFIRM_PASSWORD_VIEW" ->
            if (signedIn && passwordRight) {
                Activity.RESULT_OK to null
            } else {
                Activity.RESULT_FIRST_USER to Intent().putExtra("error_code", if (signedIn) "SAC_0205" else "SAC_0102")
                    .putExtra("error_message", if (signedIn) "wrong password" else "not signed in")
            }
        else -> null
    }
}

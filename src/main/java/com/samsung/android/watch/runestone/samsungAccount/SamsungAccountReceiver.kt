/*
 * Reacts to three account broadcasts: sign-in completed, sign-out completed and a terms-consent
 * result. Sign-in, and consent "Y", record the state and enable the service. Sign-out, and consent
 * "N", clear the stored token, hide the notification, reset state and disable the service. Half a
 * second later they post a status event carrying the matching error on the main thread. Any other
 * action falls through the when and changes nothing.
 */
package com.samsung.android.watch.runestone.samsungAccount

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import android.os.Looper

import com.samsung.android.watch.runestone.controller.RunestoneManager
import com.samsung.android.watch.runestone.settingInterface.DisplayNotificationEvent
import com.samsung.android.watch.runestone.settingInterface.StatusChangedEvent
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.RunestoneInternerError

import org.greenrobot.eventbus.EventBus

class SamsungAccountReceiver : BroadcastReceiver() {
    private val LOG_TAG = "RUNESTONE-SAMSUNG-ACCOUNT-RECEIVER"

    /**
     * Each branch records the sign-in or consent state through AccountUtil before it enables or
     * disables the service.
     */
    override fun onReceive(context: Context, intent: Intent) {
        val action = intent.action
        IaLog.i(LOG_TAG, "SA broadcast received action: $action")

        when(action){
            SAMSUNG_ACCOUNT_SIGNIN_COMPLETE -> {
                IaLog.f(LOG_TAG, "SAMSUNGACCOUNT_SIGNIN_COMPLETED received")
                AccountUtil.setSignInStatus(context, true)
                RunestoneManager.enableRunestoneService(context.applicationContext)
            }
            SAMSUNG_ACCOUNT_SIGNOUT_COMPLETED -> {
                IaLog.f(LOG_TAG, "SAMSUNGACCOUNT_SIGNOUT_COMPLETED received. Stopping Rubin, reset account info and device id")
                // The `?.` skips token clearing when getInstance returns null, while every later
                // reset step in this branch still runs.
                RunestoneSAManager.getInstance(context.applicationContext)?.clearTokenToPreference()

                EventBus.getDefault().post(DisplayNotificationEvent(false))
                AccountUtil.setSignInStatus(context, false)
                AccountUtil.setTNCStatus(context, false)
                // Both the account MCC and its preference copy are reset to an empty string, not
                // removed.
                AccountUtil.setSAMcc(context,"")
                PreferenceKeyManager.setMobileServiceMccToPreference(context.applicationContext, "")
                RunestoneManager.disableRunestoneService(context.applicationContext)
                // The status event is posted 500 ms later on the main looper, so subscribers
                // receive it after the disable call above has already been made.
                val handler = Handler(Looper.getMainLooper())
                handler.postDelayed( {
                    EventBus.getDefault().post(StatusChangedEvent(RunestoneInternerError.SAMSUNG_ACCOUNT_NOT_SIGNED))
                }, 500)
            }
            SAMSUNG_ACCOUNT_CUSTOMIZED_SERVICE_COLLECTION -> {
                IaLog.i(LOG_TAG, "SAMSUNG_ACCOUNT_CUSTOMIZED_SERVICE_COLLECTION received")
                // A missing extra yields null and ends handling before any state changes.
                val result = intent.getStringExtra(CUSTOMIZE_SERVICE_COLLECTION)

                if (result==null){
                    IaLog.e(LOG_TAG, "collection is null")
                    return
                }

                // Only the exact strings "Y" and "N" are acted on. Any other value, such as a
                // lowercase "y", leaves all state as it was.
                if (result == "Y") {
                    IaLog.i(LOG_TAG, "TNC agreed!")
                    AccountUtil.setTNCStatus(context, true)
                    RunestoneManager.enableRunestoneService(context.applicationContext)
                } else if (result == "N") {
                    IaLog.e(LOG_TAG, "TNC not agreed!")
                    AccountUtil.setTNCStatus(context, false)
                    // Unlike sign-out, declining consent leaves the sign-in flag and both MCC
                    // values untouched.
                    RunestoneSAManager.getInstance(context.applicationContext)?.clearTokenToPreference()
                    EventBus.getDefault().post(DisplayNotificationEvent(false))
                    RunestoneManager.disableRunestoneService(context.applicationContext)
                    val handler = Handler(Looper.getMainLooper())
                    handler.postDelayed( {
                        EventBus.getDefault().post(
                            StatusChangedEvent(RunestoneInternerError.SAMSUNG_ACCOUNT_TNC_NOT_TRUN_ON))
                    }, 500)
                }
            }
        }

    }

    /**
     * Action strings are compared with intent.action in onReceive. The last constant is the extra
     * key that holds the consent value.
     */
    companion object {
        private const val SAMSUNG_ACCOUNT_SIGNIN_COMPLETE = "com.samsung.android.wearable.samsungaccount.SAMSUNGACCOUNT_SIGNIN_COMPLETED"
        private const val SAMSUNG_ACCOUNT_SIGNOUT_COMPLETED = "com.samsung.android.wearable.samsungaccount.SAMSUNGACCOUNT_SIGNOUT_COMPLETED"
        private const val SAMSUNG_ACCOUNT_CUSTOMIZED_SERVICE_COLLECTION = "com.samsung.android.wearable.samsungaccount.CUSTOMIZED_SERVICE_COLLECTION"
        private const val CUSTOMIZE_SERVICE_COLLECTION = "customize_service_collection"
    }
}

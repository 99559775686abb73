/*
 * Hosts the settings screen: onCreate installs a MainFragment, then checks account sign-in and
 * terms agreement, and either starts the external login view for a result or shows a terms dialog.
 * The login view's reply comes back through onActivityResult, where a cancellation or an error
 * closes the activity. While it lives, the activity is an EventBus subscriber to
 * StatusChangedEvent. Such an event reopens the login view, shows the terms dialog once, or is
 * passed to the fragment as a refresh. mFragment and mTNCPopup are the state these paths share,
 * and the terms dialog closes the activity whenever it is dismissed.
 */
package com.samsung.android.watch.runestone.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.FragmentActivity
import com.samsung.android.watch.runestone.samsungAccount.AccountUtil
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.settingInterface.StatusChangedEvent
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.RunestoneInternerError
import com.samsung.android.watch.runestone.utils.SALogUtil
import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RSMainActivity : FragmentActivity() {
    /**
     * Links the startActivityForResult call in requestSamsungAccountSignView to the check in
     * onActivityResult, so results for any other request code are ignored.
     */
    private val REQUEST_CODE_LOGIN_VIEW = 1
    val LOG_TAG = "RUNESTONE-SETTING-MAIN-ACTIVITY"

    var mFragment: MainFragment? = null
    var mTNCPopup: AlertDialog? = null

    /**
     * Stores the fragment in mFragment before committing, so onMessageEvent and the retry dialog
     * can send it commands; commitAllowingStateLoss does not throw when called after the activity
     * state has been saved.
     */
    fun startPreferenceFragment() {
        mFragment = MainFragment().apply {
            this.setActivity(this@RSMainActivity)
        }
        supportFragmentManager
            .beginTransaction()
            .replace(R.id.fragment, mFragment!!)
            .commitAllowingStateLoss()

    }

    /**
     * Only RESULT_OK keeps the activity open. RESULT_CANCELED finishes it, and any other code
     * finishes it too, after logging the error_code and error_message extras when data is present.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        IaLog.d(LOG_TAG, "confirmed password result: $resultCode" + "requestCode: $requestCode")

        if (requestCode != REQUEST_CODE_LOGIN_VIEW) {
            IaLog.e(LOG_TAG, "not handle the request code:$requestCode ")
            return
        }

        if (resultCode == Activity.RESULT_OK) {
            IaLog.e(LOG_TAG, "success to signed in")
        } else if (resultCode == Activity.RESULT_CANCELED) {
            finish()
        } else {
            data?.run {
                val errorCode = getStringExtra("error_code")
                val errorMessage = getStringExtra("error_message")
                IaLog.e(LOG_TAG, "error code: $errorCode")
                IaLog.e(LOG_TAG, "error message: $errorMessage")
            }
            finish()
        }
    }

    private fun requestSamsungAccountSignView() {
        // Opens the login view as a popup for the client id from AccountUtil; the reply arrives in
        // onActivityResult under REQUEST_CODE_LOGIN_VIEW.
        val intent = Intent("com.samsung.android.samsungaccount.ACTION_LOGIN_VIEW")
        intent.putExtra("client_id", AccountUtil.clientId)
        intent.putExtra("mode", "popup")
        startActivityForResult(intent, REQUEST_CODE_LOGIN_VIEW)
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        IaLog.d(LOG_TAG, "main view onCreate")
        super.onCreate(savedInstanceState)

        setContentView(R.layout.activity_main)

        startPreferenceFragment()

        /**
         * Without a SAMSUNG account the login viewer is opened.
         * Otherwise the TNC popup is shown when TNC is not agreed,
         * or when runestone is neither running nor has an id stored.
         */
        if (!RunestoneSettingService.getSAStatus(this.applicationContext)) {
            requestSamsungAccountSignView()
        } else if (!RunestoneSettingService.getSATNCStatus(this.applicationContext) ||
            !(PreferenceKeyManager.getRunestoneIsMobileRunningFromPreference(this.applicationContext) ||
                    !PreferenceKeyManager.getRunestoneIdFromPreference(this.applicationContext).isEmpty())
        ) {
            val title = getString(R.string.agree_to_legal_terms)
            val content = getString(R.string.agree_to_legal_terms_content)
            showSAdialog(title, content)
        }

        // The isRegistered check is needed because EventBus throws when the same subscriber is
        // registered twice.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        IaLog.d(LOG_TAG, "main view onResume")
        super.onResume()
        SALogUtil.insertSAScreenLog("CS101")
    }

    override fun onPause() {
        super.onPause()
    }

    /**
     * A null event matches neither error code and falls through to a refresh with a null event.
     * The terms dialog is built only while mTNCPopup is null, so repeated TNC events do not stack
     * dialogs.
     */
    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: StatusChangedEvent?) {
        IaLog.i(LOG_TAG, "UILog : StatusChangedEvent received.")

        if (event?.mErrorCode == RunestoneInternerError.SAMSUNG_ACCOUNT_NOT_SIGNED) {
            requestSamsungAccountSignView()
        } else if (event?.mErrorCode == RunestoneInternerError.SAMSUNG_ACCOUNT_TNC_NOT_TRUN_ON) {
            if (mTNCPopup == null) {
                val title = getString(R.string.agree_to_legal_terms)
                val content = getString(R.string.agree_to_legal_terms_content)
                showSAdialog(title, content)
            }
        } else {
            mFragment?.activeCommand(event, Command.REFRESH_COMMAND)
        }
    }

    /**
     * Every dismissal, whether from the OK button or from any other way of closing, runs the
     * dismiss listener, which clears mTNCPopup and finishes the activity.
     */
    fun showSAdialog(title: String, content: String) {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(content)
        builder.setTitle(title)
        builder.setNeutralButton(getString(R.string.ok)) { dialogInterface, _ ->
            IaLog.d(LOG_TAG, "Neutral Button clicked")
            SALogUtil.insertSALog("CS100", "CS1000")
            dialogInterface.dismiss()
        }
        builder.setOnDismissListener {
            IaLog.d(LOG_TAG, "the dialog dismissed")
            mTNCPopup = null
            this.finish()
        }
        val dialog = builder.create()
        dialog.show()
        // Stored after show so onMessageEvent can tell that a terms dialog is already open.
        mTNCPopup = dialog
        SALogUtil.insertSAScreenLog("CS100")
    }

    /**
     * Unlike showSAdialog, this dialog is not stored and has no dismiss listener, so closing it
     * leaves the activity open; the retry button sends RETRY_COMMAND to the fragment with no
     * event.
     */
    fun showRetryDiaLog() {
        val builder: AlertDialog.Builder = AlertDialog.Builder(this)
        builder.setMessage(getString(R.string.retry_content))
        builder.setNeutralButton(getString(R.string.retry)) { _, _ ->
            IaLog.d(LOG_TAG, "Neutral Button clicked")
            mFragment?.activeCommand(null, Command.RETRY_COMMAND)
            SALogUtil.insertSALog("CS106", "CS1060")
        }

        val dialog = builder.create()
        dialog.show()
        SALogUtil.insertSAScreenLog("CS106")
    }

}

/*
 * Shows a watch screen that warns about and starts erasure of personal data. A click on the erase
 * button logs an event and, when a Samsung Account manager exists and the user is signed in, opens
 * the account's password-confirmation popup for a result. A RESULT_OK from that popup shows a
 * full-screen processing popup and calls RunestoneSettingService.eraseData. The activity is
 * registered on the default EventBus from onCreate to onDestroy, and onMessageEvent receives
 * EraseStatusEvent on the main thread to close the popup and either finish or show a retry toast.
 * A scroll listener hides the bottom gradient image once the content is scrolled to its end.
 */
package com.samsung.android.watch.runestone.app

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.support.wearable.activity.WearableActivity
import android.view.Gravity
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.PopupWindow
import android.widget.ScrollView
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatButton

import com.samsung.android.watch.runestone.samsungAccount.AccountUtil
import com.samsung.android.watch.runestone.samsungAccount.RunestoneSAManager
import com.samsung.android.watch.runestone.settingInterface.EraseStatusEvent
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.RunestoneInternerError
import com.samsung.android.watch.runestone.utils.SALogUtil

import org.greenrobot.eventbus.EventBus
import org.greenrobot.eventbus.Subscribe
import org.greenrobot.eventbus.ThreadMode

class RSEraseViewActivity : WearableActivity() {
    val LOG_TAG = "RUNESTONE_ERASE_VIEW_ACTIVITY"
    private val REQUEST_CODE_CONFIRM_PASSWORD_POPUP = 1
    private var popupWindow : PopupWindow? = null
    private fun showEraseProcessDialogure() {
        val inflater = layoutInflater
        // Inflated with no parent, so the popup's size comes from the MATCH_PARENT values given to
        // PopupWindow below.
        val popupContentView: View = inflater.inflate(R.layout.processing_popup, null)
        val textContent : TextView = popupContentView.findViewById(R.id.text_content)!!
        textContent.setText(getString(R.string.erasing_data))

        // The window is built only once, so later calls reuse the content view inflated on the
        // first call, and this call's view goes unused.
        if (popupWindow == null) {
            popupWindow = PopupWindow(popupContentView,
                    ViewGroup.LayoutParams.MATCH_PARENT,
                    ViewGroup.LayoutParams.MATCH_PARENT)
            popupWindow?.animationStyle= -1
        }

        // show the popup in the center of the screen
        popupWindow?.showAtLocation(window.decorView, Gravity.CENTER, 0, 0)
    }

    /**
     * requestCode is not compared; the password confirmation is the only request this activity
     * starts. The processing popup is shown before eraseData is called, so it covers the screen
     * while erasure runs.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        IaLog.d(LOG_TAG, "confirmed password result: $resultCode")
        if (resultCode == Activity.RESULT_OK) {
            showEraseProcessDialogure()
            RunestoneSettingService.eraseData(RunestoneApplication.context)
        }
        else if (resultCode != Activity.RESULT_CANCELED && data != null){
            val errorCode = data.getStringExtra("error_code")
            val errorMessage = data.getStringExtra("error_message")
            IaLog.e(LOG_TAG, "error code: $errorCode")
            IaLog.e(LOG_TAG, "error message: $errorMessage")
        }
    }

    /**
     * Ends silently with only a log when there is no account manager instance or no signed-in
     * account, so the button click then has no visible effect.
     */
    private fun showConfirmPasswordDialogue() {
        if (RunestoneSAManager.getInstance() == null) {
            IaLog.e(LOG_TAG, "sa manager is empty")
            return
        }
        if (AccountUtil.isSignedIn(applicationContext)) {
            // The result comes back to onActivityResult; "popup" mode asks the account app to show
            // the check as a popup.
            val intent = Intent("com.samsung.android.samsungaccount.ACTION_CONFIRM_PASSWORD_VIEW")
            intent.putExtra("client_id", AccountUtil.clientId)
            intent.putExtra("mode", "popup")
            startActivityForResult(intent, REQUEST_CODE_CONFIRM_PASSWORD_POPUP)
        }
        else {
            IaLog.e(LOG_TAG, "SA is not signed in")
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_erase_view)

        // generate the erase content
        var content = this.getString(R.string.erase_content_1)
        content += "\n\n"
        content += "- "
        content += this.getString(R.string.erase_content_2)
        content += "\n\n"
        content += "- "
        content += this.getString(R.string.erase_content_3)

        val title : TextView = findViewById(R.id.erase_title)!!
        title.text = this.getString(R.string.erase_personal_data)
        findViewById<TextView>(R.id.erase_title)!!.isSelected = true
        val detailContent : TextView = findViewById(R.id.erase_content)!!
        detailContent.text = content
        val eraseButton: AppCompatButton = findViewById (R.id.button)!!
        eraseButton.text = this.getString(R.string.erase)
        // The SA event is logged on every click, even when the confirmation dialogue cannot open.
        findViewById<AppCompatButton>(R.id.button)!!.setOnClickListener {
            IaLog.d(LOG_TAG, "the erase button clicked")
            SALogUtil.insertSALog("CS140", "CS1401")
            this.showConfirmPasswordDialogue()
        }

        // register the scroll view listener
        findViewById<ScrollView>(R.id.scroller)!!.setOnScrollChangeListener{
            // diffY is how much content is still below the visible area. For example, a child 1000
            // high, a viewport 300 high and scrollY 650 give diffY 50. With a button 60 high, 50
            // <= 60 counts as the end and hides the gradient.
            v, _,  scrollY, _, _ ->
            val view:View = findViewById<ScrollView>(R.id.scroller)!!.getChildAt(0)
            val diffY:Int = view.measuredHeight - (v.height + scrollY)
            // if scroll view is  at the end
            if (diffY <= findViewById<AppCompatButton>(R.id.button)!!.measuredHeight) {
                // The visibility is checked first so that the log and the set run only on a
                // change, not on every scroll event.
                if (findViewById<ImageView>(R.id.gradient_image)!!.visibility != View.INVISIBLE) {
                    IaLog.d(LOG_TAG, "hide the gradient image")
                    findViewById<ImageView>(R.id.gradient_image)!!.visibility = View.INVISIBLE
                }
            }
            else {
                if (findViewById<ImageView>(R.id.gradient_image)!!.visibility != View.VISIBLE) {
                    IaLog.d(LOG_TAG, "shown the gradient image")
                    findViewById<ImageView>(R.id.gradient_image)!!.visibility = View.VISIBLE
                }
            }
        }
        // EventBus throws if the same subscriber registers twice, so the check keeps a repeated
        // onCreate from failing.
        if (!EventBus.getDefault().isRegistered(this)) {
            EventBus.getDefault().register(this)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Unregistering here stops the bus from holding the destroyed activity and delivering
        // events to it.
        EventBus.getDefault().unregister(this)
    }

    override fun onResume() {
        IaLog.d(LOG_TAG, "onResume")
        super.onResume()
        findViewById<ScrollView>(R.id.scroller)!!.requestFocus()
        // insert the log.
        SALogUtil.insertSAScreenLog("CS140")
    }

    private fun showToast(msgResId: Int) {
        // Called from the main-thread subscriber, runOnUiThread then runs the toast at once.
        runOnUiThread {
            Toast.makeText(this.applicationContext, msgResId, Toast.LENGTH_LONG).show()
        }
    }

    @Subscribe(threadMode = ThreadMode.MAIN)
    fun onMessageEvent(event: EraseStatusEvent) {
        IaLog.i(LOG_TAG, "EraseStatusEvent received.")
        // The popup is closed before the result is handled, whether the erase succeeded or failed.
        if (popupWindow != null && popupWindow?.isShowing!!) {
            popupWindow?.dismiss()
        }
        // On success the screen closes. On any other code it stays open, so the user can press
        // erase again.
        if (event.mErrorCode == RunestoneInternerError.NONE_ERROR) {
            finish()
        }
        else {
            // show failed messages.
            showToast(R.string.retry_content)
        }
    }
}

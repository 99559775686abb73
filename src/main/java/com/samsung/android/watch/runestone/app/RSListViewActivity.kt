/*
 * Hosts one of two fragments, chosen by the launching action. The customized-apps action shows
 * AppFragment and saves any non-empty "package" extra in the companion field mToEnablePackageName.
 * Any other action, including none, shows DataFragment. onResume logs a different screen id for
 * each view, and enabledSelectedPackage ends the activity with RESULT_OK.
 */
package com.samsung.android.watch.runestone.app

import android.app.Activity
import android.os.Bundle

import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity

import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.SALogUtil

class RSListViewActivity : FragmentActivity() {
    val LOG_TAG : String = "RUNESTONE-SETTING-LIST-VIEW-ACTIVITY"
    val CUSTOMIZED_APP_ACTION = "com.samsung.android.watch.runestone.CUSTOMIZED.APPS"
    val DATA_MANAGER_ACTION = "com.samsung.android.watch.runestone.DATA.MANAGEMENT"
    var mIsCustomizedAppView : Boolean = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_list_view)

        // get the launching action.
        var action : String?= intent.action
        IaLog.i(LOG_TAG, "action: $action")
        // Cleared on each creation so that a package from an earlier launch does not carry over,
        // since the field is shared by all instances.
        mToEnablePackageName = null
        val fragment: Fragment = if (CUSTOMIZED_APP_ACTION == action) {
            val toEnbaledPackage = intent.getStringExtra("package")
            if (toEnbaledPackage != null && toEnbaledPackage.isNotEmpty()) {
                mToEnablePackageName = toEnbaledPackage
            }
            mIsCustomizedAppView = true
            // if the action is to show the customized applications.
            AppFragment()
        } else {
            // if the action is just to show the data lists.
            DataFragment()
        }
        // commitAllowingStateLoss does not throw if state was already saved; a transaction lost
        // that way is not restored.
        supportFragmentManager.beginTransaction().replace(R.id.fragment, fragment).commitAllowingStateLoss()
    }

    /**
     * The result carries no intent data; the package name stays only in the companion field.
     */
    fun enabledSelectedPackage() {
        IaLog.i(LOG_TAG, "enable the  selected package")
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun onResume() {
        super.onResume()
        if (mIsCustomizedAppView) {
            SALogUtil.insertSAScreenLog("CS120")
        }
        else {
            SALogUtil.insertSAScreenLog("CS130")
        }

    }

    companion object {
        /**
         * Static state that outlives the activity until the next onCreate resets it. It stays null
         * for the data view or an empty extra.
         */
        var mToEnablePackageName : String? = null
    }
}

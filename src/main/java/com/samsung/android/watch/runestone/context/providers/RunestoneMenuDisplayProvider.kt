package com.samsung.android.watch.runestone.context.providers

import android.os.Bundle

import com.samsung.android.watch.runestone.contracts.RunestoneMenuDisplayContract
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager

/**
 * Serves RunestoneMenuDisplayContract: whether the Runestone menu is to be displayed, as the
 * phone last reported it. It keeps RunestoneStatusProvider's empty table methods and, like it,
 * answers any caller, since apps ask before they are enabled; methods other than
 * getRunestoneDisplayMenu get null.
 */
class RunestoneMenuDisplayProvider : RunestoneStatusProvider() {

    override val LOG_TAG = "RUNESTONE-MENU-DISPLAY-PROVIDER"

    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        IaLog.d(LOG_TAG, "[RunestoneMenuDisplayProvider] method = $method")
        if (method != RunestoneMenuDisplayContract.Method.GET_RUNESTONE_DISPLAY_MENU) {
            return null
        }
        val displayMenu = Bundle()
        displayMenu.putBoolean(RunestoneMenuDisplayContract.Key.CURRENT_RUNESTONE_DISPLAY_MENU,
                PreferenceKeyManager.getRunestoneDisplayMenuFromPreference(context!!))
        return displayMenu
    }
}

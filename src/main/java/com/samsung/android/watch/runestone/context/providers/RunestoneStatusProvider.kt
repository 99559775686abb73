/*
 * Reports whether runestone is enabled globally and for a given package, and which setup condition
 * currently blocks it, computing everything from preferences and AccessController at call time.
 * The standard ContentProvider data operations are stubs, so call is the working entry point. It
 * ignores the method name and always builds the same three-key Bundle. checkEnableCondition is
 * shared by call and dump. dump prints a plain-text status report that includes the enable state
 * of each supported app and the LC sensitive-info consent.
 */
package com.samsung.android.watch.runestone.context.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.net.Uri
import android.os.Bundle

import com.samsung.android.watch.runestone.accessControl.AccessController
import com.samsung.android.watch.runestone.contracts.RunestoneStateConstract
import com.samsung.android.watch.runestone.databaseManager.accessControl.SupportAppDataBase
import com.samsung.android.watch.runestone.mobileSync.runestone_mode_e
import com.samsung.android.watch.runestone.serverinterface.supportedApp
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.RunestoneUtils
import com.samsung.android.watch.runestone.utils.SensitiveInfoType

import java.io.FileDescriptor
import java.io.PrintWriter
import java.util.ArrayList

open class RunestoneStatusProvider : ContentProvider() {

    /**
     * Declared open so a subclass can replace the tag used in call's log line.
     */
    open val LOG_TAG = "RUNESTONE-STATUS-PROVIDER"

    override fun onCreate() = true

    /**
     * The data operations do nothing: query, getType and insert return null, and delete and update
     * report 0 rows.
     */
    override fun query(uri: Uri, projection: Array<out String>?, selection: String?,
            selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        return null
    }

    override fun getType(uri: Uri): String? = null

    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?) = 0

    override fun update(uri: Uri, values: ContentValues?, selection: String?,
            selectionArgs: Array<out String>?) = 0

    /**
     * Every method name gets the same answer. arg names the package to check, and extras is
     * unused. context!! throws if the provider has no context.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        IaLog.d(LOG_TAG, "[RunestoneStatusProvider] method = $method")
        val runestoneState = Bundle()
        val isEnabled = PreferenceKeyManager.getRunestoneStatusFromPreference(context!!)
        runestoneState.putBoolean(RunestoneStateConstract.Key.BUNDLE_CURRENT_RUNESTONE_STATE, isEnabled)
        // isEnabled(arg) checks a single package through AccessController, separately from the
        // global preference status stored just above.
        runestoneState.putBoolean(RunestoneStateConstract.Key.BUNDLE_IS_ENABLED_IN_SUPPORTED_APPS, isEnabled(arg))
        val response = checkEnableCondition(context!!)
        runestoneState.putString(RunestoneStateConstract.Key.BUNDLE_RUNESTONE_ENABLE_CONDITION, response.name)
        return runestoneState
    }

    fun isEnabled(packageName: String?): Boolean {
        // If packageName is null or empty and callingPackage is also null, target!! throws a
        // NullPointerException.
        val caller = callingPackage
        // Fall back to the calling package when no package name is given
        val target = if (packageName.isNullOrEmpty()) caller else packageName

        return AccessController.isEnabledPackage(
                context!!, target!!)
    }

    /**
     * The checks run in a fixed order and the first failing one wins. Example: with the menu
     * displayed, the user not signed in and runestone paused, the result is ACCOUNT_NOT_SIGNED_IN,
     * because sign-in is tested before the pause flag. OK is returned only when all four checks
     * pass, and reordering the branches changes which reason callers see.
     */
    fun checkEnableCondition(context: Context): RubinEnableConditionResponse =
        when {
            !PreferenceKeyManager.getRunestoneDisplayMenuFromPreference(context) -> {
                RubinEnableConditionResponse.RUNESTONE_NOT_SUPPORTED_YET
            }
            !PreferenceKeyManager.getRunestoneSALoginStatusFromPreference(context) -> {
                RubinEnableConditionResponse.ACCOUNT_NOT_SIGNED_IN
            }
            !PreferenceKeyManager.getRunestoneSATnCFromPreference(context) -> {
                RubinEnableConditionResponse.USER_NOT_CONSENT_TO_COLLECT_DATA
            }
            PreferenceKeyManager.getRunestonePausedFromPreference(context) -> {
                RubinEnableConditionResponse.USER_NOT_ENABLE_RUNESTONE_IN_DEVICE
            }
            else -> {
                RubinEnableConditionResponse.OK
            }
        }

    override fun dump(fd: FileDescriptor?, writer: PrintWriter?, args: Array<out String>?) {
        // The header prints before the context check, so a provider with no context still produces
        // this line followed by "context == null"; writer!! throws if writer is null.
        writer!!.println("[Runestone state]")

        val mContext = context ?: run {
            writer.println("context == null")
            return
        }
        writer.println("runestone_version = ${RunestoneUtils.getLocalVersion(mContext)}")
        writer.println("runestone_id = ${PreferenceKeyManager.getRunestoneIdFromPreference(mContext)}")
        writer.println(
                "runestone_enable_condition = ${checkEnableCondition(mContext).name}")
        writer.println("watch_enable_status = " + if (PreferenceKeyManager.getRunestoneStatusFromPreference(
                mContext)) "on" else "off")
        writer.println(
                "mobile_running_status = " + if (PreferenceKeyManager.getRunestoneIsMobileRunningFromPreference(
                        mContext)) "on" else "off")
        writer.println(
                "runestone_display_menu = " + if (PreferenceKeyManager.getRunestoneDisplayMenuFromPreference(
                        mContext)) "display" else "hidden")
        // The stored Int is turned back into a runestone_mode_e name through fromIntToEnum so the
        // dump shows the name.
        val mode = PreferenceKeyManager.getRunestoneModeFromPreference(mContext)
        writer.println(
                "runestone_mode = ${runestone_mode_e.fromIntToEnum(mode).name}")

        // readSupportedAppList is handed this empty list. The loop then prints one "package =
        // true/false" line for each entry the list holds, asking AccessController about each
        // package separately.
        val supportedAppList = ArrayList<supportedApp>()
        SupportAppDataBase.getInstance()
                .readSupportedAppList(mContext.applicationContext, supportedAppList)
        for (supportedApp in supportedAppList) {
            writer.println("${supportedApp.mpackageName} = ${AccessController.isEnabledPackage(
                    mContext, supportedApp.mpackageName)}")
        }

        // Only the LC sensitive-info consent is reported, printed as the literal text true or
        // false.
        val isConsented = PreferenceKeyManager.getSensitiveInfoStatusFromPreference(mContext,
                SensitiveInfoType.LC)
        writer.println("${SensitiveInfoType.LC.name} = ${if (isConsented) "true" else "false"}")
    }
}

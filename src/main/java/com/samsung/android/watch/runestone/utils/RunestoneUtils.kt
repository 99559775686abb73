/*
 * Sends ACTION_PROVIDER_CHANGED broadcasts that tell client apps about state and context changes,
 * each change identified by a content URI. Context events come from sendCountryContextToApps or a
 * caller's list into sendTriggerContextEventToApp, which maps each event's subcategory to a URI
 * with getContextMatchedUri, packs the event into a Bundle and passes both to
 * sendBroadcastToAppsWithBundle. That method and sendBroadCastToApps send one explicit copy per
 * app in AccessController's supported list, after checkAndFillDebugAppInSupportList has added the
 * debug app. The status senders instead go through sendBroadcastToAppsWithBundleNoCheckPermission,
 * which sends a single broadcast with no target package.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.samsung.android.watch.runestone.accessControl.AccessController
import com.samsung.android.watch.runestone.contracts.RunestoneMenuDisplayContract
import com.samsung.android.watch.runestone.contracts.RunestoneStateConstract
import com.samsung.android.watch.runestone.contracts.context.TpoContextContract
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.databaseManager.monitor.TpoContextDataBase
import com.samsung.android.watch.runestone.serverinterface.supportedApp

object RunestoneUtils {
    val TAG = "RUNESTONE-UTILS"
    val RUNESTONE_DEBUG_APP = "com.samsung.android.watch.runestoneinformation"

    /**
     * Receivers get the content twice: nested as a Bundle extra under NotificationContent when it
     * is non-empty, and flattened into top-level extras on each per-app copy. Each copy is a new
     * Intent, so setPackage on one copy does not carry over to the next.
     */
    fun sendBroadcastToAppsWithBundle(context: Context, uri: Uri, content: Bundle) {
        IaLog.i(TAG, "notify prediction changed for $uri")
        val intent =
                Intent(Intent.ACTION_PROVIDER_CHANGED, uri)
        if (!content.isEmpty) {
            intent.putExtra(
                    "NotificationContent",
                    content
            )
        }
        // The next call appends to this list in place before the loop walks it, so the debug app
        // is included in the recipients.
        val supportList = AccessController.getAvailableSupportedList(context)
        checkAndFillDebugAppInSupportList(supportList)
        for (app in supportList) {
            val localIntent = Intent(intent)
            localIntent.setPackage(app.mpackageName)
            localIntent.putExtras(content)
            context.sendBroadcast(localIntent)
            IaLog.i(TAG, "send to app whole info = " + localIntent.toString())
        }
    }

    /**
     * Uses the same per-app delivery as sendBroadcastToAppsWithBundle, but the broadcast carries
     * only the URI and no extras.
     */
    fun sendBroadCastToApps(context: Context, uri: Uri) {
        IaLog.i(TAG, "notify provider changed for $uri")
        val intent = Intent(
                Intent.ACTION_PROVIDER_CHANGED, uri)
        val supportList = AccessController.getAvailableSupportedList(context)
        checkAndFillDebugAppInSupportList(supportList)
        for (app in supportList) {
            val localIntent = Intent(intent)
            localIntent.setPackage(app.mpackageName)
            context.sendBroadcast(localIntent)
            IaLog.i(TAG, "send to app whole info = " + localIntent.toString())
        }
    }

    /**
     * Flattens the event into string and long values keyed by the TpoContextSnapshot column-name
     * constants, giving receivers one flat set of keys to read.
     */
    private fun convertTpoContextEventToBundle(tpoContextEvent: TpoContextEvent): Bundle {
        val bundle = Bundle()
        TpoContextContract.TpoContextSnapshot.COLUMN_CATEGORY
        bundle.putString(
                TpoContextContract.TpoContextSnapshot.COLUMN_CATEGORY, tpoContextEvent.tpoContext.category.toString())
        bundle.putString(
                TpoContextContract.TpoContextSnapshot.COLUMN_SUBCATEGORY, tpoContextEvent.tpoContext.subcategory.toString())
        bundle.putString(
                TpoContextContract.TpoContextSnapshot.COLUMN_TPO_CONTEXT, tpoContextEvent.tpoContext.toString())
        bundle.putString(
                TpoContextContract.TpoContextSnapshot.COLUMN_TIMEZONE_ID, tpoContextEvent.mTimeZoneId)
        bundle.putLong(
                TpoContextContract.TpoContextSnapshot.COLUMN_TIME, tpoContextEvent.mTime)
        IaLog.d(TAG, "bundle info = " + bundle.toString())
        return bundle
    }

    /**
     * Returns null for UNKNOWN, which callers treat as nothing to send. Any other value yields
     * AUTHORITY_URI plus PATH_TPO_CONTEXT_EVENT, a slash and the enum constant's name, so for a
     * constant named ABC the URI ends in /ABC.
     */
    fun getContextMatchedUri(tpoSubcategory: TpoContextEvent.TpoContext.Subcategory): Uri? {
        var contextUri: Uri? = null
        when (tpoSubcategory) {
            TpoContextEvent.TpoContext.Subcategory.UNKNOWN -> IaLog.w(TAG, "invalid tpo context ignore it")
            else -> {
                contextUri = Uri.withAppendedPath(TpoContextContract.AUTHORITY_URI,
                        TpoContextContract.PATH_TPO_CONTEXT_EVENT +
                                "/" + tpoSubcategory.name)
            }
        }
        IaLog.w(TAG, "notify context event uri = $contextUri")
        return contextUri
    }

    /**
     * A bundle is built for every event, but an event whose subcategory maps to no URI is skipped;
     * each remaining event goes out as its own broadcast.
     */
    fun sendTriggerContextEventToApp(context: Context, tpoEventList: List<TpoContextEvent>) {
        for (tpoEvent in tpoEventList) {
            val uri = getContextMatchedUri(tpoEvent.mTpoContext.mSubcategory)
            val bundle = convertTpoContextEventToBundle(tpoEvent)
            if (uri != null) {
                sendBroadcastToAppsWithBundle(context, uri, bundle)
            }
        }
    }

    /**
     * No package is set, so any registered receiver that matches the action and URI can get it,
     * without the supported-app loop used above. The extras are flattened only, with no
     * NotificationContent entry.
     */
    fun sendBroadcastToAppsWithBundleNoCheckPermission(context: Context, uri: Uri, content: Bundle) {
        IaLog.i(TAG, "notify app changed for $uri")
        val intent =
                Intent(Intent.ACTION_PROVIDER_CHANGED, uri)
        intent.putExtras(content)
        context.sendBroadcast(intent)
    }

    fun sendMenuDisplayStatusToApp(context: Context, displayStatus: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean(RunestoneMenuDisplayContract.Key.CURRENT_RUNESTONE_DISPLAY_MENU, displayStatus)
        val uri = RunestoneMenuDisplayContract.CONTENT_URI
        sendBroadcastToAppsWithBundleNoCheckPermission(context, uri, bundle)
    }

    fun sendRunestoneStatesToApp(context: Context, state: Boolean) {
        val bundle = Bundle()
        bundle.putBoolean(RunestoneStateConstract.Key.BUNDLE_CURRENT_RUNESTONE_STATE, state)
        val uri = RunestoneStateConstract.CONTENT_URI
        sendBroadcastToAppsWithBundleNoCheckPermission(context, uri, bundle)
    }

    /**
     * Sends a country event at most once while the stored flag stays set. The flag is set only
     * after a HOME_COUNTRY or FOREIGN_COUNTRY event has been sent, so when the database holds
     * neither, later calls search again.
     */
    fun sendCountryContextToApps(context: Context) {
        IaLog.w(TAG, "begin process check sending country info context to app")
        if (!PreferenceKeyManager.getRunestoneSendCountryEventStatus(context)) {
            val tpoEventList = arrayListOf<TpoContextEvent>()
            // Fills tpoEventList with the latest events as of now; only the first matching country
            // event, in list order, is sent.
            TpoContextDataBase.getInstance(context)
                    .readLatestTpoContextEventList(tpoEventList, TimeUtils.getCurrentTimeInMillisecond())
            if (!tpoEventList.isEmpty()) {
                for (event in tpoEventList) {
                    if (event.tpoContext == TpoContextEvent.TpoContext.HOME_COUNTRY ||
                            event.tpoContext == TpoContextEvent.TpoContext.FOREIGN_COUNTRY) {
                        var sendList = arrayListOf<TpoContextEvent>()
                        sendList.add(event)
                        sendTriggerContextEventToApp(context, sendList)
                        PreferenceKeyManager.setRunestSendCountryEventStatus(context, true)
                        return
                    }
                }
                IaLog.w(TAG, "mobile don't contain country context event in tpo event list")
            } else {
                IaLog.w(TAG, "empty invalid tpo event list in db")
            }
        } else {
            IaLog.w(TAG, "already send no need send again")
        }
    }

    /**
     * Any exception, such as the package not being installed, leaves the result at 0, so callers
     * get 0 when the version cannot be read.
     */
    fun getLocalVersion(ctx: Context): Long {
        var localVersion: Long = 0
        try {
            val packageInfo = ctx.applicationContext.packageManager.getPackageInfo("com.samsung.android.watch.runestone.app", 0)
            localVersion = packageInfo.longVersionCode
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return localVersion
    }

    /**
     * The app ID becomes the last URI segment, after PATH_SUPPORT_APP_ENABLE_STATUS, so receivers
     * can tell from the URI alone which app's status changed.
     */
    fun sendSupportAppStatus(context: Context, appId: String, status: Boolean) {
        val uri = Uri.withAppendedPath(
                RunestoneStateConstract.CONTENT_URI,
                RunestoneStateConstract.PATH_SUPPORT_APP_ENABLE_STATUS
                        + "/" + appId)
        IaLog.i(TAG, "notify provider changed for $uri")
        val bundle = Bundle()
        bundle.putBoolean(
                RunestoneStateConstract.Key.BUNDLE_IS_ENABLED_IN_SUPPORTED_APPS, status)
        sendBroadcastToAppsWithBundleNoCheckPermission(context, uri, bundle)
    }

    /**
     * Adds the debug app to the list if it is not already there.
     */
    fun checkAndFillDebugAppInSupportList(supportList: java.util.ArrayList<supportedApp>) {
        // Matches on package name only. When no entry matches, it appends a supportedApp with just
        // the package name set and its other fields left at their defaults, so repeated calls add
        // it only once.
        var exist = false
        for (app in supportList) {
            if (app.mpackageName == RUNESTONE_DEBUG_APP) {
                exist = true
                break
            }
        }
        if (!exist) {
            var testApp = supportedApp()
            testApp.mpackageName = RUNESTONE_DEBUG_APP
            supportList.add(testApp)
        }
    }
}

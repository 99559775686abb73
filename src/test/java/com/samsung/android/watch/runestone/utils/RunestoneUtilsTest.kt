/*
 * Checks the broadcasts that RunestoneUtils sends to other apps, using a fresh database and a
 * supported-app list with one app switched on and one switched off. sent collects and clears the
 * shadow broadcast log, so each block sees only its own intents. Trigger events, the country
 * context and provider changes go by package to the switched-on app and the debug app. State, menu
 * display and per-app switch broadcasts carry no package; the test checks their URIs and boolean
 * extras.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import com.samsung.android.watch.runestone.accessControl.Callers
import com.samsung.android.watch.runestone.accessControl.Callers.app
import com.samsung.android.watch.runestone.contracts.RunestoneMenuDisplayContract
import com.samsung.android.watch.runestone.contracts.RunestoneStateConstract
import com.samsung.android.watch.runestone.contracts.context.TpoContextContract
import com.samsung.android.watch.runestone.contracts.persona.SleepPatternContract
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent.TpoContext
import com.samsung.android.watch.runestone.databaseManager.accessControl.SupportAppDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.TpoContextDataBase
import com.samsung.android.watch.runestone.serverinterface.supportedApp
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunestoneUtilsTest {
    /** What was broadcast since the last call: package, URI and the extras, in order. */
    private fun sent(): List<Triple<String?, Uri?, Bundle?>> {
        // Fails at once on any broadcast that is not ACTION_PROVIDER_CHANGED. Clearing the log
        // afterwards keeps each call limited to what was sent since the previous one.
        val list = shadowOf(app).broadcastIntents.onEach { assertEquals(Intent.ACTION_PROVIDER_CHANGED, it.action) }
            .map { Triple(it.`package`, it.data, it.extras) }
        shadowOf(app).clearBroadcastIntents()
        return list
    }

    @Test
    fun changeBroadcastsReachTheSupportedAppsWithTheContractsUrisAndExtras() {
        val now = System.currentTimeMillis()
        // The paused app is switched off, so the expected receivers are only weather and the debug
        // app, in this order.
        val receivers = listOf("com.example.weather", RunestoneUtils.RUNESTONE_DEBUG_APP)
        val tpoUri = Uri.withAppendedPath(TpoContextContract.AUTHORITY_URI, TpoContextContract.PATH_TPO_CONTEXT_EVENT)
        Callers.freshDatabases()
        Callers.supported("com.example.weather" to true, "com.example.paused" to false)
        // Broadcasts caused by the setup are dropped, so the first sent() sees only the trigger.
        shadowOf(app).clearBroadcastIntents()

        // A trigger event: to each switched-on app and the debug app, under its subcategory, with the snapshot columns.
        RunestoneUtils.sendTriggerContextEventToApp(app, listOf(TpoContextEvent(TpoContext.WAKEUP, now, -1, 1f, 7)))
        val trigger = sent()
        assertEquals(receivers, trigger.map { it.first })
        assertEquals(Uri.withAppendedPath(tpoUri, TpoContextContract.TPO_SUBCATEGORY_WAKEUP), trigger[0].second)
        val extras = trigger[0].third!!
        assertEquals("WAKEUP", extras.getString(TpoContextContract.TpoContextSnapshot.COLUMN_TPO_CONTEXT))
        assertEquals("OCCASION", extras.getString(TpoContextContract.TpoContextSnapshot.COLUMN_CATEGORY))
        assertEquals(now, extras.getLong(TpoContextContract.TpoContextSnapshot.COLUMN_TIME))
        // The subcategory is read from the nested "NotificationContent" bundle, not from the
        // top-level extras.
        assertEquals("WAKEUP", extras.getBundle("NotificationContent")!!.getString(TpoContextContract.TpoContextSnapshot.COLUMN_SUBCATEGORY))

        // The country of the latest snapshot goes out once.
        TpoContextDataBase.getInstance(app).insertTpoEventList(
            mutableMapOf(TpoContext.FOREIGN_COUNTRY to TpoContextEvent(TpoContext.FOREIGN_COUNTRY, now, -1, 1f, 8)), now)
        RunestoneUtils.sendCountryContextToApps(app)
        // The second call must add nothing: the receiver check expects exactly one broadcast per
        // app, so a repeat of an unchanged country is not sent again.
        RunestoneUtils.sendCountryContextToApps(app)
        val country = sent()
        assertEquals(receivers, country.map { it.first })
        assertEquals(Uri.withAppendedPath(tpoUri, TpoContextContract.TPO_SUBCATEGORY_FOREIGN_COUNTRY), country[0].second)
        assertEquals("FOREIGN_COUNTRY", country[0].third!!.getString(TpoContextContract.TpoContextSnapshot.COLUMN_TPO_CONTEXT))

        // A provider's data changed: its content URI, to the same apps.
        RunestoneUtils.sendBroadCastToApps(app, SleepPatternContract.SleepPatternInfo.CONTENT_URI)
        assertEquals(receivers.map { it to SleepPatternContract.SleepPatternInfo.CONTENT_URI }, sent().map { it.first to it.second })

        // State, menu display and per-app switch go to every app that listens, under the contracts' URIs and keys.
        RunestoneUtils.sendRunestoneStatesToApp(app, false)
        RunestoneUtils.sendMenuDisplayStatusToApp(app, true)
        SupportAppDataBase.getInstance().updateSupportedAppList(app, arrayListOf(
            supportedApp().apply { mpackageName = "com.example.weather"; mUiPackageName = mpackageName; mIsSupported = false },
            supportedApp().apply { mpackageName = "com.example.paused"; mUiPackageName = mpackageName; mIsSupported = false }))
        val status = sent()
        // A null package means these broadcasts are not addressed to a single app.
        assertEquals(listOf<String?>(null, null, null), status.map { it.first })
        assertEquals(RunestoneStateConstract.CONTENT_URI, status[0].second)
        // The default passed is true, so reading false shows that the key was actually set to
        // false.
        assertEquals(false, status[0].third!!.getBoolean(RunestoneStateConstract.Key.BUNDLE_CURRENT_RUNESTONE_STATE, true))
        assertEquals(RunestoneMenuDisplayContract.CONTENT_URI, status[1].second)
        assertEquals(true, status[1].third!!.getBoolean(RunestoneMenuDisplayContract.Key.CURRENT_RUNESTONE_DISPLAY_MENU))
        // Only weather gets a switch broadcast, because its switch goes from on to off. Paused was
        // already off, so three broadcasts in total are expected.
        assertEquals(Uri.withAppendedPath(RunestoneStateConstract.CONTENT_URI,
            RunestoneStateConstract.PATH_SUPPORT_APP_ENABLE_STATUS + "/com.example.weather"), status[2].second)
        assertEquals(false, status[2].third!!.getBoolean(RunestoneStateConstract.Key.BUNDLE_IS_ENABLED_IN_SUPPORTED_APPS, true))
    }
}

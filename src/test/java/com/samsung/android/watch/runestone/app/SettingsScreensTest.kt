/*
 * Drives each settings screen of a watch that the start has already registered, and checks what
 * each action stores, sends to the fake server or shows. Before each test, WatchHost.setUp and a
 * phone config with service status 1 must leave the service on, and tearDown runs after. Screens
 * are opened as Robolectric activities, often from the intent the settings screen started, because
 * started activities are not launched by themselves. Work on other threads is awaited with
 * WatchHost.waitFor, and main-looper work with WatchHost.idle.
 */
package com.samsung.android.watch.runestone.app

import android.app.Activity
import android.app.NotificationManager
import android.content.Context
import android.content.Intent
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.SwitchPreference
import com.samsung.android.watch.runestone.serverinterface.sensitiveInfo
import com.samsung.android.watch.runestone.serverinterface.supportedApp
import com.samsung.android.watch.runestone.settingInterface.DisplayNotificationEvent
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.start.WatchHost
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.SensitiveInfoType
import org.greenrobot.eventbus.EventBus
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/** Jobs 3-8: the settings screens of a watch the start registered (the account signed in, terms agreed). */
@RunWith(RobolectricTestRunner::class)
class SettingsScreensTest {
    private val app get() = WatchHost.app
    private val weather = "com.samsung.android.watch.weather"

    @After
    fun end() = WatchHost.tearDown()

    @Before
    fun start() {
        WatchHost.setUp()
        WatchHost.deliverPhoneConfig(serviceStatus = 1)
        assertTrue(PreferenceKeyManager.getRunestoneStatusFromPreference(app))
    }

    /**
     * Throws a NullPointerException when the key is missing from the fragment, so the test fails
     * at the lookup.
     */
    private fun PreferenceFragmentCompat.pref(key: String): Preference = findPreference(key)!!

    @Test
    fun switchPausesAndResumesWithRetryDialogOnNetworkError() {
        val settings = WatchHost.openSettings().get()
        val onOff = settings.mFragment!!.pref("pref_runestone_on_off") as SwitchPreference

        onOff.performClick()
        // Waits until the switch shows off and can be pressed again, which the test takes as the
        // pause having finished.
        assertTrue(WatchHost.waitFor { !onOff.isChecked && onOff.isEnabled })
        assertTrue(PreferenceKeyManager.getRunestonePausedFromPreference(app))
        assertFalse(settings.mFragment!!.pref("pref_apps").isEnabled)
        // paused: the phone's config no longer enables the service
        WatchHost.deliverPhoneConfig(serviceStatus = 1)
        // Status stays false even though the phone's config reports the service as on, because the
        // pause is stored on the watch.
        assertFalse(PreferenceKeyManager.getRunestoneStatusFromPreference(app))

        // From here the fake server answers requests with this error code, so the resume attempt
        // ends in the retry dialog with the switch still off.
        WatchHost.server.failWith = "RSC_5000"
        onOff.performClick()
        assertTrue(WatchHost.waitFor { WatchHost.dialogText() == app.getString(R.string.retry_content) })
        assertFalse(onOff.isChecked)

        // The failure is cleared before the neutral button is pressed, so the retried request
        // succeeds and the switch turns on.
        WatchHost.server.failWith = null
        (ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_NEUTRAL).performClick()
        assertTrue(WatchHost.waitFor { onOff.isChecked && onOff.isEnabled })
        assertFalse(PreferenceKeyManager.getRunestonePausedFromPreference(app))
        assertEquals(app.getString(R.string.on), onOff.title)
    }

    @Test
    fun customizedAppsListsInstalledSupportedAppAndReturnsOkOnceItIsOn() {
        // The weather package is installed with a label and the READ_CONTEXT_MANAGER permission
        // granted; the list shows installed apps holding that permission.
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = weather
            applicationInfo = ApplicationInfo().apply { packageName = weather; nonLocalizedLabel = "Weather" }
            requestedPermissions = arrayOf("com.samsung.android.watch.runestone.context.permission.READ_CONTEXT_MANAGER")
            requestedPermissionsFlags = intArrayOf(PackageInfo.REQUESTED_PERMISSION_GRANTED)
        })
        // The action picks which fragment RSListViewActivity shows, and the package extra names
        // the app the caller asks about.
        val intent = Intent("com.samsung.android.watch.runestone.CUSTOMIZED.APPS").putExtra("package", weather)
        val list = Robolectric.buildActivity(RSListViewActivity::class.java, intent).setup().get()
        WatchHost.idle()
        val fragment = list.supportFragmentManager.findFragmentById(R.id.fragment) as AppFragment
        val switch = fragment.findPreference<SwitchPreference>(weather)!!
        assertEquals("Weather", switch.title)
        // only the installed app with the permission is listed (bixby and shealth are not installed)
        assertNull(fragment.findPreference("com.samsung.android.watch.bixby"))

        // The switch starts on. One press stores it off and keeps the screen open; a second press
        // stores it on, and only then does the activity finish with RESULT_OK.
        switch.performClick()
        assertFalse(stored(weather))
        assertFalse(list.isFinishing)
        switch.performClick()
        assertTrue(stored(weather))
        assertTrue(list.isFinishing)
        assertEquals(Activity.RESULT_OK, shadowOf(list).resultCode)
    }

    /**
     * Reads the stored customized-apps list back through RunestoneSettingService; first throws if
     * no row has that UI package.
     */
    private fun stored(uiPackage: String): Boolean {
        val apps = ArrayList<supportedApp>()
        RunestoneSettingService.getCustomizedApps(app, apps)
        return apps.first { it.mUiPackageName == uiPackage }.mIsSupported
    }

    @Test
    fun dataManagementLocationSwitchIsStored() {
        val intent = Intent("com.samsung.android.watch.runestone.DATA.MANAGEMENT")
        val list = Robolectric.buildActivity(RSListViewActivity::class.java, intent).setup().get()
        val fragment = list.supportFragmentManager.findFragmentById(R.id.fragment) as DataFragment
        // The location switch is found by its title among the screen's direct preferences; single
        // fails if there is none or more than one.
        val location = (0 until fragment.preferenceScreen.preferenceCount).map { fragment.preferenceScreen.getPreference(it) }
            .filterIsInstance<SwitchPreference>().single { it.title == app.getString(R.string.location) }
        assertTrue(location.isChecked)

        location.performClick()
        val infos = ArrayList<sensitiveInfo>()
        RunestoneSettingService.getDataManagement(app, infos)
        // One press turns location off in two places: the data-management list under item "LC",
        // and the preference for SensitiveInfoType.LC.
        assertFalse(infos.single { it.mItem == "LC" }.mValue)
        assertFalse(PreferenceKeyManager.getSensitiveInfoStatusFromPreference(app, SensitiveInfoType.LC))
    }

    @Test
    fun eraseConfirmedByAccountErasesAtServerAndCloses() {
        // The registration id is read before erasing so that the server's user map can be checked
        // for it afterwards.
        val id = PreferenceKeyManager.getRunestoneIdFromPreference(app)
        val erase = openErase()
        erase.findViewById<TextView>(R.id.button)!!.performClick()
        // The erase button asks the account to confirm, and answering that screen lets the erase
        // go to the server.
        assertTrue(WatchHost.answerAccountScreen(erase))
        assertTrue(WatchHost.waitFor { erase.isFinishing })
        assertNull(WatchHost.server.users[id])
    }

    @Test
    fun eraseWithWrongPasswordOrServerFailureKeepsScreenAndData() {
        val id = PreferenceKeyManager.getRunestoneIdFromPreference(app)
        val erase = openErase()
        // With a wrong password the confirmation fails, so no erase reaches the server and the
        // user stays.
        WatchHost.account.passwordRight = false
        erase.findViewById<TextView>(R.id.button)!!.performClick()
        assertTrue(WatchHost.answerAccountScreen(erase))
        WatchHost.waitFor(1_000) { false } // a second for an erase that must not start
        assertNotNull(WatchHost.server.users[id])
        assertFalse(erase.isFinishing)

        WatchHost.account.passwordRight = true
        WatchHost.server.failWith = "RSC_5000"
        erase.findViewById<TextView>(R.id.button)!!.performClick()
        assertTrue(WatchHost.answerAccountScreen(erase))
        // A server failure during erase is shown as a retry toast, not a dialog, and the screen
        // stays open.
        assertTrue(WatchHost.waitFor { ShadowToast.getTextOfLatestToast() == app.getString(R.string.retry_content) })
        assertFalse(erase.isFinishing)
        assertNotNull(WatchHost.server.users[id])
    }

    /**
     * Presses the erase preference and builds RSEraseViewActivity from the intent the settings
     * screen started.
     */
    private fun openErase(): RSEraseViewActivity {
        val settings = WatchHost.openSettings().get()
        settings.mFragment!!.pref("pref_erase").performClick()
        val started = shadowOf(settings).nextStartedActivity
        return Robolectric.buildActivity(RSEraseViewActivity::class.java, started).setup().get()
    }

    @Test
    fun helpShowsItsText() {
        val settings = WatchHost.openSettings().get()
        settings.mFragment!!.pref("pref_help").performClick()
        val started = shadowOf(settings).nextStartedActivity
        val help = Robolectric.buildActivity(RSHelpActivity::class.java, started).setup().get()
        val text = help.findViewById<TextView>(R.id.help_content)!!.text.toString()
        // Only the start of the text is checked, against the first help string.
        assertTrue(text, text.startsWith(app.getString(R.string.help_content_1)))
    }

    @Test
    fun notificationIsRemovedShownAndOpensSettings() {
        val manager = app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager
        assertTrue(WatchHost.notificationShown())
        // Events posted on EventBus remove or show the notification; idle lets the subscriber run
        // before the check.
        EventBus.getDefault().post(DisplayNotificationEvent(false))
        WatchHost.idle()
        assertFalse(WatchHost.notificationShown())
        EventBus.getDefault().post(DisplayNotificationEvent(true))
        WatchHost.idle()
        // Notification id 1 is the one shown, and firing its content intent must start
        // RSMainActivity.
        shadowOf(manager).getNotification(1).contentIntent.send()
        WatchHost.idle()
        assertEquals(RSMainActivity::class.java.name, shadowOf(app).nextStartedActivity.component!!.className)
    }
}

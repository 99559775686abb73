/*
 * Starts the real application under Robolectric through WatchHost, which plays the account, the
 * server and the phone. It checks how the start and the phone's config leave the stored
 * preferences and the settings screen. Each account test calls WatchHost.setUp, changes the fake
 * account, then delivers a phone config with service status 1. WatchHost.tearDown runs after every
 * test.
 */
package com.samsung.android.watch.runestone.app

import com.samsung.android.watch.runestone.start.WatchHost
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/** Job 1 (the start) and job 2's account branches: not signed in, terms refused. */
@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    /**
     * A getter, so it reads WatchHost.app at each use rather than once when the test object is
     * built.
     */
    private val app get() = WatchHost.app

    @After
    fun end() = WatchHost.tearDown()

    @Test
    fun appStartsFromManifestAndSettingsListPreferences() {
        assertTrue(WatchHost.app is RunestoneApplication)
        val settings = WatchHost.openSettings().get()
        // Each described line starts with the preference key and a colon, so the list checks which
        // preferences appear and in what order.
        val keys = WatchHost.describe(settings.mFragment!!).map { it.substringBefore(':') }
        assertEquals(listOf("pref_runestone_on_off", "pref_apps", "pref_data_management", "pref_erase", "pref_help"), keys)
    }

    @Test
    fun phoneConfigWithSignedInAccountRegistersAndShowsNotification() {
        // With the account left as setUp returns it, the start ends signed in, with terms agreed
        // and registered.
        val account = WatchHost.setUp()
        WatchHost.deliverPhoneConfig(serviceStatus = 1)

        assertTrue(PreferenceKeyManager.getRunestoneSALoginStatusFromPreference(app))
        assertTrue(PreferenceKeyManager.getRunestoneSATnCFromPreference(app))
        assertEquals(account.guid, PreferenceKeyManager.getRunestoneSAUserIdFromPreference(app))
        val id = PreferenceKeyManager.getRunestoneIdFromPreference(app)
        // The stored id is the key of the fake server's user map, so a registered user appears
        // there.
        assertNotNull(WatchHost.server.users[id])
        assertTrue(PreferenceKeyManager.getRunestoneStatusFromPreference(app))
        assertTrue(WatchHost.notificationShown())
        val screen = WatchHost.describe(WatchHost.openSettings().get().mFragment!!)
        assertTrue(screen[0], screen[0].endsWith("title=\"On\" summary=\"\" enabled=true checked=true"))
    }

    @Test
    fun notSignedInAsksForLoginAndRefusalClosesScreen() {
        val account = WatchHost.setUp()
        account.signedIn = false
        account.signsInOnLoginView = false
        WatchHost.deliverPhoneConfig(serviceStatus = 1)
        assertFalse(PreferenceKeyManager.getRunestoneSALoginStatusFromPreference(app))
        // An empty id means the watch never registered with the server.
        assertEquals("", PreferenceKeyManager.getRunestoneIdFromPreference(app))
        assertFalse(WatchHost.notificationShown())

        val settings = WatchHost.openSettings().get()
        assertTrue(WatchHost.answerAccountScreen(settings))
        assertTrue(settings.isFinishing)
    }

    @Test
    fun refusedTermsLeaveServiceOffAndTheTermsDialogClosesScreen() {
        val account = WatchHost.setUp()
        // The account reports collection as "N", which the assertions below require to leave terms
        // not agreed and the service off.
        account.collection = "N"
        WatchHost.deliverPhoneConfig(serviceStatus = 1)
        assertTrue(PreferenceKeyManager.getRunestoneSALoginStatusFromPreference(app))
        assertFalse(PreferenceKeyManager.getRunestoneSATnCFromPreference(app))
        assertEquals("", PreferenceKeyManager.getRunestoneIdFromPreference(app))
        assertFalse(PreferenceKeyManager.getRunestoneStatusFromPreference(app))

        val settings = WatchHost.openSettings().get()
        assertEquals(app.getString(R.string.agree_to_legal_terms_content), WatchHost.dialogText())
        settings.mTNCPopup!!.dismiss()
        // Runs the queued main-looper work so the dismiss handler can finish the activity before
        // it is checked.
        WatchHost.idle()
        assertTrue(settings.isFinishing)
    }
}

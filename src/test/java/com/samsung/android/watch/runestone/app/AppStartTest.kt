package com.samsung.android.watch.runestone.app

import com.samsung.android.watch.runestone.start.WatchHost
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AppStartTest {
    @Test
    fun appStartsFromManifestAndSettingsListPreferences() {
        assertTrue(WatchHost.app is RunestoneApplication)
        val settings = WatchHost.openSettings().get()
        val keys = WatchHost.describe(settings.mFragment!!).map { it.substringBefore(':') }
        assertEquals(listOf("pref_runestone_on_off", "pref_apps", "pref_data_management", "pref_erase", "pref_help"), keys)
    }
}

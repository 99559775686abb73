package com.samsung.android.watch.runestone.start

import com.samsung.android.watch.runestone.app.RunestoneApplication
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the real RunestoneApplication starts from the manifest in Robolectric, the watch's
 * services are put in place (WatchHost), the phone reports its Runestone running, and the app enables itself
 * (account, terms, token, server). The settings screen then opens and what it shows is printed, with the state
 * the start stored.
 */
@RunWith(RobolectricTestRunner::class)
class RunestoneStart {
    @Test
    fun start() {
        println("== started: ${WatchHost.app.javaClass.name}")
        check(WatchHost.app is RunestoneApplication)
        val account = WatchHost.setUp()
        println("== account app: signed in=${account.signedIn}, collection terms=${account.collection}, guid=${account.guid}")
        println("== phone sends /c_runestone/config (service_status 1)")
        WatchHost.deliverPhoneConfig(serviceStatus = 1)
        println("== stored state")
        WatchHost.storedState().forEach { println("  $it") }
        println("  the server holds that id: ${WatchHost.server.users.containsKey(PreferenceKeyManager.getRunestoneIdFromPreference(WatchHost.app))}")
        val settings = WatchHost.openSettings().get()
        println("== settings screen (${settings.javaClass.simpleName})")
        WatchHost.describe(settings.mFragment!!).forEach { println("  $it") }
        WatchHost.dialogText()?.let { println("== dialog: $it") }
        println("== finishing: ${settings.isFinishing}")
        WatchHost.tearDown()
    }
}

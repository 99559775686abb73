package com.samsung.android.watch.runestone.start

import com.samsung.android.watch.runestone.app.RunestoneApplication
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

/**
 * The README's start command: the real RunestoneApplication starts from the manifest in Robolectric, the settings
 * screen opens and what it shows is printed.
 */
@RunWith(RobolectricTestRunner::class)
class RunestoneStart {
    @Test
    fun start() {
        WatchHost.grantPermissions()
        println("== started: ${WatchHost.app.javaClass.name}")
        val settings = WatchHost.openSettings().get()
        println("== settings screen (${settings.javaClass.simpleName})")
        WatchHost.describe(settings.mFragment!!).forEach { println("  $it") }
        println("== finishing: ${settings.isFinishing}")
        check(WatchHost.app is RunestoneApplication)
    }
}

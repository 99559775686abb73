/*
 * Checks that a screen-off makes the app-usage logger turn usage events into app_usage rows. Each
 * test pretends apps are launchable, starts the engine, and records resumed/paused event pairs as
 * foreground sessions. It then broadcasts screen-off, lets time pass and reads the table back.
 * EngineRun.reset runs before and after each test, so the engine and its receivers start fresh.
 */
package com.samsung.android.watch.runestone.LogCollectorManager

import android.app.usage.UsageEvents
import android.app.usage.UsageStatsManager
import android.content.Context
import android.content.Intent
import android.content.pm.ActivityInfo
import android.content.pm.ResolveInfo
import com.samsung.android.watch.runestone.contextEngine.EngineRun
import com.samsung.android.watch.runestone.dataModel.AppUsageLog
import com.samsung.android.watch.runestone.databaseManager.logging.AppUsageDataBase
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder

@RunWith(RobolectricTestRunner::class)
class AppUsageLoggerTest {
    private val app get() = EngineRun.app
    /**
     * Read once when the test object is built, so every event time and the last-logging-time check
     * use the same instant.
     */
    private val now = System.currentTimeMillis()

    /** What the engine started goes with the test, so no receiver of it outlives this test's app. */
    @After
    fun tearDown() = EngineRun.reset()

    @Before
    fun setUp() = EngineRun.reset()

    /**
     * Each package gets a launcher resolve entry for its ".Main" activity, so a package left out
     * here counts as not launchable.
     */
    private fun launchable(vararg packages: String) = packages.forEach { pkg ->
        shadowOf(app.packageManager).addResolveInfoForIntent(
            Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER),
            ResolveInfo().apply { activityInfo = ActivityInfo().apply { packageName = pkg; name = "$pkg.Main" } })
    }

    /**
     * A resumed event at from and a paused event at to make one foreground session.
     */
    private fun used(pkg: String, from: Long, to: Long) {
        val usm = shadowOf(app.getSystemService(Context.USAGE_STATS_SERVICE) as UsageStatsManager)
        usm.addEvent(EventBuilder.buildEvent().setPackage(pkg).setClass("$pkg.Main").setTimeStamp(from)
            .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build())
        usm.addEvent(EventBuilder.buildEvent().setPackage(pkg).setClass("$pkg.Main").setTimeStamp(to)
            .setEventType(UsageEvents.Event.ACTIVITY_PAUSED).build())
    }

    private fun logged(): List<AppUsageLog> =
        ArrayList<AppUsageLog>().also { AppUsageDataBase.getInstance(app).readAppUsageLog(it, 0) }

    /** Job 23: screen off -> the usage events since the last run land in app_usage. */
    @Test
    fun screenOffLogsForegroundSessionsOfLaunchableApps() {
        launchable("com.example.weather", "com.example.music", "com.google.android.clockwork.refsysui")
        EngineRun.start()
        used("com.example.weather", now - 600_000, now - 540_000)
        // a second session 1 s after the first ends is merged into it
        used("com.example.weather", now - 539_000, now - 480_000)
        used("com.example.music", now - 400_000, now - 399_500)            // 0.5 s: too short
        used("com.example.notlaunchable", now - 300_000, now - 200_000)    // no launcher entry
        used("com.google.android.clockwork.refsysui", now - 190_000, now - 100_000) // block list

        // Nothing is logged until this screen-off; the 1.5 s pass gives the logger time to write
        // before the table is read.
        EngineRun.broadcast(Intent.ACTION_SCREEN_OFF)
        EngineRun.pass(1_500)

        val logs = logged()
        assertEquals(listOf("com.example.weather"), logs.map { it.packageName })
        // The merged row runs from the first session's start (600 s ago) to the second's end (480
        // s ago), so it spans 120 s.
        assertEquals(now - 600_000, logs[0].startTime)
        assertEquals(now - 480_000, logs[0].endTime)
        assertEquals(true, PreferenceKeyManager.getAppLastLoggingTime(app) >= now)

        // the next screen-off only reads the events after the last run
        EngineRun.broadcast(Intent.ACTION_SCREEN_OFF)
        EngineRun.pass(1_500)
        // Still one row: the events added earlier all fall before the stored last logging time, so
        // none of them is read again.
        assertEquals(1, logged().size)
    }
}

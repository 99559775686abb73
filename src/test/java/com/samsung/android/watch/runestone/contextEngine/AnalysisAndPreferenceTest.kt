package com.samsung.android.watch.runestone.contextEngine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import com.samsung.android.watch.runestone.dataModel.AppUsageLog
import com.samsung.android.watch.runestone.databaseManager.analytics.AppConfidence
import com.samsung.android.watch.runestone.databaseManager.analytics.PreferenceAppAnalyticDataBase
import com.samsung.android.watch.runestone.databaseManager.logging.AppUsageDataBase
import com.samsung.android.watch.runestone.mobileSync.Phone
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.TimeZone
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class AnalysisAndPreferenceTest {
    private val app get() = EngineRun.app
    private val day = TimeUnit.DAYS.toMillis(1)
    private val events = mutableListOf<String>()
    private val actions = listOf(AnalysisEventHelper.ACTION_EVENT_SCREEN_OFF_AND_POWER_CONNECTED,
        AnalysisEventHelper.ACTION_COMMUTING_PATTERN_CHANGED, AnalysisEventHelper.ACTION_ANALYZED_PLACE_CHANGED,
        AnalysisEventHelper.ACTION_COUNTRY_MAPPING_CHANGED, AnalysisEventHelper.ACTION_DAILY_LIVING_AREAR_CHANGED)

    /** What the engine started goes with the test, so no receiver of it outlives this test's app. */
    @After
    fun tearDown() = EngineRun.reset()

    @Before
    fun setUp() {
        EngineRun.reset()
        val receiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) { events += intent.action!!.substringAfterLast('.') }
        }
        actions.forEach { AnalysisEventHelper.registerReceiver(app, it, AnalysisEventTrigger::class.java, receiver) }
    }

    private fun chargingWithScreenOff() {
        EngineRun.broadcast(Intent.ACTION_POWER_CONNECTED)
        EngineRun.broadcast(Intent.ACTION_SCREEN_OFF)
    }

    /** Job 26: screen off on the charger, still so a second later -> the analysis events (standalone). */
    @Test
    fun screenOffOnChargerSendsAnalysisEvents() {
        EngineRun.start()
        chargingWithScreenOff()
        assertEquals(emptyList<String>(), events)          // not before the second has passed
        EngineRun.pass(1_100)
        assertEquals(actions.map { it.substringAfterLast('.') }, events)

        // again within 12 h: only the screen-off event
        events.clear()
        EngineRun.broadcast(Intent.ACTION_SCREEN_ON)
        EngineRun.broadcast(Intent.ACTION_SCREEN_OFF)
        EngineRun.pass(1_100)
        assertEquals(listOf("EVENT_SCREEN_OFF_AND_POWER_CONNECTED"), events)
    }

    /** The screen coming back on within the second cancels it; phone data older than 30 days stops monitoring. */
    @Test
    fun screenOnWithinASecondSendsNothingAndStaleSyncStopsMonitoring() {
        val engine = EngineRun.start()
        chargingWithScreenOff()
        EngineRun.broadcast(Intent.ACTION_SCREEN_ON)
        EngineRun.pass(1_100)
        assertEquals(emptyList<String>(), events)

        val monitor = engine.getContextAnalyzer(context_analyzer_type.COMMUTING_EVENT_MONITOR)!!
        PreferenceKeyManager.setLatestRunestoneSyncTimeToPreference(app, System.currentTimeMillis() - 29 * day)
        EngineRun.broadcast(Intent.ACTION_SCREEN_ON)
        assertTrue(monitor.mIsRunning)
        PreferenceKeyManager.setLatestRunestoneSyncTimeToPreference(app, System.currentTimeMillis() - 31 * day)
        EngineRun.broadcast(Intent.ACTION_SCREEN_ON)
        assertFalse(monitor.mIsRunning)
        assertTrue(engine.getContextAnalyzer(context_analyzer_type.APP_USAGE_LOGGER)!!.mIsRunning)
    }

    private fun used(pkg: String, daysAgo: Long, minute: Int) {
        val start = TimeUtils.get0ClockOfDate(System.currentTimeMillis() - daysAgo * day) + TimeUnit.HOURS.toMillis(8) + minute * 60_000L
        AppUsageDataBase.getInstance(app).insertAppUsageList(
            mutableListOf(AppUsageLog(pkg, "$pkg.Main", start, start + 120_000, TimeZone.getDefault().id)), emptySet(), emptySet())
    }

    /**
     * Job 28: usage in the app_usage log -> preferred_apps per hour of day. Confidence counts the days with use
     * (the log's date is the key), so three uses a day on 2 of 11 days stay far below an app used every day.
     */
    @Test
    fun preferredAppsByHourFromUsageDays() {
        for (d in 1..10L) for (m in listOf(5, 20, 40)) used("com.example.weather", d, m)
        for (d in 1..2L) for (m in listOf(10, 25, 45)) used("com.example.music", d, m)
        for (d in 1..6L) used("com.example.news", d, 15)
        EngineRun.start()
        EngineRun.broadcast(Intent.ACTION_POWER_CONNECTED)
        EngineRun.broadcast(Intent.ACTION_SCREEN_OFF)
        EngineRun.pass(1_100)
        EngineRun.pass(1_100)

        val at830 = ArrayList<AppConfidence>().also {
            PreferenceAppAnalyticDataBase.getInstance(app).getAppsByTime(TimeUnit.MINUTES.toMillis(8 * 60 + 30), it) }
            .associate { it.mPackageName to it.mConfidence }
        assertTrue(at830.getValue("com.example.weather") >= 0.8)
        assertTrue(at830.getValue("com.example.music") < 0.3)
        // used on 6 days: confident in its hour (threshold 0.4), not all day (threshold 0.8)
        assertEquals(listOf(listOf("08:00:00", "1"), listOf(null, "0")), Phone.rows(
            "select start_time_text, is_confident from preferred_apps where package_name = 'com.example.news' order by start_time is null"))
    }
}

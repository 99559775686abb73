/*
 * Tests the sleep-pattern analysis in two ways. The first goes through the running engine: stored
 * sleep records plus a screen-off-on-charger broadcast should leave an afternoon nap marked
 * ignored and send one content-changed notice. The second calls the time-averaging method directly
 * on hand-made lists of times of day. Each test starts and ends with an engine reset, so records
 * and singletons from other tests do not carry over.
 */
package com.samsung.android.watch.runestone.contextEngine

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.SleepTimeStats
import com.samsung.android.watch.runestone.databaseManager.analytics.SleepTimeDataBase
import com.samsung.android.watch.runestone.utils.TimeUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SleepPatternAnalyzerTest {
    private val app get() = EngineRun.app
    private val hour = TimeUnit.HOURS.toMillis(1)
    /**
     * Today's 00:00, fixed when the test instance is built; every stored record below is placed
     * relative to it.
     */
    private val midnight = TimeUtils.get0ClockOfDate(System.currentTimeMillis())

    /** What the engine started goes with the test, so no receiver of it outlives this test's app. */
    @After
    fun tearDown() = EngineRun.reset()

    @Before
    fun setUp() = EngineRun.reset()

    private fun stats() = ArrayList<SleepTimeStats>().also { SleepTimeDataBase.getInstance(app).readSleepTimeStatsList(it) }

    /** Job 27: on screen off with power, the nights are kept and an afternoon nap on the same date is marked ignored; monitors are told. */
    @Test
    fun screenOffWithPowerMarksOutlyingSleep() {
        for (day in 1..5L) {
            // For day 1 this is 23:00 two dates back, so that night ends at 07:00 yesterday; day 5
            // goes back six dates.
            val bed = midnight - day * TimeUnit.DAYS.toMillis(1) - hour          // 23:00
            SleepTimeDataBase.getInstance(app).insertSleepTimeStats(SleepTimeStats(bed, false, bed, bed + 8 * hour))
        }
        // The nap shares the date on which the day-1 night ends.
        val napStart = midnight - TimeUnit.DAYS.toMillis(1) + 13 * hour           // yesterday 13:00 - 15:30
        SleepTimeDataBase.getInstance(app).insertSleepTimeStats(SleepTimeStats(napStart, false, napStart, napStart + 150 * 60_000))
        val told = mutableListOf<String>()
        // Registered before the engine starts, so the notice sent by the analysis is not missed.
        AnalysisEventHelper.registerReceiver(app, AnalysisEventHelper.ACTION_EVENT_CONTENT_CHANGED, SleepPatternAnalyzer::class.java,
            object : BroadcastReceiver() {
                override fun onReceive(context: Context, intent: Intent) { told += intent.action!! }
            })

        EngineRun.start()
        EngineRun.broadcast(Intent.ACTION_POWER_CONNECTED)
        EngineRun.broadcast(Intent.ACTION_SCREEN_OFF)
        // The first pass lets the one second of screen off on the charger run out; the second runs
        // what that step posted with a delay.
        EngineRun.pass(1_100)
        EngineRun.pass(1_100)

        // Start times are unique here: five nights at 23:00 on different dates and one nap at
        // 13:00.
        val byStart = stats().associateBy { it.startTime }
        assertTrue(byStart.getValue(napStart).ignoreSleep)
        assertEquals(5, byStart.values.count { !it.ignoreSleep })
        assertEquals(1, told.size)
    }

    /** The average drops samples beyond 2 SD; confidence = sampling sigmoid x (1 - SD / 4 h). */
    @Test
    fun timeAverageDropsOutliersAndWeighsSamplingAndSpread() {
        // Built directly on a main-looper handler with no engine started, so only the method under
        // test runs.
        val analyzer = SleepPatternAnalyzer(app, android.os.Handler(android.os.Looper.getMainLooper()))
        val min = 60_000L
        val times = mutableListOf(23 * hour, 23 * hour + 10 * min, 23 * hour - 10 * min, 23 * hour + 5 * min,
            23 * hour - 5 * min, 23 * hour, 23 * hour + 2 * min, 23 * hour - 2 * min, 23 * hour + 20 * min, 15 * hour)
            .map { LocalTime(it) }.toMutableList()
        // The list is changed in place and the 15:00 sample, eight hours from the rest, is
        // removed. The nine left average 23:00 plus 20/9 minutes, about 23:02, within the
        // two-minute tolerance below.
        val result = analyzer.analyzeTimeAverageWithConfidence(times, 5)
        assertEquals(9, times.size)                                  // 15:00 cut
        assertEquals((23 * hour + 2 * min).toDouble(), result.averageTime.timeInMillis.toDouble(), 2 * min.toDouble())
        assertTrue(result.confidence > 0.9)

        val few = mutableListOf(LocalTime(23 * hour), LocalTime(23 * hour + 10 * min))
        assertTrue(analyzer.analyzeTimeAverageWithConfidence(few, 5).confidence < 0.3)  // 2 of 5 days: 0.26 x 0.96
        // Six times from 21:00 to 02:00, up to three hours on either side of midnight, so a wide
        // spread should keep confidence at or below 0.7.
        val spread = mutableListOf(LocalTime(21 * hour), LocalTime(hour), LocalTime(22 * hour), LocalTime(2 * hour),
            LocalTime(23 * hour), LocalTime(0))
        assertFalse(analyzer.analyzeTimeAverageWithConfidence(spread, 5).confidence > 0.7)
    }
}

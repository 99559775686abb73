package com.samsung.android.watch.runestone.LogCollectorManager

import android.os.Bundle
import android.os.SystemClock
import com.samsung.android.hardware.sensormanager.SemSensorManager
import com.samsung.android.hardware.sensormanager.SemSleepDetectorSensorEvent
import com.samsung.android.hardware.sensormanager.SemSleepDetectorSensorParam.Status
import com.samsung.android.watch.runestone.contextEngine.EngineRun
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.SleepPatternInfo
import com.samsung.android.watch.runestone.dataModel.SleepTimeStats
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.SleepTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.WakeUpTimeMonitorDataBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowSystemClock
import java.time.Instant
import java.util.concurrent.TimeUnit

/**
 * The logger and the wake-up monitor ignore what the sensor says in their first two minutes. The app's
 * classes run on the host's clock here (instrumented), set to the wall time, so those minutes can pass.
 */
@RunWith(RobolectricTestRunner::class)
@Config(instrumentedPackages = ["com.samsung.android.watch.runestone"])
class SleepStatsLoggerTest {
    private val app get() = EngineRun.app
    private val hour = TimeUnit.HOURS.toMillis(1)

    /** What the engine started goes with the test, so no receiver of it outlives this test's app. */
    @After
    fun tearDown() = EngineRun.reset()

    @Before
    fun setUp() {
        EngineRun.reset()
        ShadowSystemClock.advanceBy(Instant.now().toEpochMilli() - SystemClock.uptimeMillis(), TimeUnit.MILLISECONDS)
    }

    private fun sensor(status: Status, delaySeconds: Long) {
        SemSensorManager.getInstance().deliver(SemSleepDetectorSensorEvent(30, Bundle().apply {
            putSerializable("status", status); putLong("delay", delaySeconds)
        }))
        EngineRun.settle()
    }

    private fun stats() = ArrayList<SleepTimeStats>().also { SleepTimeDataBase.getInstance(app).readSleepTimeStatsList(it) }

    /** Job 24 and the wake-up half of 32: sleep-detector events -> sleep_time_stats; the wake-up matches the pattern. */
    @Test
    fun sleepAndGetUpAreLoggedAndWakeupEventStored() {
        val bed = System.currentTimeMillis() + 3 * 60_000
        SleepTimeDataBase.getInstance(app).insertSleepPatternListInfo(listOf(SleepPatternInfo(WeekType.ALL,
            LocalTime.fromDateTime(bed + 7 * hour), LocalTime.fromDateTime(bed), 0.0, 0.0, 0.9, true, true, bed)))
        EngineRun.start()

        sensor(Status.SLEEP, 0)                       // at once after the start: ignored
        assertEquals(0, stats().size)

        EngineRun.pass(3 * 60_000)
        sensor(Status.SLEEP, 0)
        assertEquals(listOf(bed / 1000 * 1000), stats().map { it.startTime })
        assertEquals(true, stats()[0].ignoreSleep)     // open until the wake-up

        EngineRun.pass(7 * hour)
        sensor(Status.GETUP, 60)                      // woke a minute ago
        val night = stats().single()
        assertEquals(false, night.ignoreSleep)
        assertEquals((7 * hour - 60_000).toDouble(), (night.endTime - night.startTime).toDouble(), 1_000.0)

        val wakeup = WakeUpTimeMonitorDataBase.getInstance(app).dbMonitorReadLatestWakeupEvent()!!
        assertEquals(night.endTime, wakeup.wakeupTimestamp)
    }

    /** A wake-up more than 14 h after going to sleep does not close the record; an early one far before the pattern makes no event. */
    @Test
    fun getUpAfter14HoursOrFarBeforePatternIsNotTaken() {
        val bed = System.currentTimeMillis() + 3 * 60_000
        SleepTimeDataBase.getInstance(app).insertSleepPatternListInfo(listOf(SleepPatternInfo(WeekType.ALL,
            LocalTime.fromDateTime(bed + 20 * hour), LocalTime.fromDateTime(bed), 0.0, 0.0, 0.9, true, true, bed)))
        EngineRun.start()
        EngineRun.pass(3 * 60_000)
        sensor(Status.SLEEP, 0)
        EngineRun.pass(15 * hour)
        sensor(Status.GETUP, 0)

        assertEquals(true, stats().single().ignoreSleep)
        assertNull(WakeUpTimeMonitorDataBase.getInstance(app).dbMonitorReadLatestWakeupEvent())
    }
}

/*
 * Checks the sleep-time monitor end to end on Robolectric. Each test stores one WeekType.ALL sleep
 * pattern whose bedtime is ten minutes from now, starts the engine, fires the monitor's alarm
 * action and reads back the latest stored sleep-time event. A confident pattern must produce a
 * BEFORE_BEDTIME event. A pattern that is not confident must schedule nothing, so firing finds
 * zero alarms and the event table stays empty.
 */
package com.samsung.android.watch.runestone.monitors

import com.samsung.android.watch.runestone.contextEngine.EngineRun
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.SleepPatternInfo
import com.samsung.android.watch.runestone.dataModel.SleepTimeEventState
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.SleepTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.SleepTimeMonitorDataBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class SleepTimeEventMonitorTest {
    private val app get() = EngineRun.app
    /**
     * Taken once when the test object is built, so the pattern's times and its stored timestamp
     * share one instant.
     */
    private val now = System.currentTimeMillis()
    /**
     * The action is the monitor's canonical class name plus ".ALARM"; fireAlarms picks out the
     * pending alarms that carry it.
     */
    private val alarm = SleepTimeEventMonitor::class.java.canonicalName + ".ALARM"

    /** What the engine started goes with the test, so no receiver of it outlives this test's app. */
    @After
    fun tearDown() = EngineRun.reset()

    @Before
    fun setUp() = EngineRun.reset()

    /**
     * The first time passed is eight hours after bed and the second is bed itself; for a bed of
     * now+10 min that gives now+8 h 10 min and now+10 min. The 0.8 or 0.3 value moves with the
     * confident flag, so the two fields never disagree.
     */
    private fun pattern(bed: Long, confident: Boolean) = SleepTimeDataBase.getInstance(app).insertSleepPatternListInfo(listOf(
        SleepPatternInfo(WeekType.ALL, LocalTime.fromDateTime(bed + TimeUnit.HOURS.toMillis(8)), LocalTime.fromDateTime(bed),
            0.0, 0.0, if (confident) 0.8 else 0.3, confident, true, now)))

    /** Job 32 (bedtime): a confident pattern sets the before-bedtime alarm; when it goes off the event is stored. */
    @Test
    fun beforeBedtimeAlarmStoresEvent() {
        pattern(now + TimeUnit.MINUTES.toMillis(10), true)
        EngineRun.start()
        EngineRun.fireAlarms(alarm)
        val event = SleepTimeMonitorDataBase.getInstance(app).readLatestSleepTimeEvent()!!
        assertEquals(SleepTimeEventState.BEFORE_BEDTIME, event.sleepTimeEventState)
    }

    /** A pattern that is not confident sets no alarm. */
    @Test
    fun patternNotConfidentSetsNoAlarm() {
        pattern(now + TimeUnit.MINUTES.toMillis(10), false)
        EngineRun.start()
        // fireAlarms returns how many alarms it fired, so 0 shows that the unconfident pattern
        // scheduled none.
        assertEquals(0, EngineRun.fireAlarms(alarm))
        assertNull(SleepTimeMonitorDataBase.getInstance(app).readLatestSleepTimeEvent())
    }
}

/*
 * Calls two of the context engine's selection rules directly, with no messages or alarms: which
 * confident commuting or sleep pattern applies to a given day, and which current place a list of
 * entered places yields. The monitors are built on a main-looper handler, but only their selection
 * methods run. EngineRun.reset before and after each test keeps engine state from one test out of
 * the next. The helpers build fixed patterns that differ only in week type and confidence.
 */
package com.samsung.android.watch.runestone.monitors

import android.os.Handler
import android.os.Looper
import com.samsung.android.watch.runestone.contextEngine.EngineRun
import com.samsung.android.watch.runestone.contextEngine.SleepPatternHelper
import com.samsung.android.watch.runestone.dataModel.CommutingPatternInfo
import com.samsung.android.watch.runestone.dataModel.CurrentPlaceLog
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceRegisteredType
import com.samsung.android.watch.runestone.dataModel.SleepPatternInfo
import com.samsung.android.watch.runestone.dataModel.WeekType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PatternAndPlaceRulesTest {
    private val app get() = EngineRun.app
    /**
     * A main-looper handler shared by the monitors built here; these tests never post to it.
     */
    private val handler = Handler(Looper.getMainLooper())

    /** What the engine started goes with the test, so no receiver of it outlives this test's app. */
    @After
    fun tearDown() = EngineRun.reset()

    @Before
    fun setUp() = EngineRun.reset()

    /**
     * Times are milliseconds of the day, e.g. 8 * 3_600_000 = 28_800_000 for 08:00. Confidence is
     * 0.8 when confident and 0.2 otherwise.
     */
    private fun commuting(w: WeekType, confident: Boolean) =
        CommutingPatternInfo(w, LocalTime(8 * 3_600_000L), LocalTime(9 * 3_600_000L), LocalTime(18 * 3_600_000L),
            LocalTime(19 * 3_600_000L), if (confident) 0.8 else 0.2, confident, true, 0)

    private fun sleep(w: WeekType, confident: Boolean) =
        SleepPatternInfo(w, LocalTime(7 * 3_600_000L), LocalTime(23 * 3_600_000L), 0.0, 0.0, 0.8, confident, true, 0)

    /**
     * Every place log is an analyzed place with confidence 0.9; only category and id vary.
     */
    private fun place(category: PlaceCategory, id: Long) = CurrentPlaceLog(category, PlaceRegisteredType.ANALYZED_PLACE, id, 0, 0.9f)

    /** A day's own confident pattern wins, else its weekday/weekend one (sleep also falls back to ALL); unconfident ones never count. */
    @Test
    fun patternsFallBackFromDayToWeekdayOrWeekend() {
        // WEEKDAY and SATURDAY are confident, while WEEKEND and MONDAY are not. Monday therefore
        // falls back to WEEKDAY, Saturday keeps its own pattern, and Sunday is left out because
        // neither it nor WEEKEND has a confident pattern.
        val chosen = CommutingTimeEventMonitor(app, handler).selectConfidentCommutingPatterns(mapOf(
            WeekType.WEEKDAY to commuting(WeekType.WEEKDAY, true), WeekType.WEEKEND to commuting(WeekType.WEEKEND, false),
            WeekType.SATURDAY to commuting(WeekType.SATURDAY, true), WeekType.MONDAY to commuting(WeekType.MONDAY, false)))
        assertEquals(mapOf(WeekType.MONDAY to WeekType.WEEKDAY, WeekType.TUESDAY to WeekType.WEEKDAY,
            WeekType.WEDNESDAY to WeekType.WEEKDAY, WeekType.THURSDAY to WeekType.WEEKDAY, WeekType.FRIDAY to WeekType.WEEKDAY,
            WeekType.SATURDAY to WeekType.SATURDAY), chosen.mapValues { it.value.weekType })

        val sleeps = mapOf(WeekType.ALL to sleep(WeekType.ALL, true), WeekType.WEEKEND to sleep(WeekType.WEEKEND, false))
        // Sunday's WEEKEND pattern is unconfident, so the confident ALL pattern is chosen.
        assertEquals(WeekType.ALL, SleepPatternHelper.selectConfidentSleepPatternByDayOfWeek(sleeps, WeekType.SUNDAY)!!.weekType)
        assertNull(SleepPatternHelper.selectConfidentSleepPatternByDayOfWeek(sleeps, WeekType.WEEKDAY))   // not a day
        // When the only pattern is an unconfident ALL, nothing is chosen.
        assertNull(SleepPatternHelper.selectConfidentSleepPatternByDayOfWeek(
            mapOf(WeekType.ALL to sleep(WeekType.ALL, false)), WeekType.SUNDAY))
    }

    /** The current place is the best-ranked category (home before work before near home); nothing entered is out and about. */
    @Test
    fun currentPlaceTakesTheBestRankedCategory() {
        val monitor = CurrentPlaceMonitor(app, handler)
        val inside = arrayListOf(place(PlaceCategory.NEAR_HOME, 1), place(PlaceCategory.WORK, 2), place(PlaceCategory.HOME, 3))
        // HOME is listed last yet wins over WORK and NEAR_HOME, so list order does not decide.
        assertEquals(listOf(PlaceCategory.HOME), monitor.analyzeCurrentPlace(inside, 0).map { it.placeCategory })
        assertEquals(listOf(PlaceCategory.WORK), monitor.analyzeCurrentPlace(
            arrayListOf(place(PlaceCategory.NEAR_WORK, 1), place(PlaceCategory.WORK, 2)), 0).map { it.placeCategory })
        // An empty list still yields exactly one entry, OUT_AND_ABOUT.
        assertEquals(listOf(PlaceCategory.OUT_AND_ABOUT), monitor.analyzeCurrentPlace(arrayListOf(), 0).map { it.placeCategory })

        // a change is a change of categories, not of ids
        assertFalse(monitor.isPlaceChanged(listOf(place(PlaceCategory.HOME, 5)), listOf(place(PlaceCategory.HOME, 3))))
        assertTrue(monitor.isPlaceChanged(listOf(place(PlaceCategory.HOME, 5)), listOf(place(PlaceCategory.NEAR_HOME, 3))))
    }
}

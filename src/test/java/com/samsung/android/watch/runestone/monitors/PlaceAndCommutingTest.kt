package com.samsung.android.watch.runestone.monitors

import android.content.Intent
import com.samsung.android.watch.runestone.contextEngine.EngineRun
import com.samsung.android.watch.runestone.contextEngine.RunestoneServiceStatusAndModeManager
import com.samsung.android.watch.runestone.dataModel.AnalyzedPlace
import com.samsung.android.watch.runestone.dataModel.CommutingEvent
import com.samsung.android.watch.runestone.dataModel.CommutingEventState
import com.samsung.android.watch.runestone.dataModel.CommutingPatternInfo
import com.samsung.android.watch.runestone.dataModel.CommutingTimeEvent
import com.samsung.android.watch.runestone.dataModel.CommutingTimeEventState
import com.samsung.android.watch.runestone.dataModel.CurrentPlaceLog
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceGeofenceInfo
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzedPlaceDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.CommutingTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.AnalyzedPlaceMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CommutingEventMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CommutingTimeEventMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CurrentPlaceMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.NearPlaceMonitorDataBase
import com.samsung.android.watch.runestone.mobileSync.RunestoneModeMonitor
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class PlaceAndCommutingTest {
    private val app get() = EngineRun.app
    private val now = System.currentTimeMillis()
    private val home = 37.5665 to 126.9780
    private val min = TimeUnit.MINUTES.toMillis(1)

    /** What the engine started goes with the test, so no receiver of it outlives this test's app. */
    @After
    fun tearDown() = EngineRun.reset()

    @Before
    fun setUp() {
        EngineRun.reset()
        EngineRun.locationOn()
    }

    /** The phone's analysis gave a confident home (as /analytics stores it). */
    private fun homeAnalyzed() = AnalyzedPlaceDataBase.getInstance(app).insertAnalyzedPlace(AnalyzedPlace().apply {
        category = PlaceCategory.HOME; centerLatitude = home.first; centerLongitude = home.second
        confidence = 0.9f; isConfident = true
    })

    /** The commuting pattern of [day] (today by default): leave home at [homeOut], reach work 30 minutes later. */
    private fun pattern(homeOut: Long, day: WeekType = WeekType.getDayOfWeek(now)) = CommutingTimeDataBase.getInstance(app).insertCommutingPatternInfo(
        CommutingPatternInfo(day, LocalTime.fromDateTime(homeOut), LocalTime.fromDateTime(homeOut + 30 * min),
            LocalTime.fromDateTime(homeOut + 9 * 60 * min), LocalTime.fromDateTime(homeOut + 10 * 60 * min), 0.8, true, true, now))

    private fun currentPlace(): List<PlaceCategory> =
        ArrayList<CurrentPlaceLog>().also { CurrentPlaceMonitorDataBase.getInstance(app).readLatestPlaceLogList(it) }.map { it.placeCategory }

    private fun entered(): List<PlaceCategory> = ArrayList<PlaceGeofenceInfo>().also {
        AnalyzedPlaceMonitorDataBase.getInstance(app).readAnalyzedPlaceListByGeoState(it, "1")
        NearPlaceMonitorDataBase.getInstance(app).readNearPlaceMonitorWithOnlyEntered(it)
    }.map { it.placeCategory }

    private fun commute(): CommutingEvent? = CommutingEventMonitorDataBase.getInstance(app).readLatestCommutingEvent()

    /** Job 29: geofences around the analyzed home; fixes inside and outside move the current place. */
    @Test
    fun geofencesFromAnalyzedHomeSetTheCurrentPlace() {
        homeAnalyzed()
        EngineRun.start()
        assertEquals(1, ArrayList<PlaceGeofenceInfo>().also {
            AnalyzedPlaceMonitorDataBase.getInstance(app).readAnalyzedPlaceMonitorListWithoutCondition(it) }.size)

        EngineRun.fix(home.first + 0.0005, home.second, 20f, now)     // ~55 m from home
        EngineRun.pass(1_100)
        assertEquals(setOf(PlaceCategory.HOME, PlaceCategory.NEAR_HOME), entered().toSet())
        assertEquals(listOf(PlaceCategory.HOME), currentPlace())

        EngineRun.fix(home.first + 0.003, home.second, 20f, now + 5 * min)   // ~330 m: only near home
        EngineRun.pass(1_100)
        assertEquals(listOf(PlaceCategory.NEAR_HOME), currentPlace())

        EngineRun.fix(home.first + 0.03, home.second, 20f, now + 15 * min)   // ~3.3 km away
        EngineRun.pass(1_100)
        assertEquals(listOf(PlaceCategory.OUT_AND_ABOUT), currentPlace())
    }

    /** Job 30: leaving home within 3 h of the pattern's time starts a commute to work, which expires by alarm. */
    @Test
    fun leavingHomeStartsCommuteThatExpires() {
        homeAnalyzed()
        pattern(now + 10 * min)
        // a commute the watch saw 20 days ago: 21 sampling days of 30
        CommutingEventMonitorDataBase.getInstance(app).insertCommutingEvent(
            CommutingEvent(CommutingEventState.FINISH_COMMUTING, now - TimeUnit.DAYS.toMillis(20), 0, 1f))
        EngineRun.start()
        EngineRun.fix(home.first, home.second, 20f, now)
        EngineRun.pass(1_100)
        assertEquals(CommutingEventState.FINISH_COMMUTING, commute()!!.commutingEventState) // arriving home starts nothing

        EngineRun.fix(home.first + 0.03, home.second, 20f, now + 15 * min)
        EngineRun.pass(1_100)
        val toWork = commute()!!
        assertEquals(CommutingEventState.COMMUTING_TO_WORK, toWork.commutingEventState)
        assertEquals(0.89f, toWork.confidence, 0.001f)                      // sigmoid of 21/30 days
        // expiry: 3 x the 30-minute trip
        assertEquals(90 * min, toWork.expiredTime - toWork.timestamp)

        // the phone comes and goes meanwhile: monitoring stops for companion mode and starts again
        RunestoneServiceStatusAndModeManager.initialize(app)
        RunestoneModeMonitor.analyzeModeChange(app, 1)
        EngineRun.settle()
        RunestoneModeMonitor.analyzeModeChange(app, 0)
        EngineRun.settle()
        EngineRun.fireAlarms(CommutingEventMonitor::class.java.canonicalName + ".ALARM")
        assertEquals(CommutingEventState.CANCELLED_COMMUTING, commute()!!.commutingEventState)
    }

    /** Leaving home far from the pattern's time (or with no pattern) is no commute. */
    @Test
    fun leavingHomeOutsidePatternWindowIsNoCommute() {
        homeAnalyzed()
        pattern(now + 4 * 60 * min)
        EngineRun.start()
        EngineRun.fix(home.first, home.second, 20f, now)
        EngineRun.pass(1_100)
        EngineRun.fix(home.first + 0.03, home.second, 20f, now + 15 * min)
        EngineRun.pass(1_100)
        assertEquals(listOf(PlaceCategory.OUT_AND_ABOUT), currentPlace())
        assertEquals(null, commute())
    }

    /** Job 30: a new pattern announced by the analysis trigger is scheduled; its alarm stores the before-commute time. */
    @Test
    fun patternChangeSchedulesBeforeCommuteAlarm() {
        EngineRun.start()
        val alarm = CommutingTimeEventMonitor::class.java.canonicalName + ".ALARM"
        assertEquals(0, EngineRun.alarms(alarm).size)

        pattern(now + 10 * min, WeekType.getDayOfWeek(now + 10 * min))   // due in ten minutes, on the day it falls on
        EngineRun.broadcast(Intent.ACTION_POWER_CONNECTED)
        EngineRun.broadcast(Intent.ACTION_SCREEN_OFF)
        EngineRun.pass(1_100)
        assertEquals(true, EngineRun.alarms(alarm).isNotEmpty())

        EngineRun.fireAlarms(alarm)
        val events = ArrayList<CommutingTimeEvent>().also {
            CommutingTimeEventMonitorDataBase.getInstance(app).readCommutingTimeByStartTime(it) }
        assertEquals(CommutingTimeEventState.BEFORE_COMMUTING_TO_WORK_TIME, events.single().commutingTimeEventState)
    }
}

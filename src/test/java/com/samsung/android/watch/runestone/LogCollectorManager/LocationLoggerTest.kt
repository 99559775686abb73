package com.samsung.android.watch.runestone.LogCollectorManager

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.samsung.android.watch.runestone.contextEngine.EngineRun
import com.samsung.android.watch.runestone.dataModel.LocationLog
import com.samsung.android.watch.runestone.databaseManager.logging.LocationDataBase
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class LocationLoggerTest {
    private val app get() = EngineRun.app
    private val alarm = "com.samsung.runestone.logCollectorManager.LOCATION_UPDATE"
    private val announced = mutableListOf<Double>()

    /** What the engine started goes with the test, so no receiver of it outlives this test's app. */
    @After
    fun tearDown() = EngineRun.reset()

    @Before
    fun setUp() {
        EngineRun.reset()
        EngineRun.locationOn()
        LocalBroadcastManager.getInstance(app).registerReceiver(object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                announced += intent.getDoubleExtra(LocationLogger.KEY_LATITUDE, 0.0)
            }
        }, IntentFilter(LocationLogger.ACTION_NEW_LOCATION_LOG_INSERTED))
    }

    private fun logged(): List<LocationLog> =
        ArrayList<LocationLog>().also { LocationDataBase.getInstance(app).readLocationLogListByTime(it, 0, Long.MAX_VALUE) }

    /** Job 25: the request alarm asks for a fix; the fix is logged in location_log and announced. */
    @Test
    fun alarmRequestsFixThatIsLoggedAndAnnounced() {
        EngineRun.start()
        assertEquals(1, EngineRun.fireAlarms(alarm))
        val now = System.currentTimeMillis()
        EngineRun.fix(37.5665, 126.9780, 20f, now)

        assertEquals(listOf(37.5665), logged().map { it.latitude })
        assertEquals("network", logged()[0].provider)
        assertEquals(listOf(37.5665), announced)
        // the next request is set again 30 minutes out
        assertEquals(1, EngineRun.alarms(alarm).size)
    }

    /** Accuracy above 150 m and a jump faster than 250 km/h are not taken; a requested bad fix leaves an "unknown" row. */
    @Test
    fun inaccurateOrTooFastFixesAreRejected() {
        EngineRun.start()
        val now = System.currentTimeMillis()
        EngineRun.fix(37.5665, 126.9780, 20f, now)                 // passive fix, taken
        EngineRun.fix(37.5700, 126.9800, 151f, now + 60_000)       // too inaccurate, passive: nothing
        EngineRun.fix(37.6665, 126.9780, 20f, now + 120_000)       // 11 km in 2 min: ~93 m/s, passive: nothing
        EngineRun.fireAlarms(alarm)
        EngineRun.fix(37.6665, 126.9780, 20f, now + 130_000)       // requested and still too fast
        EngineRun.fix(37.5700, 126.9800, 20f, now + 600_000)       // 400 m in 10 min, taken

        assertEquals(listOf("passive_network", "unknown", "passive_network"), logged().map { it.provider })
        assertEquals(listOf(37.5665, 37.57), announced)
    }
}

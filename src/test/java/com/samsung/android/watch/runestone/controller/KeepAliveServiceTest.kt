package com.samsung.android.watch.runestone.controller

import com.samsung.android.watch.runestone.contextEngine.EngineRun
import org.junit.Assert.assertEquals
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class KeepAliveServiceTest {
    private val app get() = EngineRun.app
    private val action = KeepAliveService.AlarmBroadcastReceiver.ACTION_ALARM

    /** What the engine started goes with the test, so no receiver of it outlives this test's app. */
    @After
    fun tearDown() = EngineRun.reset()

    @Before
    fun setUp() = EngineRun.reset()

    /** Job 35: the engine's start starts the service; it keeps a 30-minute repeating alarm until destroyed. */
    @Test
    fun serviceKeepsRepeatingAlarmWhileRunning() {
        EngineRun.start()
        val started = shadowOf(app).nextStartedService
        assertEquals(KeepAliveService::class.java.name, started.component!!.className)
        val service = Robolectric.buildService(KeepAliveService::class.java, started).create().startCommand(0, 1)
        service.startCommand(0, 2)                                  // a second start sets nothing more

        val alarm = EngineRun.alarms(action).single()
        assertEquals(TimeUnit.MINUTES.toMillis(30), alarm.intervalMs)
        EngineRun.fireAlarms(action)
        assertEquals(action, shadowOf(app).broadcastIntents.last().action)

        service.destroy()
        assertEquals(0, EngineRun.alarms(action).size)
    }
}

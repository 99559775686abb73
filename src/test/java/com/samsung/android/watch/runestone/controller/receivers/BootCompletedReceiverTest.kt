package com.samsung.android.watch.runestone.controller.receivers

import android.app.AlarmManager
import android.content.Context
import android.content.Intent
import android.net.ConnectivityManager
import com.samsung.android.watch.runestone.controller.RunestoneManager
import com.samsung.android.watch.runestone.host.server.ServerStandIn
import com.samsung.android.watch.runestone.serverinterface.RunestoneServerManagerTest
import com.samsung.android.watch.runestone.start.WatchHost
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 13: BootCompletedReceiver enables the service again; the register-check alarm retries an unregistered watch. */
@RunWith(RobolectricTestRunner::class)
class BootCompletedReceiverTest {
    private val context: Context get() = WatchHost.app
    private val alarms get() = shadowOf(context.getSystemService(AlarmManager::class.java))

    @Before
    fun setUp() {
        WatchHost.setUp()
        RunestoneServerManagerTest.signedInWithPhoneMcc(context)
        PreferenceKeyManager.setRunestoneIsRuningMobileFromPreference(context, true)
    }

    @After
    fun tearDown() {
        ServerStandIn.start()
        RunestoneServerManagerTest.forgetBatchJobs()
    }

    @Test
    fun bootCompletedEnablesAndRegisters() {
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        assertTrue(WatchHost.waitFor { PreferenceKeyManager.getRunestoneIdFromPreference(context).isNotEmpty() })
        assertEquals(WatchHost.server.users.keys, setOf(PreferenceKeyManager.getRunestoneIdFromPreference(context)))
        assertTrue(WatchHost.waitFor { !RunestoneManager.isEnabling })
        assertEquals(0, alarms.scheduledAlarms.size)
    }

    @Test
    fun registerCheckAlarmRetriesUntilRegistered() {
        // no network and the server unreachable: the enable fails and the alarm retries in five hours
        ServerStandIn.stop()
        shadowOf(context.getSystemService(ConnectivityManager::class.java)).setActiveNetworkInfo(null)
        context.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        // the resume's callback runs off the main thread: wait for the alarm itself, which is set after the field
        assertTrue(WatchHost.waitFor { !RunestoneManager.isEnabling && alarms.scheduledAlarms.singleOrNull()?.interval == RunestoneManager.REGISTER_TIME_FIVE_HOURS_MS })
        val alarm = alarms.scheduledAlarms.single()
        assertEquals(RunestoneManager.REGISTER_TIME_FIVE_HOURS_MS, alarm.interval)
        assertEquals("", PreferenceKeyManager.getRunestoneIdFromPreference(context))

        // the server is back when the alarm fires: the watch registers and the alarm is cancelled
        val server = ServerStandIn.start()
        alarms.fireAlarm(alarm)
        assertTrue(WatchHost.waitFor { PreferenceKeyManager.getRunestoneIdFromPreference(context).isNotEmpty() })
        assertEquals(server.users.keys, setOf(PreferenceKeyManager.getRunestoneIdFromPreference(context)))
        assertTrue(WatchHost.waitFor { alarms.scheduledAlarms.isEmpty() })
    }
}

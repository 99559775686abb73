/*
 * Sends service-status events through the engine and checks what each one changes. status() posts
 * ACTION_EVENT_SERVICE_STATUS_CHANGED with a category and then settles EngineRun, so the handlers'
 * work is done before anything is asserted. The single test steps through RESUME, PAUSE, RESUME
 * and RESET in that order, because each step's checks rely on the state the step before it left.
 * That state is the status preference, the mode, the InferenceEngineManager singleton, the
 * keep-alive service and the app-usage rows.
 */
package com.samsung.android.watch.runestone.monitors

import android.content.Intent
import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.EngineRun
import com.samsung.android.watch.runestone.contextEngine.InferenceEngineManager
import com.samsung.android.watch.runestone.contextEngine.RunestoneServiceStatusAndModeManager
import com.samsung.android.watch.runestone.controller.KeepAliveService
import com.samsung.android.watch.runestone.dataModel.AppUsageLog
import com.samsung.android.watch.runestone.databaseManager.logging.AppUsageDataBase
import com.samsung.android.watch.runestone.mobileSync.RunestoneModeMonitor
import com.samsung.android.watch.runestone.mobileSync.runestone_mode_e
import com.samsung.android.watch.runestone.start.WatchHost
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.SensitiveInfoType
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
class RunestoneServiceStatusMonitorTest {
    /**
     * A getter, so it follows whatever EngineRun.app is when it is called.
     */
    private val app get() = EngineRun.app

    /** What the engine started goes with the test, so no receiver of it outlives this test's app. */
    @After
    fun tearDown() = EngineRun.reset()

    @Before
    fun setUp() = EngineRun.reset()

    private fun status(category: String) {
        AnalysisEventHelper.notifyCommonEvent(app, AnalysisEventHelper.ACTION_EVENT_SERVICE_STATUS_CHANGED, category)
        EngineRun.settle()
    }

    /**
     * Counts the app-usage rows that readAppUsageLog fills in when given 0 as its second argument.
     */
    private fun usageRows() = ArrayList<AppUsageLog>().also { AppUsageDataBase.getInstance(app).readAppUsageLog(it, 0) }.size

    /**
     * Job 34: RESUME switches a watch without its phone to standalone and starts the engine; PAUSE stops it and a
     * RESUME starts it again; RESET wipes.
     */
    @Test
    fun resumePauseAndResetDriveTheEngine() {
        // Before any status event: permissions are granted, LC sensitive info is on, one app-usage
        // row exists and the status manager is initialized and settled.
        WatchHost.grantPermissions()
        PreferenceKeyManager.setSensitiveInfoStatusToPreference(app, SensitiveInfoType.LC, true)
        AppUsageDataBase.getInstance(app).insertAppUsageList(mutableListOf(
            AppUsageLog("com.example.weather", "Main", 1_000, 90_000, "UTC")), emptySet(), emptySet())
        RunestoneServiceStatusAndModeManager.initialize(app)
        EngineRun.settle()

        status(AnalysisEventHelper.ACTION_SERVICE_STATUS_RESUME)
        assertTrue(PreferenceKeyManager.getRunestoneStatusFromPreference(app))
        // With no phone in this host, RESUME puts the watch in STANDALONE_MODE.
        assertEquals(runestone_mode_e.STANDALONE_MODE, RunestoneModeMonitor.runestoneGetCurrentMode(app))
        assertTrue(InferenceEngineManager.getInstance()!!.getContextAnalyzer(
            com.samsung.android.watch.runestone.contextEngine.context_analyzer_type.LOCATION_LOGGER)!!.mIsRunning)
        // RESUME also starts KeepAliveService, the first service started in this test.
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStartedService.component!!.className)

        status(AnalysisEventHelper.ACTION_SERVICE_STATUS_PAUSE)
        assertFalse(PreferenceKeyManager.getRunestoneStatusFromPreference(app))
        // PAUSE clears the InferenceEngineManager singleton and stops the keep-alive service, but
        // leaves the one usage row in place.
        assertNull(InferenceEngineManager.getInstance())
        assertEquals(KeepAliveService::class.java.name, shadowOf(app).nextStoppedService.component!!.className)
        assertEquals(1, usageRows())
        status(AnalysisEventHelper.ACTION_SERVICE_STATUS_RESUME)
        // Uses safe calls, so a missing engine or analyzer fails the assertion instead of
        // throwing.
        assertTrue(InferenceEngineManager.getInstance()?.getContextAnalyzer(
            com.samsung.android.watch.runestone.contextEngine.context_analyzer_type.LOCATION_LOGGER)?.mIsRunning == true)

        PreferenceKeyManager.setRunestoneIdToPreference(app, "watch-1")
        // RESET clears the id set just before it and empties app usage. Its last provider-changed
        // broadcast carries extras.
        status(AnalysisEventHelper.ACTION_SERVICE_STATUS_RESET)
        assertEquals("", PreferenceKeyManager.getRunestoneIdFromPreference(app))
        assertEquals(0, usageRows())
        val toApps = shadowOf(app).broadcastIntents.last { it.action == Intent.ACTION_PROVIDER_CHANGED }
        assertNotNull(toApps.extras)
    }
}

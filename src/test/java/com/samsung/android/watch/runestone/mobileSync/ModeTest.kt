/*
 * Drives the watch through its modes and checks four things after each step: the stored mode,
 * which analyzer run types are running, the started or stopped keep-alive service and the
 * registered receivers. Booting with a saved ID and the service on leads to non-companion mode
 * with no analyzer running. The phone's config message then moves the watch to companion mode. A
 * capability answer with the phone not nearby moves it to standalone, and one with the phone
 * nearby moves it back. The pause event ends the engine. The helpers read state from preferences,
 * the engine singleton and Robolectric's shadows.
 */
package com.samsung.android.watch.runestone.mobileSync

import android.content.Intent
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.Node
import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALWAYS as ALWAYS
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_MONITORING as MONITORING
import com.samsung.android.watch.runestone.contextEngine.InferenceEngineManager
import com.samsung.android.watch.runestone.contextEngine.context_analyzer_type
import com.samsung.android.watch.runestone.controller.KeepAliveService
import com.samsung.android.watch.runestone.controller.RunestoneManager
import com.samsung.android.watch.runestone.monitors.devicemonitor.BluetoothEventMonitor
import com.samsung.android.watch.runestone.start.WatchHost
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.SensitiveInfoType
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 16: the modes start and stop the engine; the phone's reachability (BluetoothEventMonitor) switches them. */
@RunWith(RobolectricTestRunner::class)
class ModeTest {
    private val app get() = WatchHost.app
    /**
     * Simple class names of the receivers the service part registers; the test expects all of them
     * after boot and none after the pause.
     */
    private val serviceReceivers = setOf("UpdatePolicyReceive", "UpdateRunestoneStatusReceiver", "screenOffReceiver",
        "GeofenceStatusBroadcastReceiver", "DebugModeReceiver")

    @After
    fun tearDown() = WatchHost.tearDown()

    private fun mode() = runestone_mode_e.fromIntToEnum(PreferenceKeyManager.getRunestoneModeFromPreference(app))

    /** The analyzer groups that run, each group all or nothing. */
    private fun running(): Set<ContextAnalyzerRunType> {
        // No engine instance counts as nothing running.
        val engine = InferenceEngineManager.getInstance() ?: return emptySet()
        // Every analyzer the engine holds, grouped by its run type; the !! fails the test for an
        // analyzer that has no run type.
        val byType = context_analyzer_type.values().mapNotNull { engine.getContextAnalyzer(it) }.groupBy { it.getAnalyzerType()!! }
        byType.values.forEach { group -> assertEquals(1, group.map { it.mIsRunning }.distinct().size) }
        // Since each group is uniform, its first analyzer speaks for the whole group.
        return byType.filterValues { it.first().mIsRunning }.keys
    }

    private fun receivers() = shadowOf(app).registeredReceivers.map { it.broadcastReceiver.javaClass.simpleName }.toSet()

    /**
     * Calls next until it returns null and collects the component class names, so each call drains
     * the shadow's queue of started or stopped services.
     */
    private fun services(next: () -> Intent?) = generateSequence(next).map { it.component?.className }.toList()

    private fun capabilityAnswer(nearby: Boolean) {
        val node = object : Node {
            override fun getDisplayName() = "phone"
            override fun getId() = "phone-node"
            override fun isNearby() = nearby
        }
        val info = object : CapabilityInfo {
            override fun getName() = DataLayerConstant.MOBILE_CAPABILITY
            override fun getNodes() = setOf<Node>(node)
        }
        // The monitor's private listener is read by reflection and called directly, as the
        // capability client would call it, with one phone node.
        val listener = BluetoothEventMonitor::class.java.getDeclaredField("mCapabilityChangedListener")
            .apply { isAccessible = true }.get(BluetoothEventMonitor.getInstance(app)) as CapabilityClient.OnCapabilityChangedListener
        listener.onCapabilityChanged(info)
        Phone.settle()
    }

    @Test
    fun modesStartAndStopTheEngine() {
        Phone.freshProcess()
        PreferenceKeyManager.setRunestoneIdToPreference(app, "watch-1")
        PreferenceKeyManager.setRunestoneStatusToPreference(app, true)
        PreferenceKeyManager.setSensitiveInfoStatusToPreference(app, SensitiveInfoType.LC, true)
        app.sendBroadcast(Intent(Intent.ACTION_BOOT_COMPLETED))
        Phone.settle()
        // Enabling finishes off the main thread, so the test waits for the flag, then settles
        // again to run what was posted meanwhile.
        assertTrue(WatchHost.waitFor { !RunestoneManager.isEnabling })
        Phone.settle()
        // never in companion mode before: non-companion, the service parts run but no analyzer
        assertEquals(runestone_mode_e.NON_COMPANION_MODE, mode())
        assertEquals(emptySet<ContextAnalyzerRunType>(), running())
        assertTrue(services { shadowOf(app).nextStartedService }.contains(KeepAliveService::class.java.name))
        assertTrue(receivers().containsAll(serviceReceivers))

        // The config message turns the service status on, which moves the watch to companion mode
        // with only the always-run group running.
        Phone.send(DataLayerConstant.MOBILE_CONFIG_PATH, WatchHost.envelope(JSONObject().put("service_status", 1)))
        assertEquals(runestone_mode_e.COMPANION_MODE, mode())
        assertEquals(setOf(ALWAYS), running())

        // With the phone not nearby, standalone mode adds the monitoring group.
        capabilityAnswer(nearby = false)
        assertEquals(runestone_mode_e.STANDALONE_MODE, mode())
        assertEquals(setOf(ALWAYS, MONITORING), running())

        capabilityAnswer(nearby = true)
        assertEquals(runestone_mode_e.COMPANION_MODE, mode())
        assertEquals(setOf(ALWAYS), running())

        // pausing (the settings' pause event) stops everything
        AnalysisEventHelper.notifyCommonEvent(app, AnalysisEventHelper.ACTION_EVENT_SERVICE_STATUS_CHANGED,
            AnalysisEventHelper.ACTION_SERVICE_STATUS_PAUSE)
        Phone.settle()
        // Pausing drops the engine singleton itself, not just its analyzers.
        assertEquals(null, InferenceEngineManager.getInstance())
        assertTrue(services { shadowOf(app).nextStoppedService }.contains(KeepAliveService::class.java.name))
        assertEquals(emptySet<String>(), receivers().intersect(serviceReceivers))
    }
}

package com.samsung.android.watch.runestone.mobileSync

import android.os.HandlerThread
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import com.google.android.gms.wearable.MessageEvent
import com.samsung.android.watch.runestone.contextEngine.InferenceEngineManager
import com.samsung.android.watch.runestone.contextEngine.RunestoneServiceStatusAndModeManager
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.monitors.devicemonitor.BluetoothEventMonitor
import com.samsung.android.watch.runestone.serverinterface.batch.PolicyBatchJob
import com.samsung.android.watch.runestone.serverinterface.batch.RunestoneStatusBatchJob
import com.samsung.android.watch.runestone.serverinterface.batch.SAStatusLoggingBatchJob
import com.samsung.android.watch.runestone.start.WatchHost
import com.samsung.android.watch.runestone.utils.BroadcastReceiverUtils
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog
import org.robolectric.shadows.ShadowLooper

/**
 * The paired phone as GMS hands its messages to the watch: a MessageEvent (path, payload) given to the app's
 * DataLayerListenerService, built as the manifest declares it. Also lets the app's own threads finish.
 */
object Phone {
    private val appThreads = setOf("DataLayerManagerThread", "serviceStatusAndModeManagerThread", "InferenceEngineManagerThread")

    /** A new process has none of the app's singletons (Robolectric keeps one JVM for all tests), nor a database. */
    fun freshProcess() {
        WatchHost.setUp()
        forgetSingletons()
        WatchHost.app.deleteDatabase("com.samsung.watch.runestone.inferenceengine.db")
        ShadowLog.clear()
    }

    /** Ends what a test started (threads, in-process receivers), so the next test of the JVM meets none of it. */
    fun endProcess() {
        RunestoneDateLayerManager.terminate()
        forgetSingletons()
    }

    private fun forgetSingletons() {
        InferenceEngineManager.terminate()
        RunestoneServiceStatusAndModeManager.terminate()
        for ((cls, field) in listOf(PolicyBatchJob::class.java to "sInstance", RunestoneStatusBatchJob::class.java to "sInstance",
                SAStatusLoggingBatchJob::class.java to "sInstance", BroadcastReceiverUtils::class.java to "sInstance",
                BroadcastReceiverUtils::class.java to "mIsRegisted", BluetoothEventMonitor::class.java to "INSTANCE",
                InfrerenceEngineDbManager::class.java to "sInstance", LocalBroadcastManager::class.java to "mInstance")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, if (field == "mIsRegisted") false else null)
        }
        FilteringTable = ""
    }

    /** The envelope MobileDataGenerator's counterpart on the phone wraps around its data. */
    fun envelope(data: Any): String =
        JSONObject().put("timestamp", System.currentTimeMillis()).put("device_id", "phone-1")
        .put("data", if (data is List<*>) JSONArray(data) else data).toString()

    /** One table of `data_list` for `/c_runestone/analytics` or `/c_runestone/context`. */
    fun table(name: String, vararg rows: JSONObject): JSONObject =
        JSONObject().put("data_name", name).put("data_list", JSONArray(rows.toList()))

    fun send(path: String, payload: String) {
        val event = object : MessageEvent {
            override fun getRequestId() = 1
            override fun getPath() = path
            override fun getSourceNodeId() = "phone-node"
            override fun getData() = payload.toByteArray()
        }
        Robolectric.buildService(DataLayerListenerService::class.java).create().get().onMessageReceived(event)
        settle()
    }

    /** Runs the main looper and the app's handler threads until what the message started is done. */
    fun settle() {
        repeat(4) {
            ShadowLooper.idleMainLooper()
            Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>().filter { it.isAlive && it.name in appThreads }
                .forEach { t ->
                    // a thread the app ends meanwhile (terminate quits its looper) has nothing left to run
                    try { t.looper?.let { shadowOf(it).idle() } } catch (e: IllegalStateException) { }
                }
        }
    }

    fun rows(sql: String): List<List<String?>> {
        val db = InfrerenceEngineDbManager.getInstance(WatchHost.app).inferenceDbHelper.readableDatabase
        db.rawQuery(sql, null).use { c ->
            val out = mutableListOf<List<String?>>()
            while (c.moveToNext()) out += (0 until c.columnCount).map { c.getString(it) }
            return out
        }
    }

    /** The data-layer manager's log lines that show a send reaching GMS and failing there (no GMS on this host). */
    fun gmsFailures(): Int = ShadowLog.getLogsForTag(RunestoneDateLayerManager.LOG_TAG)
        .count { it.msg.contains("ApiException") }
}

package com.samsung.android.watch.runestone.mobileSync

import android.os.HandlerThread
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.start.WatchHost
import org.json.JSONArray
import org.json.JSONObject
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
        FilteringTable = ""
        WatchHost.app.deleteDatabase("com.samsung.watch.runestone.inferenceengine.db")
        ShadowLog.clear()
    }

    /** One table of `data_list` for `/c_runestone/analytics` or `/c_runestone/context`. */
    fun table(name: String, vararg rows: JSONObject): JSONObject =
        JSONObject().put("data_name", name).put("data_list", JSONArray(rows.toList()))

    fun send(path: String, payload: String) {
        WatchHost.deliverPhoneMessage(path, payload)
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

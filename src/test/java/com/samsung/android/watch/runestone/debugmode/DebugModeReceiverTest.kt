/*
 * Checks the debug receiver's two actions on a running engine. Exporting copies the engine's
 * database to the debug directory on external storage, and a read of that copy must find the one
 * usage row inserted before. Starting the analysis must leave an ANALYSIS_DONE entry in the
 * analyzer log.
 */
package com.samsung.android.watch.runestone.debugmode

import android.content.Intent
import com.samsung.android.watch.runestone.contextEngine.EngineRun
import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzerLogDataBase
import com.samsung.android.watch.runestone.databaseManager.logging.AppUsageDataBase
import com.samsung.android.watch.runestone.dataModel.AppUsageLog
import com.samsung.android.watch.runestone.utils.DebugUtil
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import java.io.File

@RunWith(RobolectricTestRunner::class)
class DebugModeReceiverTest {
    private val app get() = EngineRun.app

    /** What the engine started goes with the test, so no receiver of it outlives this test's app. */
    @After
    fun tearDown() = EngineRun.reset()

    @Before
    fun setUp() {
        EngineRun.reset()
        // Granted before any broadcast, so the app that sends the debug actions holds the debug
        // permission.
        shadowOf(app).grantPermissions("com.samsung.android.watch.runestone.debugmode.ACCESS_DEBUG_MODE")
    }

    /** Job 36: the two debug actions, sent by a holder of the debug permission to the running app. */
    @Test
    fun exportsDatabasesAndRunsTheAnalysis() {
        EngineRun.start()
        // Inserted after start, so the exported copy should hold exactly this one app_usage row.
        AppUsageDataBase.getInstance(app).insertAppUsageList(mutableListOf(
            AppUsageLog("com.example.weather", "Main", 1_000, 90_000, "UTC")), emptySet(), emptySet())

        EngineRun.broadcast(DebugModeReceiver.ACTION_EXPORT_DATABASES)
        val dir = File(DebugUtil.getExternalStoragePath()!!.absolutePath + DebugUtil.RUNESTONE_DATABASE_DIR)
        val copy = File(dir, "com.samsung.watch.runestone.inferenceengine.db")
        assertTrue(copy.length() > 0)
        // The copy is opened read-only, apart from the live database, and its app_usage rows are
        // counted.
        val rows = android.database.sqlite.SQLiteDatabase.openDatabase(copy.path, null, android.database.sqlite.SQLiteDatabase.OPEN_READONLY)
            .use { db -> db.rawQuery("select package_name from app_usage", null).use { it.count } }
        assertEquals(1, rows)

        EngineRun.broadcast(DebugModeReceiver.ACTION_INFERENCE_ENGINE_START_ANALYSIS)
        // The latest entry for this analyzer name and event; a timestamp above zero means the
        // analysis run reached its end and logged it.
        val log = AnalyzerLogDataBase.getInstance(app).readLatestAnalyzerLog("InferenceEngine analyser", "ANALYSIS_DONE")
        assertTrue(log.mTimestamp > 0)
    }
}

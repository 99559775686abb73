/*
 * Builds the inference engine's schema by calling the table-creation method of each analytics,
 * logging and monitor table object, in a fixed sequence, on one SQLiteDatabase. The object keeps
 * no state of its own. The caller supplies the open database, and every creator receives that same
 * handle, so all of these tables end up in the same database.
 */
package com.samsung.android.watch.runestone.databaseManager

import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzedPlaceDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzerLogDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.CommutingTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.DailyLivingAreaDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.ExercisePatternDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.PlaceCountryDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.PreferenceAppAnalyticDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.SleepTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.logging.AppUsageDataBase
import com.samsung.android.watch.runestone.databaseManager.logging.LocationDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.AnalyzedPlaceMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CommutingEventMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CommutingTimeEventMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CountryInfoMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CurrentPlaceMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.NearPlaceMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.SleepTimeMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.TpoContextDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.WakeUpTimeMonitorDataBase

/**
 * Stateless holder, so createTables can be called without constructing anything.
 */
object InferenceEngineDbHelperUtils {

    /**
     * The creators run one after another with no try/catch here. If one throws, the exception
     * reaches the caller and the creators after it are not run.
     */
    fun createTables(db : SQLiteDatabase) {
        // Analytics tables come first. SleepTimeDataBase contributes two tables, a pattern table
        // and a stats table, through two separate calls.
        AnalyzedPlaceDataBase.createAnalyzedTable(db)
        AnalyzerLogDataBase.createAnalyzerLogTable(db)
        CommutingTimeDataBase.createCommutingPatternTable(db)
        DailyLivingAreaDataBase.createDailyLivingTable(db)
        ExercisePatternDataBase.createExercisePatternTable(db)
        PlaceCountryDataBase.createPlaceCountryTable(db)
        PreferenceAppAnalyticDataBase.createPreferenceAppTable(db)
        SleepTimeDataBase.createSleepPatternTable(db)
        SleepTimeDataBase.createSleepTimeStatsTable(db)

        // Logging tables for app usage and location logs.
        AppUsageDataBase.createAppUsageTable(db)
        LocationDataBase.createLocationLogTable(db)

        // Monitor tables follow. Nothing here discovers tables on its own, so a new table object
        // needs its creator call added in this method.
        AnalyzedPlaceMonitorDataBase.createAnalyzedPlaceTable(db)
        CommutingEventMonitorDataBase.createCommutingEventMonitorTable(db)
        CommutingTimeEventMonitorDataBase.createCommutingTimeEventMonitorTable(db)
        CountryInfoMonitorDataBase.createCountryInfoMonitorTable(db)
        CurrentPlaceMonitorDataBase.creatCurrentPlaceMonitorTable(db)
        NearPlaceMonitorDataBase.createNearPlaceMonitorTable(db)
        SleepTimeMonitorDataBase.createSleepTimeEventMonitorTable(db)
        WakeUpTimeMonitorDataBase.createWakeupEventMonitorTable(db)
        TpoContextDataBase.createTpoContextEventTable(db)
    }
}

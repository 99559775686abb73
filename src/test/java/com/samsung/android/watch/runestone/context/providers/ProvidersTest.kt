/*
 * Puts rows straight into the app's databases and preferences, and checks what each content
 * provider and contract API answers for them. The providers covered are the TPO context snapshot,
 * the sleep, exercise, commuting, place and country-mapping patterns, preferred apps, and the
 * state, menu and debug contracts. Every test starts from emptied databases, with this app signed
 * with APP_KEY, com.example.weather installed with that key and switched on, and calls made as
 * weather. Switching the caller to com.example.intruder, signed with another key, checks the
 * refused answers. The column helper turns a query into a list of strings, so an empty cursor
 * gives an empty list and a refused query gives null.
 */
package com.samsung.android.watch.runestone.context.providers

import android.net.Uri
import com.samsung.android.watch.runestone.accessControl.Callers
import com.samsung.android.watch.runestone.accessControl.Callers.APP_KEY
import com.samsung.android.watch.runestone.accessControl.Callers.OTHER_KEY
import com.samsung.android.watch.runestone.accessControl.Callers.app
import com.samsung.android.watch.runestone.contracts.RunestoneInfoDebugContract
import com.samsung.android.watch.runestone.contracts.RunestoneInfoDebugContract.CountryInfo as DebugCountry
import com.samsung.android.watch.runestone.contracts.RunestoneInfoDebugContract.CurrentPlaceInfo as DebugPlace
import com.samsung.android.watch.runestone.contracts.RunestoneInfoDebugContract.LocationInfo as DebugLocation
import com.samsung.android.watch.runestone.contracts.RunestoneInfoDebugContract.SleepTimeStats as DebugSleep
import com.samsung.android.watch.runestone.contracts.RunestoneMenuDisplayContract
import com.samsung.android.watch.runestone.contracts.RunestoneStateConstract
import com.samsung.android.watch.runestone.contracts.context.TpoContextContract
import com.samsung.android.watch.runestone.contracts.persona.CommutingPatternContract
import com.samsung.android.watch.runestone.contracts.persona.ExercisePatternContract
import com.samsung.android.watch.runestone.contracts.persona.PlacePatternContract
import com.samsung.android.watch.runestone.contracts.persona.PreferredAppsContract
import com.samsung.android.watch.runestone.contracts.persona.SleepPatternContract
import com.samsung.android.watch.runestone.dataModel.AnalyzedPlace
import com.samsung.android.watch.runestone.dataModel.CommutingPatternInfo
import com.samsung.android.watch.runestone.dataModel.CountryInfo
import com.samsung.android.watch.runestone.dataModel.CountryType
import com.samsung.android.watch.runestone.dataModel.CurrentPlaceLog
import com.samsung.android.watch.runestone.dataModel.ExercisePatternInfo
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.LocationLog
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceCountryMappingInfo
import com.samsung.android.watch.runestone.dataModel.PlaceRegisteredType
import com.samsung.android.watch.runestone.dataModel.PreferredApp
import com.samsung.android.watch.runestone.dataModel.SleepPatternInfo
import com.samsung.android.watch.runestone.dataModel.SleepTimeStats
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent.TpoContext
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzedPlaceDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.CommutingTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.ExercisePatternDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.PlaceCountryDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.PreferenceAppAnalyticDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.SleepTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.logging.LocationDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CountryInfoMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CurrentPlaceMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.TpoContextDataBase
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.Calendar
import java.util.concurrent.TimeUnit

@RunWith(RobolectricTestRunner::class)
class ProvidersTest {
    /**
     * One hour in milliseconds; the LocalTime values below are built from such offsets, and the
     * providers give them back as those numbers in text.
     */
    private val hour = TimeUnit.HOURS.toMillis(1)
    /**
     * Taken once per test instance, so all rows of a test share the same now.
     */
    private val now = System.currentTimeMillis()

    @Before
    fun setUp() {
        Callers.freshDatabases()
        Callers.signThisApp()
        Callers.install("com.example.weather", APP_KEY)
        Callers.install("com.example.intruder", OTHER_KEY)
        Callers.supported("com.example.weather" to true)
        Callers.callAs("com.example.weather")
    }

    /** One column of every row the URI answers, read as text; null when the provider answers null. */
    private fun column(uri: Uri, name: String): List<String>? =
        app.contentResolver.query(uri, null, null, null, null)?.use { c ->
            generateSequence { if (c.moveToNext()) c.getString(c.getColumnIndexOrThrow(name)) else null }.toList()
        }

    @Test
    fun tpoContextSnapshotAndSubcategoryAnswerTheLatestUnexpiredEvents() {
        val tpo = TpoContextDataBase.getInstance(app)
        // The first insert holds HOME. The second, at now, holds WORK with end -1, HOME_COUNTRY
        // ending an hour from now, and DRIVING ending one millisecond before now.
        tpo.insertTpoEventList(mutableMapOf(TpoContext.HOME to TpoContextEvent(TpoContext.HOME, now - hour, -1, 0.9f, 1)), now - hour)
        tpo.insertTpoEventList(mutableMapOf(
            TpoContext.WORK to TpoContextEvent(TpoContext.WORK, now, -1, 0.9f, 2),
            TpoContext.HOME_COUNTRY to TpoContextEvent(TpoContext.HOME_COUNTRY, now, now + hour, 1f, 3),
            TpoContext.DRIVING to TpoContextEvent(TpoContext.DRIVING, now, now - 1, 1f, 4)), now)

        val snapshot = TpoContextContract.TpoContextSnapshot.CONTENT_SNAPSHOT_URI
        val bySub = TpoContextContract.TpoContextSnapshot.CONTENT_SNAPSHOT_SUBCATEGORY_URI
        // Only events of the latest insert that have not ended are answered. HOME from the earlier
        // insert and the expired DRIVING are left out, while WORK with end -1 stays. The result is
        // compared as a set, since order is not checked.
        assertEquals(setOf("WORK", "HOME_COUNTRY"), column(snapshot, TpoContextContract.TpoContextSnapshot.COLUMN_TPO_CONTEXT)!!.toSet())
        // The current-place sub-category keeps WORK and drops HOME_COUNTRY.
        assertEquals(listOf("WORK"), column(Uri.withAppendedPath(bySub, TpoContextContract.TPO_SUBCATEGORY_CURRENT_PLACE),
            TpoContextContract.TpoContextSnapshot.COLUMN_TPO_CONTEXT))
        // The driving sub-category gives an empty cursor rather than null, because its only event
        // has expired; null is left for a refused caller.
        assertEquals(listOf<String>(), column(Uri.withAppendedPath(bySub, TpoContextContract.TPO_SUBCATEGORY_DRIVING),
            TpoContextContract.TpoContextSnapshot.COLUMN_TPO_CONTEXT))
        Callers.callAs("com.example.intruder")
        assertNull(column(snapshot, TpoContextContract.TpoContextSnapshot.COLUMN_TPO_CONTEXT))
    }

    @Test
    fun patternProvidersAnswerTheStoredPatterns() {
        // Wake-up is 7 hours after midnight, which the provider returns as 25200000.
        SleepTimeDataBase.getInstance(app).insertSleepPatternListInfo(listOf(SleepPatternInfo(WeekType.WEEKDAY,
            LocalTime(7 * hour), LocalTime(23 * hour), 0.0, 0.0, 0.9, true, true, now)))
        ExercisePatternDataBase.getInstance(app).insertExercisePatternInfo(ExercisePatternInfo(3, 37.5, 127.0).apply {
            // Weekend is stored as the enum but read back as the contract's WEEK_TYPE_WEEKEND
            // constant, while the sleep provider gives the week type's name.
            weekType = WeekType.WEEKEND; exerciseType = "RUNNING"; confidence = 0.8 })
        CommutingTimeDataBase.getInstance(app).insertCommutingPatternInfo(CommutingPatternInfo(WeekType.WEEKDAY,
            LocalTime(8 * hour), LocalTime(9 * hour), LocalTime(18 * hour), LocalTime(19 * hour), 0.8, true, true, now))
        AnalyzedPlaceDataBase.getInstance(app).insertAnalyzedPlace(AnalyzedPlace().apply {
            category = PlaceCategory.HOME; centerLatitude = 37.5; centerLongitude = 127.0; confidence = 0.9f; isConfident = true })
        PlaceCountryDataBase.getInstance(app).insertPlaceCountryMappingList(arrayListOf(PlaceCountryMappingInfo(
            PlaceRegisteredType.ANALYZED_PLACE, PlaceCategory.HOME, 1, 37.5, 127.0, 100).apply { countryCode = "KR" }))

        val sleep = SleepPatternContract.SleepPatternInfo
        assertEquals(listOf("WEEKDAY"), column(sleep.CONTENT_URI, sleep.COLUMN_WEEK_TYPE))
        assertEquals(listOf((7 * hour).toString()), column(sleep.CONTENT_URI, sleep.COLUMN_WAKEUP_TIME))
        val exercise = ExercisePatternContract.ExercisePlacePatternInfo
        assertEquals(listOf("RUNNING"), column(exercise.CONTENT_URI, exercise.COLUMN_EXERCISE_TYPES))
        assertEquals(listOf(exercise.WEEK_TYPE_WEEKEND), column(exercise.CONTENT_URI, exercise.COLUMN_WEEK_TYPE))
        val commuting = CommutingPatternContract.CommutingPatternInfo
        assertEquals(listOf((9 * hour).toString()), column(commuting.CONTENT_URI, commuting.COLUMN_WORK_IN_TIME))
        // The place category comes back as the contract's PLACE_CATEGORY_HOME constant.
        assertEquals(listOf(PlacePatternContract.Place.PLACE_CATEGORY_HOME),
            column(PlacePatternContract.Place.CONTENT_URI, PlacePatternContract.Place.COLUMN_PLACE_CATEGORY))
        val mapping = PlacePatternContract.PlaceCountryMappingInfo
        assertEquals(listOf("KR"), column(mapping.CONTENT_URI, mapping.COLUMN_COUNTRY_CODE))

        Callers.callAs("com.example.intruder")
        // Each pattern URI gives null to the refused caller.
        for (uri in listOf(sleep.CONTENT_URI, exercise.CONTENT_URI, commuting.CONTENT_URI, PlacePatternContract.Place.CONTENT_URI, mapping.CONTENT_URI)) {
            assertNull("$uri", app.contentResolver.query(uri, null, null, null, null))
        }

        // two confident rows of one place and week type count as two records
        repeat(2) { ExercisePatternDataBase.getInstance(app).insertExercisePatternInfo(ExercisePatternInfo(4).apply {
            weekType = WeekType.WEEKDAY; isConfident = true }) }
        // readConfidentExercisePattern fills a map keyed by the value passed first to
        // ExercisePatternInfo, 4 here. Two identical confident rows add up to mNumRecords 2
        // instead of merging into one.
        val byPlace = mutableMapOf<Long, ExercisePatternInfo>()
        ExercisePatternDataBase.getInstance(app).readConfidentExercisePattern(byPlace)
        assertEquals(2, byPlace[4L]!!.mNumRecords)
    }

    @Test
    fun preferredAppsAnswerAllByTimeAndByContext() {
        // A null start and end leave a row with no time range, and a null context leaves it with
        // no TPO context; every row uses WeekType.ALL.
        fun preferred(pkg: String, start: Long?, end: Long?, context: TpoContext?, conf: Float) =
            PreferredApp(start?.let { LocalTime(it) }, end?.let { LocalTime(it) }, WeekType.ALL, context, "", -1).apply {
                setPackageName(pkg); confidence = conf }
        // Morning covers 0 to 12 hours minus 1 ms and evening 12 to 24 hours minus 1 ms. The home
        // row is tied to HOME, and the last two rows have neither a time nor a context.
        PreferenceAppAnalyticDataBase.getInstance(app).insertPreferredApps(arrayListOf(
            preferred("com.example.morning", 0, 12 * hour - 1, null, 0.9f),
            preferred("com.example.evening", 12 * hour, 24 * hour - 1, null, 0.6f),
            preferred("com.example.home", null, null, TpoContext.HOME, 0.7f),
            preferred("com.example.morning", null, null, null, 0.5f), // the all-day group's general rows
            preferred("com.example.home", null, null, null, 0.25f)))
        // Today at 08:30 local time in milliseconds. Seconds are left as they are, which still
        // keeps it inside the morning range only.
        val atHalfPastEight = Calendar.getInstance().apply { set(Calendar.HOUR_OF_DAY, 8); set(Calendar.MINUTE, 30) }.timeInMillis

        val apps = PreferredAppsContract.Apps
        // The all-apps URI answers only the rows with neither a time nor a context, morning before
        // home; the ranged and context rows are not part of it.
        assertEquals(listOf("com.example.morning", "com.example.home"), column(apps.CONTENT_URI, apps.COLUMN_PACKAGE_NAME))
        // Confidence comes back as text: 0.5 and 0.25 for those two rows.
        assertEquals(listOf("0.5", "0.25"), column(apps.CONTENT_URI, apps.COLUMN_CONFIDENCE))
        // At 08:30 only the morning row's range holds the time, so the evening row is left out.
        assertEquals(listOf("com.example.morning"),
            column(Uri.withAppendedPath(apps.TIME_RANGE_CONTENT_URI, atHalfPastEight.toString()), apps.COLUMN_PACKAGE_NAME))
        // HOME gives the home row.
        assertEquals(listOf("com.example.home"), column(Uri.withAppendedPath(apps.TPO_CONTEXT_CONTENT_URI, "HOME"), apps.COLUMN_PACKAGE_NAME))
        // WORK has no row, so it gives an empty list rather than null.
        assertEquals(listOf<String>(), column(Uri.withAppendedPath(apps.TPO_CONTEXT_CONTENT_URI, "WORK"), apps.COLUMN_PACKAGE_NAME))

        Callers.callAs("com.example.intruder")
        // The refused caller gets null from both the all-apps and the time-range URIs.
        assertNull(column(apps.CONTENT_URI, apps.COLUMN_PACKAGE_NAME))
        assertNull(column(Uri.withAppendedPath(apps.TIME_RANGE_CONTENT_URI, atHalfPastEight.toString()), apps.COLUMN_PACKAGE_NAME))
    }

    @Test
    fun statusMenuAndDebugProvidersAnswerThroughTheirContracts() {
        // Every condition the state contract checks is met here, with mode 1 for the debug
        // contract.
        PreferenceKeyManager.setRunestoneStatusToPreference(app, true)
        PreferenceKeyManager.setRunestoneDisplayMenuToPreference(app, true)
        PreferenceKeyManager.setRunestoneSALoginStatusToPreference(app, true)
        PreferenceKeyManager.setRunestoneSATnCToPreference(app, true)
        PreferenceKeyManager.setRunestonePausedToPreference(app, false)
        PreferenceKeyManager.setRunestoneModeToPreference(app, 1)
        CurrentPlaceMonitorDataBase.getInstance(app).insertCurrentPlaceLog(
            CurrentPlaceLog(PlaceCategory.WORK, PlaceRegisteredType.ANALYZED_PLACE, 2, now, 0.8f))
        CountryInfoMonitorDataBase.getInstance(app).insertCountryInfoList(arrayListOf(CountryInfo(CountryType.FOREIGN, "JP", "KR", "NETWORK", now)))
        SleepTimeDataBase.getInstance(app).insertSleepTimeStats(SleepTimeStats(now, false, now - 8 * hour, now))
        // Two locations an hour apart; the debug provider lists the newer one, latitude 35.1,
        // first.
        LocationDataBase.getInstance(app).insertLocation(LocationLog(37.5, 127.0, now - hour))
        LocationDataBase.getInstance(app).insertLocation(LocationLog(35.1, 129.0, now))

        val state = RunestoneStateConstract.API
        assertTrue(state.isEnabledState(app))
        // With null, the check applies to the calling package, weather here; naming the intruder
        // gives false.
        assertTrue(state.isEnabledInSupportedApps(app, null))
        assertFalse(state.isEnabledInSupportedApps(app, "com.example.intruder"))
        // All conditions are met, so the enable condition is OK.
        assertEquals(RubinEnableConditionResponse.OK.name, state.enableCondition(app))
        assertTrue(RunestoneMenuDisplayContract.API.isDisPlayMenu(app))
        assertEquals(1, RunestoneInfoDebugContract.API.runestoneModeStatus(app))
        // The debug providers answer the rows inserted above: current place, current country,
        // sleep start and stored locations.
        assertEquals(listOf("WORK"), column(DebugPlace.CONTENT_URI, DebugPlace.COLUMN_PLACE_CATEGORY))
        assertEquals(listOf("JP"), column(DebugCountry.CONTENT_URI, DebugCountry.COLUMN_CURRENT_COUNTRY))
        assertEquals(listOf((now - 8 * hour).toString()), column(DebugSleep.CONTENT_URI, DebugSleep.COLUMN_START_TIME))
        assertEquals(listOf("35.1", "37.5"), column(DebugLocation.CONTENT_URI, DebugLocation.COLUMN_LATITUDE))

        // The enable condition names the first unmet step; the menu flag comes from the phone's report.
        PreferenceKeyManager.setRunestonePausedToPreference(app, true)
        // Each step below breaks one more condition while the earlier ones stay broken, so each
        // answer shows which condition is checked first: the menu flag, then sign-in, then terms,
        // then the pause.
        assertEquals(RubinEnableConditionResponse.USER_NOT_ENABLE_RUNESTONE_IN_DEVICE.name, state.enableCondition(app))
        PreferenceKeyManager.setRunestoneSATnCToPreference(app, false)
        assertEquals(RubinEnableConditionResponse.USER_NOT_CONSENT_TO_COLLECT_DATA.name, state.enableCondition(app))
        PreferenceKeyManager.setRunestoneSALoginStatusToPreference(app, false)
        assertEquals(RubinEnableConditionResponse.ACCOUNT_NOT_SIGNED_IN.name, state.enableCondition(app))
        PreferenceKeyManager.setRunestoneDisplayMenuToPreference(app, false)
        // With every condition broken, the menu flag is the one reported, and the menu contract
        // reports false.
        assertEquals(RubinEnableConditionResponse.RUNESTONE_NOT_SUPPORTED_YET.name, state.enableCondition(app))
        assertFalse(RunestoneMenuDisplayContract.API.isDisPlayMenu(app))

        // A refused app still learns the state and the menu flag, but not that it is enabled, and gets no debug data.
        Callers.callAs("com.example.intruder")
        // The state itself is still answered to the refused caller, but being enabled is not, and
        // the debug mode comes back as 0.
        assertTrue(state.isEnabledState(app))
        assertFalse(state.isEnabledInSupportedApps(app, null))
        assertFalse(RunestoneMenuDisplayContract.API.isDisPlayMenu(app))
        assertEquals(0, RunestoneInfoDebugContract.API.runestoneModeStatus(app))
        assertNull(column(DebugLocation.CONTENT_URI, DebugLocation.COLUMN_LATITUDE))
    }
}

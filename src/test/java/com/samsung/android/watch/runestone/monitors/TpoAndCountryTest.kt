/*
 * Drives two context monitors through the engine and reads their results from the databases and
 * the broadcast log. In the first test, a location fix at a confident HOME place becomes a stored
 * TPO snapshot and a provider-changed broadcast. The other tests set the network country on the
 * shadow TelephonyManager and compare it with a home country stored through PlaceCountryDataBase;
 * this covers lowercase codes and a Turkish default locale. When the network reports no country,
 * the last known GPS location is resolved through CountryGeocoder, which replaces the platform
 * Geocoder for that test.
 */
package com.samsung.android.watch.runestone.monitors

import android.content.Intent
import android.location.Address
import android.location.Geocoder
import android.location.Location
import android.location.LocationManager
import android.telephony.ServiceState
import android.telephony.TelephonyManager
import com.samsung.android.watch.runestone.contextEngine.EngineRun
import com.samsung.android.watch.runestone.contracts.context.TpoContextContract
import com.samsung.android.watch.runestone.dataModel.AnalyzedPlace
import com.samsung.android.watch.runestone.dataModel.CountryInfo
import com.samsung.android.watch.runestone.dataModel.CountryType
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceCountryMappingInfo
import com.samsung.android.watch.runestone.dataModel.PlaceRegisteredType
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzedPlaceDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.PlaceCountryDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CountryInfoMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.TpoContextDataBase
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import java.util.Locale

@RunWith(RobolectricTestRunner::class)
class TpoAndCountryTest {
    private val app get() = EngineRun.app

    /** What the engine started goes with the test, so no receiver of it outlives this test's app. */
    @After
    fun tearDown() = EngineRun.reset()

    @Before
    fun setUp() {
        EngineRun.reset()
        // Location is switched on before each test so that the fix and last-location paths are not
        // skipped.
        EngineRun.locationOn()
    }

    /**
     * Stores one HOME mapping at 37.5, 127.0 whose countryCode is the given code; the network
     * country is matched against this code.
     */
    private fun homeIn(country: String) = PlaceCountryDataBase.getInstance(app).insertPlaceCountryMappingList(arrayListOf(
        PlaceCountryMappingInfo(PlaceRegisteredType.ANALYZED_PLACE, PlaceCategory.HOME, 1, 37.5, 127.0, 150).apply { countryCode = country }))

    /**
     * Reads up to 5 stored country records; the tests check only the first element.
     */
    private fun countries() = ArrayList<CountryInfo>().also { CountryInfoMonitorDataBase.getInstance(app).readLastCountryInfo(it, 5) }

    /**
     * Sets a network country code and puts the service state in service, then settles so the
     * engine's reaction finishes before any assertion. The codes are passed in lowercase, while
     * the home code is stored in uppercase.
     */
    private fun networkReports(iso: String) {
        val tm = shadowOf(app.getSystemService(TelephonyManager::class.java))
        tm.setNetworkCountryIso(iso)
        tm.setServiceState(ServiceState().apply { state = ServiceState.STATE_IN_SERVICE })
        EngineRun.settle()
    }

    /** Job 33: a current-place change is stored as a tpo_context_event snapshot and sent to the apps as a trigger event. */
    @Test
    fun currentPlaceChangeMakesSnapshotAndTriggerBroadcast() {
        // The confident HOME place is centred on the exact point of the later fix, so that fix
        // lands on it.
        AnalyzedPlaceDataBase.getInstance(app).insertAnalyzedPlace(AnalyzedPlace().apply {
            category = PlaceCategory.HOME; centerLatitude = 37.5665; centerLongitude = 126.978; confidence = 0.9f; isConfident = true
        })
        EngineRun.start()
        EngineRun.fix(37.5665, 126.978)
        // Lets 1,100 ms of time pass before the snapshot and broadcasts are read.
        EngineRun.pass(1_100)

        val snapshot = ArrayList<TpoContextEvent>().also {
            TpoContextDataBase.getInstance(app).readLatestTpoContextEventList(it, System.currentTimeMillis()) }
        assertEquals(listOf(TpoContextEvent.TpoContext.HOME), snapshot.map { it.tpoContext })
        // Keeps only the provider-changed broadcasts whose URI contains "tpocontext"; the last of
        // these must name HOME.
        val sent = shadowOf(app).broadcastIntents.filter {
            it.action == Intent.ACTION_PROVIDER_CHANGED && it.data.toString().contains("tpocontext") }
        assertTrue(sent.isNotEmpty())
        assertEquals("HOME", sent.last().getStringExtra(TpoContextContract.TpoContextSnapshot.COLUMN_TPO_CONTEXT))
    }

    /** Job 31: the network's country matches the home country -> HOME, stored and announced. */
    @Test
    fun networkCountryAtHomeIsHome() {
        homeIn("KR")
        EngineRun.start()
        // "kr" must match the stored "KR", and the record must keep the code in uppercase.
        networkReports("kr")
        val info = countries().first()
        assertEquals(CountryType.HOME, info.countryType)
        assertEquals("KR", info.currentCountry)
    }

    /** A wearer whose language is Turkish: a code with an "i" still matches the home country. */
    @Test
    fun networkCountryAtHomeIsHomeInATurkishLocale() {
        val locale = Locale.getDefault()
        // In a Turkish locale, a locale-sensitive uppercase of "i" gives a dotted capital I, so
        // "it" would not equal "IT". The finally block restores the previous default so that later
        // tests are unaffected.
        Locale.setDefault(Locale.forLanguageTag("tr-TR"))
        try {
            homeIn("IT")
            EngineRun.start()
            networkReports("it")
            assertEquals(CountryType.HOME to "IT", countries().first().let { it.countryType to it.currentCountry })
        } finally {
            Locale.setDefault(locale)
        }
    }

    /** An unknown network country ("") falls back to the last location's country: abroad -> FOREIGN. */
    @Test
    @Config(shadows = [CountryGeocoder::class])
    fun unknownNetworkCountryFallsBackToLocation() {
        homeIn("KR")
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        // Both coordinates fall inside the US box of CountryGeocoder and outside the KR box.
        lm.setLastKnownLocation(LocationManager.GPS_PROVIDER, Location(LocationManager.GPS_PROVIDER).apply {
            latitude = 40.7; longitude = -74.0; time = System.currentTimeMillis() })
        EngineRun.start()
        // An empty network ISO forces the fallback to the last known location.
        networkReports("")
        val info = countries().first()
        assertEquals(CountryType.FOREIGN, info.countryType)
        assertEquals("US", info.currentCountry)
        assertEquals("KR", info.homeCountry)
    }
}

/**
 * The platform's geocoder, which answers from a map service the host does not have: here it names the country
 * whose bounding box holds the point (a few countries are enough for the tests).
 */
@Implements(Geocoder::class)
class CountryGeocoder {
    /**
     * Each box is {minLat, maxLat, minLon, maxLon}, with the bounds inclusive.
     */
    private val boxes = mapOf("KR" to doubleArrayOf(33.0, 38.7, 124.5, 131.0), "US" to doubleArrayOf(24.5, 49.5, -125.0, -66.9))

    /**
     * Returns the codes of every box that contains the point, up to maxResults of them, each
     * wrapped in an Address. For example, (40.7, -74.0) has 40.7 in 24.5..49.5 and -74.0 in
     * -125.0..-66.9, which gives ["US"]; a point outside both boxes gives an empty list.
     */
    @Implementation
    protected fun getFromLocation(latitude: Double, longitude: Double, maxResults: Int): List<Address> =
        boxes.filterValues { latitude in it[0]..it[1] && longitude in it[2]..it[3] }.keys.take(maxResults)
            .map { code -> Address(Locale.getDefault()).apply { countryCode = code } }
}

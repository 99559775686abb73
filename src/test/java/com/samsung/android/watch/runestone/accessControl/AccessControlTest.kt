/*
 * Checks that the content providers and the debug call answer a caller only when access control
 * admits it. A refused caller gets null instead of data or an exception. Before each test the
 * databases are emptied and this app is signed with APP_KEY. A test then installs packages with
 * their keys, fills the supported-app and access-control tables, and uses Callers.callAs so that
 * every provider sees the chosen package and uid before it is queried. The rules checked are
 * these: a supported app that is switched on is served if it is signed like this app, or if its
 * own key hash is listed for it. The debug app needs only this app's key.
 */
package com.samsung.android.watch.runestone.accessControl

import android.net.Uri
import android.os.Bundle
import com.samsung.android.watch.runestone.accessControl.Callers.APP_KEY
import com.samsung.android.watch.runestone.accessControl.Callers.OTHER_KEY
import com.samsung.android.watch.runestone.accessControl.Callers.app
import com.samsung.android.watch.runestone.contracts.RunestoneInfoDebugContract
import com.samsung.android.watch.runestone.contracts.context.TpoContextContract
import com.samsung.android.watch.runestone.contracts.persona.CommutingPatternContract
import com.samsung.android.watch.runestone.contracts.persona.ExercisePatternContract
import com.samsung.android.watch.runestone.contracts.persona.PlacePatternContract
import com.samsung.android.watch.runestone.contracts.persona.PreferredAppsContract
import com.samsung.android.watch.runestone.contracts.persona.SleepPatternContract
import com.samsung.android.watch.runestone.dataModel.AccessControl
import com.samsung.android.watch.runestone.databaseManager.accessControl.AccessControlDataBase
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.RunestoneUtils
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class AccessControlTest {
    /**
     * One URI per provider path, including two sub-paths built with an appended segment, so the
     * check is seen on every matched path and not only on base URIs.
     */
    private val uris = listOf(
        TpoContextContract.TpoContextSnapshot.CONTENT_SNAPSHOT_URI,
        Uri.withAppendedPath(TpoContextContract.TpoContextSnapshot.CONTENT_SNAPSHOT_SUBCATEGORY_URI, "CURRENT_PLACE"),
        SleepPatternContract.SleepPatternInfo.CONTENT_URI,
        ExercisePatternContract.ExercisePlacePatternInfo.CONTENT_URI,
        CommutingPatternContract.CommutingPatternInfo.CONTENT_URI,
        PlacePatternContract.Place.CONTENT_URI,
        PlacePatternContract.PlaceCountryMappingInfo.CONTENT_URI,
        PreferredAppsContract.Apps.CONTENT_URI,
        Uri.withAppendedPath(PreferredAppsContract.Apps.TPO_CONTEXT_CONTENT_URI, "HOME"),
        RunestoneInfoDebugContract.CurrentPlaceInfo.CONTENT_URI,
        RunestoneInfoDebugContract.CountryInfo.CONTENT_URI,
        RunestoneInfoDebugContract.SleepTimeStats.CONTENT_URI,
        RunestoneInfoDebugContract.LocationInfo.CONTENT_URI,
    )

    @Before
    fun setUp() {
        // The database singletons keep rows between tests, so they are emptied first; this app's
        // signature is set before any caller is compared with it.
        Callers.freshDatabases()
        Callers.signThisApp()
    }

    /**
     * Reports whether pkg is served, judged by one snapshot query where a non-null cursor means
     * admitted; the cursor is closed at once so none stays open between calls.
     */
    private fun served(pkg: String): Boolean {
        Callers.callAs(pkg)
        return app.contentResolver.query(TpoContextContract.TpoContextSnapshot.CONTENT_SNAPSHOT_URI, null, null, null, null)
            ?.also { it.close() } != null
    }

    @Test
    fun supportedSwitchedOnAppSignedLikeThisAppIsServedOthersGetNull() {
        Callers.install("com.example.weather", APP_KEY)
        Callers.install("com.example.intruder", OTHER_KEY)
        Callers.supported("com.example.weather" to true)
        // Mode 2 is stored so that reading it back tells a served caller, who gets 2, from a
        // refused one, who gets 0.
        PreferenceKeyManager.setRunestoneModeToPreference(app, 2)

        Callers.callAs("com.example.weather")
        for (uri in uris) app.contentResolver.query(uri, null, null, null, null).use { assertNotNull("$uri", it) }
        assertEquals(2, RunestoneInfoDebugContract.API.runestoneModeStatus(app))

        Callers.callAs("com.example.intruder")
        for (uri in uris) assertNull("$uri", app.contentResolver.query(uri, null, null, null, null))
        // The call path is refused as well: the bundle is null, and the API helper then reports
        // mode 0.
        assertNull(app.contentResolver.call(RunestoneInfoDebugContract.AUTHORITY_URI,
            RunestoneInfoDebugContract.Method.GET_RUNESTONE_MODE, null, Bundle()))
        assertEquals(0, RunestoneInfoDebugContract.API.runestoneModeStatus(app))
    }

    @Test
    fun accessRules() {
        for (pkg in listOf("com.example.unlisted", "com.example.off", "com.example.wrongkey", "com.example.listed", "com.example.otherrow")) {
            // Only com.example.off shares this app's key; every other package, listed or not, is
            // signed with OTHER_KEY.
            Callers.install(pkg, if (pkg == "com.example.off") APP_KEY else OTHER_KEY)
        }
        // The debug app is signed like this app but has no row in the supported-app table.
        Callers.install(RunestoneUtils.RUNESTONE_DEBUG_APP, APP_KEY)
        Callers.supported("com.example.off" to false, "com.example.wrongkey" to true, "com.example.listed" to true,
            "com.example.otherrow" to true)
        // Rows hold the upper-case SHA-256 hex of a key. The listed row matches the key
        // com.example.listed is signed with. The otherrow row holds APP_KEY's hash while that
        // package is signed with OTHER_KEY, so a row admits only the package whose own signature
        // it matches.
        AccessControlDataBase.getInstance(app).insertDataToAccessControl(arrayListOf(
            AccessControl("com.example.listed", Callers.hex(OTHER_KEY)),
            AccessControl("com.example.otherrow", Callers.hex(APP_KEY))))

        assertEquals(false, served("com.example.unlisted"))   // not a supported app
        assertEquals(false, served("com.example.off"))        // supported, signed like this app, switched off
        assertEquals(false, served("com.example.wrongkey"))   // switched on, another key, not listed
        assertEquals(true, served("com.example.listed"))      // switched on, its key listed for it
        assertEquals(false, served("com.example.otherrow"))   // the listed key is not the one it is signed with
        assertEquals(true, served(RunestoneUtils.RUNESTONE_DEBUG_APP)) // the debug app needs no switch, only the key
    }
}

/*
 * Runs the watch's phone-sync path end to end under Robolectric. Each test hands a message to
 * Phone.send, which delivers path and payload through WatchHost and then runs the app's loopers,
 * and afterwards reads back preferences, database rows, provider-change broadcasts or the
 * data-layer manager's log. Outbound traffic is counted with Phone.gmsFailures, because with no
 * GMS on this host a send logs an ApiException there. The send buffer is read by reflection. setUp
 * and tearDown bracket every test, so no singleton, database or log line carries over.
 */
package com.samsung.android.watch.runestone.mobileSync

import android.content.Intent
import com.samsung.android.watch.runestone.contracts.persona.SleepPatternContract
import com.samsung.android.watch.runestone.start.WatchHost
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLog

/** Jobs 14 and 15: the phone's messages in, the watch's messages out. */
@RunWith(RobolectricTestRunner::class)
class PhoneSyncTest {
    /**
     * A getter, so it always returns whatever WatchHost.app is at the moment of the call rather
     * than a value captured when the test object was built.
     */
    private val app get() = WatchHost.app

    @Before
    fun setUp() {
        // Resets the host, clears FilteringTable, deletes the inference-engine database and clears
        // the log, and only then marks the account signed out.
        Phone.freshProcess()
        WatchHost.account.signedIn = false
    }

    @After
    fun tearDown() = WatchHost.tearDown()

    /**
     * True if any ACTION_PROVIDER_CHANGED broadcast sent so far carried exactly this URI as its
     * data; the match is on the whole string, so a URI with an extra path segment does not count.
     */
    private fun providerChanged(uri: String) = shadowOf(app).broadcastIntents
        .filter { it.action == Intent.ACTION_PROVIDER_CHANGED }.map { it.data.toString() }.contains(uri)

    @Test
    fun configIsStoredAndAnsweredAndOneWithoutEnvelopeIsDropped() {
        val config = JSONObject().put("version", "3.1").put("mcc", "450").put("service_status", 1)
        // Raw JSON without the WatchHost envelope is dropped: no version is stored and no reply is
        // sent, so gmsFailures stays at 0.
        Phone.send(DataLayerConstant.MOBILE_CONFIG_PATH, config.toString())
        assertEquals("", PreferenceKeyManager.getMobileServiceVersionFromPreference(app))
        assertEquals(0, Phone.gmsFailures())

        // The same config inside the envelope stores the version and mcc, and its service_status 1
        // becomes the phone-running flag.
        Phone.send(DataLayerConstant.MOBILE_CONFIG_PATH, WatchHost.envelope(config))
        assertEquals("3.1", PreferenceKeyManager.getMobileServiceVersionFromPreference(app))
        assertEquals("450", PreferenceKeyManager.getMobileMccFromPreference(app))
        assertTrue(PreferenceKeyManager.getRunestoneIsMobileRunningFromPreference(app))
        // the reply (the watch's whole status: not running here) went to GMS, which is absent here
        val reply = ShadowLog.getLogsForTag(RunestoneDateLayerManager.LOG_TAG).map { it.msg.substringAfter(" : ") }.last { it.startsWith("{") }
        // The reply is the last log message, taken after " : ", that starts with "{". Its
        // data.service_status is 0 because this watch's status was never set, and exactly one
        // ApiException shows that the reply was sent.
        assertEquals(0, JSONObject(reply).getJSONObject("data").getInt("service_status"))
        assertEquals(1, Phone.gmsFailures())
    }

    @Test
    fun changedMccFetchesThePolicyAndStartsOver() {
        // Seeds an id and MCC 450, then stores one sleep row; the next two configs test whether
        // these survive.
        PreferenceKeyManager.setRunestoneIdToPreference(app, "watch-1")
        PreferenceKeyManager.setMobileServiceMccToPreference(app, "450")
        Phone.send(DataLayerConstant.MOBILE_ANALYTICS_PATH, WatchHost.envelope(listOf(Phone.table("sleep_pattern_info",
            JSONObject().put("week_type", "ALL").put("bedtime", 82_800_000)))))
        assertEquals(1, Phone.rows("select * from sleep_pattern_info").size)

        // An empty mcc is not treated as a change: the id "watch-1" stays.
        Phone.send(DataLayerConstant.MOBILE_CONFIG_PATH, WatchHost.envelope(JSONObject().put("mcc", "").put("service_status", 1)))
        assertEquals("watch-1", PreferenceKeyManager.getRunestoneIdFromPreference(app))

        // 310 differs from the stored 450, so the id is cleared, the new mcc is stored and the
        // sleep table is emptied. The checks poll through WatchHost.waitFor instead of asserting
        // at once.
        Phone.send(DataLayerConstant.MOBILE_CONFIG_PATH, WatchHost.envelope(JSONObject().put("mcc", "310").put("service_status", 1)))
        assertTrue(WatchHost.waitFor { PreferenceKeyManager.getRunestoneIdFromPreference(app).isEmpty() })
        assertEquals("310", PreferenceKeyManager.getMobileMccFromPreference(app))
        assertTrue(WatchHost.waitFor { Phone.rows("select * from sleep_pattern_info").isEmpty() })
    }

    @Test
    fun analyticsTablesAreReplacedOrAppendedAndAppsTold() {
        PreferenceKeyManager.setRunestoneStatusToPreference(app, true)
        // Two rounds with bedtimes 82_800_000 and 84_600_000 ms (23:00 and 23:30). Both carry _id
        // 7 and a column this watch does not have.
        for (bedtime in listOf(82_800_000, 84_600_000)) {
            Phone.send(DataLayerConstant.MOBILE_ANALYTICS_PATH, WatchHost.envelope(listOf(
                Phone.table("sleep_pattern_info", JSONObject().put("_id", 7).put("week_type", "ALL").put("bedtime", bedtime)
                    .put("is_confident", true).put("confidence", 0.8).put("column_of_a_newer_phone", "x")),
                Phone.table("sleep_time_stats", JSONObject().put("start_time", bedtime.toLong()).put("timezone_id", "Asia/Seoul")))))
        }
        // sleep_pattern_info is replaced, sleep_time_stats appended; the unknown column is dropped, the boolean kept
        assertEquals(listOf(listOf("84600000", "1", "0.8")), Phone.rows("select bedtime, is_confident, confidence from sleep_pattern_info"))
        // sleep_time_stats is appended, so both rounds leave a row: 2. sleep_pattern_info keeps
        // only the second round, with true stored as "1".
        assertEquals(2, Phone.rows("select * from sleep_time_stats").size)
        assertTrue(providerChanged(SleepPatternContract.SleepPatternInfo.CONTENT_URI.toString()))
        // A sync time above 0 shows that the analytics round recorded when it happened.
        assertTrue(PreferenceKeyManager.getLatestRunestoneSyncTimeFromPreference(app) > 0)
    }

    /**
     * Builds one tpo_context_event row whose time and event_time are equal; trigger defaults to 1
     * and confidence is fixed at 0.9.
     */
    private fun tpo(context: String, sub: String, time: Long, trigger: Int = 1) = JSONObject().put("tpo_context", context)
        .put("subcategory", sub).put("is_trigger_context", trigger).put("time", time).put("event_time", time)
        .put("confidence", 0.9).put("timezone_id", "Asia/Seoul")

    @Test
    fun contextEventsAreStoredWithTheirSideEffectsAndTriggersSentToApps() {
        PreferenceKeyManager.setRunestoneStatusToPreference(app, true)
        val now = System.currentTimeMillis()
        // Four events at 60, 50, 40 and 30 seconds before now; only BEFORE_BEDTIME has trigger 0.
        Phone.send(DataLayerConstant.MOBILE_CONTEXT_PATH, WatchHost.envelope(listOf(Phone.table("tpo_context_event",
            tpo("HOME", "CURRENT_PLACE", now - 60_000), tpo("FOREIGN_COUNTRY", "COUNTRY_INFO", now - 50_000),
            tpo("WAKEUP", "WAKEUP", now - 40_000), tpo("BEFORE_BEDTIME", "BEFORE_BEDTIME", now - 30_000, trigger = 0)))))

        assertEquals(listOf("HOME", "FOREIGN_COUNTRY", "WAKEUP", "BEFORE_BEDTIME"),
            Phone.rows("select tpo_context from tpo_context_event order by time").map { it[0] })
        // Only the CURRENT_PLACE event also lands in current_place_log.
        assertEquals(listOf(listOf("HOME")), Phone.rows("select place_category from current_place_log"))
        assertTrue(PreferenceKeyManager.getRunestoneSendCountryEventStatus(app))
        // The stored wake-up time is the WAKEUP row's time, now - 40_000.
        assertEquals(now - 40_000, PreferenceKeyManager.getReceivedWakeupTimeFromPreference(app))
        val base = "content://com.samsung.android.watch.runestone.context.tpocontext/tpo_context_event/"
        // Each triggering subcategory gets its own URI under base. BEFORE_BEDTIME, with trigger 0,
        // gets no broadcast.
        assertTrue(providerChanged(base + "CURRENT_PLACE") && providerChanged(base + "COUNTRY_INFO") && providerChanged(base + "WAKEUP"))
        assertTrue(!providerChanged(base + "BEFORE_BEDTIME"))
    }

    @Test
    fun aContextWithinTwoHoursOfTheLastOneIsFilteredOutAndOneWithoutEventTimeIsKept() {
        // t lies 10 hours back, so every time in this test, up to t + 6 h, is still in the past.
        val t = System.currentTimeMillis() - 10 * 3_600_000L
        // WAKEUP at t, t + 1 h and t + 3 h.
        for (time in listOf(t, t + 3_600_000L, t + 3 * 3_600_000L)) {
            Phone.send(DataLayerConstant.MOBILE_CONTEXT_PATH, WatchHost.envelope(listOf(Phone.table("tpo_context_event",
                tpo("WAKEUP", "WAKEUP", time)))))
        }
        // t + 1 h is within two hours of the stored t, so it is dropped. t + 3 h is three hours
        // after t and is kept.
        assertEquals(listOf(t, t + 3 * 3_600_000L),
            Phone.rows("select time from tpo_context_event where tpo_context = 'WAKEUP' order by time").map { it[0]!!.toLong() })

        // a row without event_time is not checked and is stored with the rest of its table
        Phone.send(DataLayerConstant.MOBILE_CONTEXT_PATH, WatchHost.envelope(listOf(Phone.table("tpo_context_event",
            tpo("HOME", "CURRENT_PLACE", t + 4 * 3_600_000L).apply { remove("event_time") }, tpo("WAKEUP", "WAKEUP", t + 6 * 3_600_000L)))))
        // Ordered by time: t, t + 3 h, the HOME row at t + 4 h (kept although it has no
        // event_time) and WAKEUP at t + 6 h, which is three hours after the last stored WAKEUP.
        assertEquals(listOf("WAKEUP", "WAKEUP", "HOME", "WAKEUP"),
            Phone.rows("select tpo_context from tpo_context_event order by time").map { it[0] })
    }

    /**
     * Reads the manager's private mSendBuffer by reflection, keyed by data type; if the field is
     * renamed, getDeclaredField throws NoSuchFieldException.
     */
    @Suppress("UNCHECKED_CAST")
    private fun buffer(m: RunestoneDateLayerManager) = RunestoneDateLayerManager::class.java.getDeclaredField("mSendBuffer")
        .apply { isAccessible = true }.get(m) as Map<DataLayerDataType, DataLayerData>

    @Test
    fun watchMessagesReachGmsAndTheFailedOnesAreBufferedAndResent() {
        // Status, two analytics and a context send, each failing at GMS: four ApiExceptions. The
        // context is stamped 1 ms in the past.
        PreferenceKeyManager.setRunestoneStatusToPreference(app, true)
        val manager = RunestoneDateLayerManager.getInstance(app)!!
        manager.sendConfigure(app, MobileDataGenerator.generateWholeStatusMessage(app))
        manager.sendAnalyzedData(app, "{\"sleep\":1}")
        manager.sendAnalyzedData(app, "{\"sleep\":2}")
        manager.sendContextData(app, "{\"wakeup\":1}", System.currentTimeMillis() - 1)
        Phone.settle()
        assertEquals(4, Phone.gmsFailures())
        // The buffer keeps one entry per type, so the second analytics replaces the first. The
        // configure message is not in it.
        assertEquals(mapOf(DataLayerDataType.DATA_LAYER_DATA_ANALYZED_DATA to "{\"sleep\":2}",
            DataLayerDataType.DATA_LAYER_DATA_CONTEXT_DATA to "{\"wakeup\":1}"), buffer(manager).mapValues { it.value.mData })

        // on reconnect: the unconfirmed status first, then the buffered analytics; the expired context is dropped
        manager.syncDataLayerBufferData(app)
        // Two more failures, for the resent status and for the analytics. The context is not
        // resent.
        Phone.settle()
        assertEquals(6, Phone.gmsFailures())
        // The analytics stays buffered because its resend failed again; the expired context has
        // been removed.
        assertEquals(setOf(DataLayerDataType.DATA_LAYER_DATA_ANALYZED_DATA), buffer(manager).keys)
    }
}

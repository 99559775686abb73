/*
 * Checks that analytics logs reach the SamsungAnalytics SDK: opening settings must send a
 * screen-only log for CS101, and two insertSALog calls must arrive as CS1301 events with their
 * CS1304 dimension set.
 */
package com.samsung.android.watch.runestone.utils

import com.samsung.android.watch.runestone.contextEngine.EngineRun
import com.samsung.android.watch.runestone.start.WatchHost
import com.samsung.context.sdk.samsunganalytics.SamsungAnalytics
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class SALogUtilTest {
    private fun sent() = SamsungAnalytics.getInstance().sentLogs

    /** Job 37: the settings screen logs its view; an event's detail value 0 is "Off", any other "On". */
    @Test
    fun screensAndEventsReachTheAnalyticsSdk() {
        // The count taken first lets the check look only at logs sent after this point, not at
        // those already in the list.
        val before = sent().size
        WatchHost.openSettings()
        EngineRun.settle()
        assertTrue(sent().drop(before).any { it["screen"] == "CS101" && it["event"] == null })

        SALogUtil.insertSALog("CS130", "CS1301", "CS1304", 0L)
        SALogUtil.insertSALog("CS130", "CS1301", "CS1304", 5L)
        EngineRun.settle()
        // takeLast(2) picks the two calls above in call order, so 0L must map to "Off" and 5L to
        // "On".
        assertEquals(listOf("Off", "On"), sent().filter { it["event"] == "CS1301" }.takeLast(2).map { it["dimension.CS1304"] })
    }
}

/*
 * Checks that a screen-off broadcast schedules the server batch jobs only once each is due, and
 * that running them reaches the server. The test registers through
 * RunestoneServerManagerTest.resume, starts the batch jobs with ModeService and sends screen off,
 * expecting no pending jobs. It then backdates the three stored run times, sends screen off again
 * and expects jobs 1000–1002. It runs each job's work directly and waits for the policy and status
 * requests, an analytics log with CS1304 "On", and updated run times.
 */
package com.samsung.android.watch.runestone.serverinterface.batch

import android.app.Service
import android.app.job.JobScheduler
import android.content.Context
import android.content.Intent
import com.samsung.android.watch.runestone.mobileSync.ModeService
import com.samsung.android.watch.runestone.serverinterface.RunestoneServerManagerTest
import com.samsung.android.watch.runestone.serverinterface.batch.task.AbstractServerTask
import com.samsung.android.watch.runestone.start.WatchHost
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.context.sdk.samsunganalytics.SamsungAnalytics
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.TimeUnit

/** Job 12: the three batch jobs on screen off, each only when due. */
@RunWith(RobolectricTestRunner::class)
class BatchJobsTest {
    private val context: Context get() = WatchHost.app

    @Test
    fun screenOffRunsTheDueJobsAgainstTheServer() {
        WatchHost.setUp()
        RunestoneServerManagerTest.signedInWithPhoneMcc(context)
        RunestoneServerManagerTest.resume(context)
        val id = PreferenceKeyManager.getRunestoneIdFromPreference(context)
        // Resume sets the policy and status times; setting the account-logging time to now as well
        // makes all three jobs fresh.
        PreferenceKeyManager.setSAStatusLoggingTimeToPreference(context, System.currentTimeMillis())
        // The flags are cleared before runestoneStart, so the batch jobs start again for this
        // test's app.
        RunestoneServerManagerTest.forgetBatchJobs()
        ModeService.runestoneStart(context)
        val jobs = context.getSystemService(JobScheduler::class.java)!!

        // registration just set the policy and status times: nothing is due yet
        screenOff()
        assertEquals(emptyList<Int>(), jobs.allPendingJobs.map { it.id })

        val now = System.currentTimeMillis()
        // Each stored time is moved back by a different amount (25 hours, 13 hours, 8 days), so
        // that all three jobs count as due. The request log is cleared and the log count noted, so
        // that only requests and logs from the coming run are checked.
        PreferenceKeyManager.setRunestonePolicyUpdateTimeToPreference(context, now - TimeUnit.HOURS.toMillis(25))
        PreferenceKeyManager.setRunestoneStatusUpdateTimeToPreference(context, now - TimeUnit.HOURS.toMillis(13))
        PreferenceKeyManager.setSAStatusLoggingTimeToPreference(context, now - TimeUnit.DAYS.toMillis(8))
        WatchHost.server.requests.clear()
        val logsBefore = SamsungAnalytics.getInstance().sentLogs.size
        screenOff()
        // The ids are sorted because the scheduler does not list pending jobs in a fixed order.
        assertEquals(listOf(1000, 1001, 1002), jobs.allPendingJobs.map { it.id }.sorted())
        jobs.allPendingJobs.forEach { runWork(it.service.className) }

        assertTrue(WatchHost.waitFor { WatchHost.server.requests.containsAll(listOf(
            "GET /rubin/v1.5/static/policy/cnViaW5Qb2xpY3lfMS4w.dat", "POST /rubin/v1.5/user/$id/status")) })
        assertTrue(WatchHost.waitFor { SamsungAnalytics.getInstance().sentLogs.drop(logsBefore).any { it["CS1304"] == "On" } })
        // The work runs asynchronously, so the account-logging time is waited for. The other two
        // times must also be at least the backdating instant, which shows that each job recorded
        // its run.
        assertTrue(WatchHost.waitFor { PreferenceKeyManager.getSAStatusLoggingTimeFromPreference(context) >= now })
        assertTrue(PreferenceKeyManager.getRunestonePolicyUpdateTimeFromPreference(context) >= now)
        assertTrue(PreferenceKeyManager.getRunestoneStatusUpdateTimeFromPreference(context) >= now)
    }

    @After
    fun tearDown() = RunestoneServerManagerTest.forgetBatchJobs()

    /**
     * Idling after the broadcast lets the receivers run before the next assertion.
     */
    private fun screenOff() {
        context.sendBroadcast(Intent(Intent.ACTION_SCREEN_OFF))
        WatchHost.idle()
    }

    /** The platform's part: the scheduled job's service gets its work (JobIntentService.onHandleWork). */
    @Suppress("UNCHECKED_CAST")
    private fun runWork(className: String) {
        // Builds and creates the service, then calls onHandleWork through reflection because
        // AbstractServerTask does not expose it.
        val service = Robolectric.buildService(Class.forName(className) as Class<Service>).create().get()
        AbstractServerTask::class.java.getDeclaredMethod("onHandleWork", Intent::class.java)
            .apply { isAccessible = true }.invoke(service, Intent())
    }
}

/*
 * Exercises RunestoneServerManager and the resume flow of RunestoneSettingService against
 * ServerStandIn, reading back both the server's user records and the local tables. Each test
 * starts from a signed-in host with a phone MCC. resume and call turn the asynchronous callbacks
 * into return values through a blocking queue and WatchHost.waitFor. The tests cover registration
 * and the privacy-policy agreement, status syncing in both directions, erase, the RSC_4010 and
 * RSC_4060 recovery paths, and failures that must leave local state as it was. Teardown restarts
 * the server and clears the running flags of the batch jobs.
 */
package com.samsung.android.watch.runestone.serverinterface

import android.content.Context
import com.samsung.android.watch.runestone.dataModel.AccessControl
import com.samsung.android.watch.runestone.dataModel.AppUsageLog
import com.samsung.android.watch.runestone.databaseManager.accessControl.AccessControlDataBase
import com.samsung.android.watch.runestone.databaseManager.logging.AppUsageDataBase
import com.samsung.android.watch.runestone.host.server.ServerStandIn
import com.samsung.android.watch.runestone.samsungAccount.AccountUtil
import com.samsung.android.watch.runestone.serverinterface.batch.PolicyBatchJob
import com.samsung.android.watch.runestone.serverinterface.batch.RunestoneStatusBatchJob
import com.samsung.android.watch.runestone.serverinterface.batch.SAStatusLoggingBatchJob
import com.samsung.android.watch.runestone.samsungAccount.RunestoneSAManager
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.settingInterface.runestoneSettingServiceResponseCb
import com.samsung.android.watch.runestone.start.WatchHost
import com.samsung.android.watch.runestone.utils.DataCrypto
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.RunestoneInternerError
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import java.util.concurrent.LinkedBlockingQueue

/** Job 11: the app's server calls (serverinterface/) against the server stand-in. */
@RunWith(RobolectricTestRunner::class)
class RunestoneServerManagerTest {
    private val context: Context get() = WatchHost.app
    private val server: ServerStandIn get() = WatchHost.server

    @Before
    fun setUp() {
        // Sign-in and MCC are stored before any test resumes, because resume needs both to go
        // ahead.
        WatchHost.setUp()
        signedInWithPhoneMcc(context)
    }

    @After
    fun tearDown() {
        // Restarts the server in case the test stopped it, then clears the batch-job flags that
        // resume set.
        ServerStandIn.start()
        forgetBatchJobs()
    }

    @Test
    fun resumeFetchesDomainPolicyAndRegistersWithPublicKey() {
        // A first resume must store the domain from the policy, register exactly one user with the
        // device's public key, and seed the app list, the info list and the access-control
        // whitelist.
        assertEquals(RunestoneInternerError.NONE_ERROR, resume(context))
        assertEquals("api.server.example", PreferenceKeyManager.getDomainUrlFromPreference(context))
        val id = PreferenceKeyManager.getRunestoneIdFromPreference(context)
        assertEquals(setOf(id), server.users.keys)
        assertEquals(DataCrypto.getDataPublicKeyAsBase64String(context), server.users[id]!!.publicKey)
        assertEquals(listOf("com.samsung.android.watch.weather:true", "com.samsung.android.watch.bixby:true",
            "com.samsung.android.watch.shealth:false"), localApps())
        assertEquals(listOf("LC:true"), localInfos())
        val whiteList = ArrayList<AccessControl>().also { AccessControlDataBase.getInstance(context).readDataInAccessControl(it) }
        assertEquals(listOf("com.samsung.android.watch.weather"), whiteList.map { it.mPackageName })
    }

    @Test
    fun resumeOfRegisteredWatchAgreesToPrivacyPolicy() {
        resume(context)
        val id = PreferenceKeyManager.getRunestoneIdFromPreference(context)
        // The first resume only registers, leaving the privacy policy empty. A second resume for
        // the now-registered id must agree to it ("Y") without adding a user.
        assertEquals("", server.users[id]!!.privacyPolicy)
        assertEquals(RunestoneInternerError.NONE_ERROR, resume(context))
        assertEquals("Y", server.users[id]!!.privacyPolicy)
        assertEquals(setOf(id), server.users.keys)
    }

    @Test
    fun statusReplacesLocalListsAndPushesLocalChangesBack() {
        resume(context)
        val id = PreferenceKeyManager.getRunestoneIdFromPreference(context)
        // the wearer switches an app and location off on the settings screens; the server adds an app
        RunestoneSettingService.setCustomizedAppItem(context, "com.samsung.android.watch.bixby", false)
        RunestoneSettingService.setDataManagementItem(context, "LC", false)
        // The server adds "cal" with value "Y", which must appear locally as cal:true at the end
        // of the list.
        server.users[id]!!.apps.put(JSONObject().put("packageName", "cal").put("uiPackageName", "cal").put("value", "Y").put("type", "AA"))
        assertEquals(RunestoneServerError.NONE_ERROR, call { RunestoneServerManager.getStatus(context, token(), domain(), id, it) })
        assertEquals(listOf("com.samsung.android.watch.weather:true", "com.samsung.android.watch.bixby:false",
            "com.samsung.android.watch.shealth:false", "cal:true"), localApps())
        assertEquals(listOf("LC:false"), localInfos())
        // The local "N" values are pushed to the server asynchronously, so the test waits for
        // them: index 1 in apps is bixby and index 0 in infos is LC.
        assertTrue(WatchHost.waitFor { server.users[id]!!.apps.getJSONObject(1).getString("value") == "N" })
        assertTrue(WatchHost.waitFor { server.users[id]!!.infos.getJSONObject(0).getString("value") == "N" })
    }

    @Test
    fun eraseDropsServerDataAndStoresTheNewId() {
        resume(context)
        val oldId = PreferenceKeyManager.getRunestoneIdFromPreference(context)
        addUsageRow()
        // Erase runs asynchronously. The test waits for a new id and an empty usage table, then
        // checks that the server dropped only the old id and now holds only the new one.
        RunestoneSettingService.eraseData(context)
        assertTrue(WatchHost.waitFor { PreferenceKeyManager.getRunestoneIdFromPreference(context) != oldId && usageRows() == 0 })
        assertEquals(setOf(oldId), server.droppedIds)
        assertEquals(setOf(PreferenceKeyManager.getRunestoneIdFromPreference(context)), server.users.keys)
    }

    @Test
    fun rsc4010ExpiresTokenAndRefreshesIt() {
        resume(context)
        val id = PreferenceKeyManager.getRunestoneIdFromPreference(context)
        val oldToken = token()
        // The server now treats the current token as expired and answers RSC_4010. The client must
        // refresh it by passing the old token back, after which the same call succeeds.
        server.expiredTokens += oldToken
        assertEquals(RunestoneServerError.RSC_4010_ERROR, call { RunestoneServerManager.getStatus(context, oldToken, domain(), id, it) })
        assertTrue(WatchHost.waitFor { token() != oldToken && !RunestoneSAManager.getInstance()!!.token.isTokenExpired() })
        assertEquals(listOf(oldToken), WatchHost.account.refreshed)
        assertEquals(RunestoneServerError.NONE_ERROR, call { RunestoneServerManager.getStatus(context, token(), domain(), id, it) })
    }

    @Test
    fun rsc4060WipesDataAndRegistersAgain() {
        resume(context)
        val oldId = PreferenceKeyManager.getRunestoneIdFromPreference(context)
        // The user record is deleted on the server so that getStatus returns RSC_4060. The client
        // must then wipe its local data (the usage row) and register again under a new id.
        server.users.remove(oldId)
        addUsageRow()
        assertEquals(RunestoneServerError.RSC_4060_ERROR, call { RunestoneServerManager.getStatus(context, token(), domain(), oldId, it) })
        assertTrue(WatchHost.waitFor { server.users.size == 1 })
        val newId = server.users.keys.single()
        assertTrue(WatchHost.waitFor { PreferenceKeyManager.getRunestoneIdFromPreference(context) == newId })
        assertNotEquals(oldId, newId)
        assertEquals(0, usageRows())
    }

    @Test
    fun errorPathsLeaveLocalStateAlone() {
        // server unreachable: resume reports a network error and nothing is registered
        ServerStandIn.stop()
        assertEquals(RunestoneInternerError.NETWORK_ERROR, resume(context))
        assertEquals("", PreferenceKeyManager.getDomainUrlFromPreference(context))
        // a result code other than RSC_2000: the tables keep what the wearer has
        ServerStandIn.start().reset()
        resume(context)
        val id = PreferenceKeyManager.getRunestoneIdFromPreference(context)
        RunestoneSettingService.setCustomizedAppItem(context, "com.samsung.android.watch.bixby", false)
        // failWith makes the server answer RSC_5000; the local bixby switch and the id must
        // survive that answer.
        ServerStandIn.start().failWith = "RSC_5000"
        assertEquals(RunestoneServerError.RSC_5000_ERROR, call { RunestoneServerManager.getStatus(context, token(), domain(), id, it) })
        assertEquals("com.samsung.android.watch.bixby:false", localApps()[1])
        assertEquals(id, PreferenceKeyManager.getRunestoneIdFromPreference(context))
    }

    /**
     * Asserts exactly one row, so a later count of 0 can only come from a wipe.
     */
    private fun addUsageRow() = AppUsageDataBase.getInstance(context).insertAppUsageLog(AppUsageLog("a.b", "a.b", 1000, 2000, "UTC"))
        .also { assertEquals(1, usageRows()) }
    private fun usageRows() = ArrayList<AppUsageLog>().also { AppUsageDataBase.getInstance(context).readAppUsageLog(it, 0) }.size
    private fun token() = RunestoneSAManager.getInstance()!!.token.mSaToken
    private fun domain() = PreferenceKeyManager.getDomainUrlFromPreference(context)

    /**
     * Each app becomes "uiPackageName:isSupported", for example "cal:true", so a whole list can be
     * compared in one assertion.
     */
    private fun localApps() = ArrayList<supportedApp>().also { RunestoneSettingService.getCustomizedApps(context, it) }
        .map { "${it.mUiPackageName}:${it.mIsSupported}" }

    private fun localInfos() = ArrayList<sensitiveInfo>().also { RunestoneSettingService.getDataManagement(context, it) }
        .map { "${it.mItem}:${it.mValue}" }

    companion object {
        /** The wearer is signed in (the account app's broadcast stored it) and the phone sent its MCC. */
        fun signedInWithPhoneMcc(context: Context) {
            AccountUtil.setSignInStatus(context, true)
            PreferenceKeyManager.setMobileServiceMccToPreference(context, "450")
        }

        /**
         * A resume starts the batch jobs (ModeService); their process-wide objects forget this test's app when it
         * ends, as they would with its process, so a later test's stop does not unregister a receiver it never had.
         */
        fun forgetBatchJobs() {
            // Clears only the mIsRunning flag of each of the three singletons.
            PolicyBatchJob.getInstance().mIsRunning = false
            RunestoneStatusBatchJob.getInstance().mIsRunning = false
            SAStatusLoggingBatchJob.getInstance().mIsRunning = false
        }

        /** The app's resume (token, terms, domain policy, register or privacy policy), waited for. */
        fun resume(context: Context): RunestoneInternerError {
            // The queue takes the callback's value from whichever thread delivers it. If waitFor
            // times out with nothing queued, poll returns null and the !! fails the test.
            val result = LinkedBlockingQueue<RunestoneInternerError>()
            RunestoneSettingService.resumeRunestoneService(context, 0, object : runestoneSettingServiceResponseCb() {
                override fun runestoneSettingServiceResponse(errorCode: RunestoneInternerError) { result.put(errorCode) }
            })
            WatchHost.waitFor { result.isNotEmpty() }
            return result.poll()!!
        }

        /** A RunestoneServerManager call, its result code waited for. */
        fun call(request: (runestoneServerManagerResponseCb) -> Unit): RunestoneServerError {
            // The callback is passed into the request lambda, so any RunestoneServerManager method
            // that takes one fits here.
            val result = LinkedBlockingQueue<RunestoneServerError>()
            request(object : runestoneServerManagerResponseCb() {
                override fun rubinServerManagerResponse(errorCode: RunestoneServerError) { result.put(errorCode) }
            })
            WatchHost.waitFor { result.isNotEmpty() }
            return result.poll()!!
        }
    }
}

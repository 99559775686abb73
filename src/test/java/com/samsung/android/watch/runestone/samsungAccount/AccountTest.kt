/*
 * Tests the sign-in state and the token handling through WatchHost, whose account object sends the
 * account app's broadcasts and hands out tokens. The first test walks through sign-in, collection
 * consent off and on, and sign-out, checking the stored preferences, registration, the
 * notification and the login view that the settings screen starts. The other tests queue TYPE_AUTH
 * jobs on RunestoneTaskManager and wait for their SAResult callbacks. These cover an expired token
 * being refreshed, a request failing after sign-out, and four queued requests completing in the
 * order they were added.
 */
package com.samsung.android.watch.runestone.samsungAccount

import com.samsung.android.watch.runestone.start.WatchHost
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.RunestoneInternerError
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertTrue
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

/** Job 9 (the account app's three broadcasts to SamsungAccountReceiver) and job 10 (the token flow). */
@RunWith(RobolectricTestRunner::class)
class AccountTest {
    private val app get() = WatchHost.app

    @After
    fun end() = WatchHost.tearDown()

    /**
     * A non-empty runestone id in preferences means registration with the server has happened.
     */
    private fun registered() = PreferenceKeyManager.getRunestoneIdFromPreference(app).isNotEmpty()

    @Test
    fun signInSignOutAndCollectionBroadcasts() {
        // setUp returns the account object that the test uses to send the sign-in and collection
        // broadcasts.
        val account = WatchHost.setUp()
        account.signedIn = false
        // The phone config arrives while signed out, so nothing may register yet.
        WatchHost.deliverPhoneConfig(serviceStatus = 1)
        assertFalse(registered())

        // the wearer signs in on the login view the settings screen asks for; the account app broadcasts it
        val settings = WatchHost.openSettings().get()
        // The account screen is answered on the settings screen's request, which signs the wearer
        // in.
        assertTrue(WatchHost.answerAccountScreen(settings))
        WatchHost.settle()
        assertFalse(settings.isFinishing)
        assertTrue(PreferenceKeyManager.getRunestoneSALoginStatusFromPreference(app))
        assertTrue(registered())
        assertTrue(WatchHost.notificationShown())

        // Withdrawing collection consent must clear the terms flag and the token and remove the
        // notification.
        account.setCollection(app, "N")
        WatchHost.settle()
        assertFalse(PreferenceKeyManager.getRunestoneSATnCFromPreference(app))
        assertEquals("", PreferenceKeyManager.getRunestoneSATokenFromPreference(app))
        assertFalse(WatchHost.notificationShown())

        // Giving consent again restores only the terms flag; the token is not checked here.
        account.setCollection(app, "Y")
        WatchHost.settle()
        assertTrue(PreferenceKeyManager.getRunestoneSATnCFromPreference(app))

        // After sign-out, the settings screen must ask for the login view again, and the login
        // status, terms flag, token and user id must all be cleared.
        account.setSignedIn(app, false)
        WatchHost.settle()
        assertEquals("com.samsung.android.samsungaccount.ACTION_LOGIN_VIEW",
            shadowOf(settings).nextStartedActivityForResult.intent.action)
        assertFalse(PreferenceKeyManager.getRunestoneSALoginStatusFromPreference(app))
        assertFalse(PreferenceKeyManager.getRunestoneSATnCFromPreference(app))
        assertEquals("", PreferenceKeyManager.getRunestoneSATokenFromPreference(app))
        assertEquals("", PreferenceKeyManager.getRunestoneSAUserIdFromPreference(app))
    }

    @Test
    fun expiredTokenIsPassedBackAndRefreshed() {
        val account = WatchHost.setUp()
        WatchHost.deliverPhoneConfig(serviceStatus = 1)
        val sa = RunestoneSAManager.getInstance()!!
        val first = sa.token.mSaToken
        assertEquals(account.token, first)
        assertEquals(account.guid, sa.token.mSaUserID)

        // Marks the held token as expired, so the next TYPE_AUTH job has to refresh it.
        sa.forceTokenExpired()
        assertTrue(sa.token.isTokenExpired)
        val results = mutableListOf<RunestoneInternerError>()
        RunestoneTaskManager.instance!!.addJob(app, RunestoneTaskManager.TYPE_AUTH, object : SAResult() {
            override fun onFinished(errorCode: RunestoneInternerError) { results += errorCode }
        })
        assertTrue(WatchHost.waitFor { results.isNotEmpty() })
        assertEquals(listOf(RunestoneInternerError.NONE_ERROR), results)
        // The account must have received exactly the old token with its refresh request. The new
        // token must then be held by the manager and written to preferences.
        assertEquals(listOf(first), account.refreshed)
        assertNotEquals(first, sa.token.mSaToken)
        assertEquals(account.token, PreferenceKeyManager.getRunestoneSATokenFromPreference(app))
        assertFalse(sa.token.isTokenExpired)

        // signed out at the account: the next token request fails as not signed in
        account.setSignedIn(app, false)
        WatchHost.settle()
        results.clear()
        RunestoneTaskManager.instance!!.addJob(app, RunestoneTaskManager.TYPE_AUTH, object : SAResult() {
            override fun onFinished(errorCode: RunestoneInternerError) { results += errorCode }
        })
        assertTrue(WatchHost.waitFor { results.isNotEmpty() })
        // Once the account reports signed out, the job must end with the not-signed error instead
        // of asking for a token.
        assertEquals(listOf(RunestoneInternerError.SAMSUNG_ACCOUNT_NOT_SIGNED), results)
    }

    @Test
    fun queuedTokenRequestsRunInTheOrderAdded() {
        WatchHost.setUp()
        WatchHost.deliverPhoneConfig(serviceStatus = 1)
        // The list is synchronized because the callbacks may run off the test thread; each
        // callback captures its own loop value of job.
        val order = java.util.Collections.synchronizedList(mutableListOf<Int>())
        for (job in 0..3) {
            RunestoneTaskManager.instance!!.addJob(app, RunestoneTaskManager.TYPE_AUTH, object : SAResult() {
                override fun onFinished(errorCode: RunestoneInternerError) { order += job }
            })
        }
        assertTrue(WatchHost.waitFor { order.size == 4 })
        // Completion must follow the order of addJob, for example 0, 1, 2, 3 and never 1, 0, 2, 3.
        assertEquals(listOf(0, 1, 2, 3), order)
    }
}

/*
 * Keeps one app-wide account token, held both in an in-memory saToken and in preferences, and runs
 * two background checks through AuthTokenTask: one for sign-in status and one for a token refresh.
 * requestToken collects listeners under requestLock and schedules at most one RefreshTokenTask at
 * a time. When that task finishes, every waiting listener gets the same result and the list is
 * emptied. getLoginStatus schedules a getLoginStatusTask that reports only to its own listener.
 * Both tasks block their worker thread on a latch for up to 60 seconds, and the no-argument
 * getInstance returns null until getInstance(context) has created the manager.
 */
package com.samsung.android.watch.runestone.samsungAccount

import android.content.Context
import android.os.Bundle
import com.samsung.android.watch.runestone.controller.RunestoneTaskSheduler
import com.samsung.android.watch.runestone.serverinterface.saToken
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.PreferencesUtil
import com.samsung.android.watch.runestone.utils.RandomIdUtil
import com.samsung.android.watch.runestone.utils.RunestoneInternerError
import java.util.Collections
import java.util.concurrent.CountDownLatch
import java.util.concurrent.TimeUnit

/**
 * Instances come only from the companion's getInstance(context), and init loads the persisted
 * token once at creation.
 */
class RunestoneSAManager private constructor(private val mContext: Context) {
    /**
     * Returns the saToken object that setToken, loadTokenFromPreference and clearTokenToPreference
     * change in place, so a held reference reflects later updates.
     */
    val token: saToken
        get() = mToken

    /**
     * True from the moment requestToken schedules a refresh until that refresh's listeners are
     * notified or its callback ends.
     */
    val isRequesting: Boolean
        get() = mIsRequesting

    /**
     * Message value that the login-status task passes to AuthTokenTask.doTask; the refresh task
     * passes 0 instead.
     */
    private val REFRESH_TOKEN_MESSAGE = 1
    /**
     * Callbacks waiting for the refresh in flight. The synchronized list makes each add, remove or
     * clear atomic; notifyToListeners locks the list explicitly for its index loop.
     */
    private val mListeners: MutableList<SAResult>

    private var mIsRequesting: Boolean = false

    var mToken = saToken()

    /**
     * Guards listener registration together with the check-and-set of mIsRequesting. A caller is
     * therefore either added before the notification pass or finds mIsRequesting false and starts
     * a new refresh.
     */
    private val requestLock = Any()

    init {
        mListeners = Collections.synchronizedList(ArrayList<SAResult>())
        // Fills the token from earlier saved values so the token property is usable before any
        // refresh.
        loadTokenFromPreference()
    }

    /**
     * Null is ignored; adding the same listener twice means it is notified twice.
     */
    fun setListener(listener: SAResult?) {
        if (listener != null) {
            mListeners.add(listener)
        }
    }

    fun removeAllListeners() {
        mListeners.clear()
    }

    /**
     * Removes only the first matching entry and returns false when the listener was not
     * registered.
     */
    fun removeListener(listener: SAResult?): Boolean {
        return mListeners.remove(listener)
    }

    /**
     * Zeroing the persisted times means a later loadTokenFromPreference also sees them as 0. The
     * token, user ID and URL are kept.
     */
    fun forceTokenExpired() {
        mToken.forceTokenExpired()
        PreferenceKeyManager.setRunestoneSATokenExpiredTimeToPreference(mContext, 0)
        PreferenceKeyManager.setRunestoneSATokenCreatedTimeToPreference(mContext, 0)
    }

    /**
     * Overwrites every field of the in-memory token with the stored values, discarding anything
     * set only in memory.
     */
    fun loadTokenFromPreference() {
        mToken.setMSaUserID(PreferenceKeyManager.getRunestoneSAUserIdFromPreference(mContext))
        mToken.setMSaApiServerUrl(PreferenceKeyManager.getRunestoneSAAPIServerURLFromPreference(mContext))
        mToken.setMSaToken(PreferenceKeyManager.getRunestoneSATokenFromPreference(mContext))
        mToken.setMSaTokenExpiresTime(PreferenceKeyManager.getRunestoneSATokenExpiredFromPreference(mContext))
        mToken.setMSaTokenCreatedTime(PreferenceKeyManager.getRunestoneSATokenCreatedFromPreference(mContext))
    }

    /**
     * Unlike forceTokenExpired, this drops all five persisted keys, including the token, user ID
     * and server URL.
     */
    fun clearTokenToPreference() {
        mToken.clearValue()
        PreferencesUtil.remove(mContext, PreferenceKeyManager.RUNESTONE_SA_USERID_ALIAS)
        PreferencesUtil.remove(mContext, PreferenceKeyManager.RUNESTONE_SA_AUTHTOKEN_ALIAS)
        PreferencesUtil.remove(mContext, PreferenceKeyManager.RUNESTONE_SA_APISERVERURL_ALIAS)
        PreferencesUtil.remove(mContext, PreferenceKeyManager.RUNESTONE_SA_TOKENEXPIRESTIME_ALIAS)
        PreferencesUtil.remove(mContext, PreferenceKeyManager.RUNESTONE_SA_TOKENCREATETIME_ALIAS)
    }

    /**
     * A null or empty token, userId or apiServerUrl leaves the previous value in memory and in
     * preferences, but both times are always overwritten. Example: setToken(null, 3600000, 1000,
     * "", null) changes only the two times.
     */
    fun setToken(token: String?, expirdTime: Long, createdTime: Long, userId: String?, apiServerUrl: String?) {
        if (token != null && token.isNotEmpty()) {
            mToken.setMSaToken(token)
            PreferenceKeyManager.setRunestoneSATokenToPreference(mContext, token)
        }
        mToken.setMSaTokenExpiresTime(expirdTime)
        PreferenceKeyManager.setRunestoneSATokenExpiredTimeToPreference(mContext, expirdTime)

        mToken.setMSaTokenCreatedTime(createdTime)
        PreferenceKeyManager.setRunestoneSATokenCreatedTimeToPreference(mContext, createdTime)

        if (userId != null && userId.isNotEmpty()) {
            mToken.setMSaUserID(userId)
            PreferenceKeyManager.setRunestoneSAUserIdToPreference(mContext, userId)
        }
        if (apiServerUrl != null && apiServerUrl.isNotEmpty()) {
            mToken.setMSaApiServerUrl(apiServerUrl)
            PreferenceKeyManager.setRunestoneSAAPIServerURLToPreference(mContext, apiServerUrl)
        }
    }

    /**
     * A signed-out account gets SAMSUNG_ACCOUNT_NOT_SIGNED at once and the task manager moves on.
     * A signed-in caller joins mListeners, and only the first caller while nothing is in flight
     * schedules a refresh. Example: three calls during one refresh yield one RefreshTokenTask and
     * three onFinished calls with the same result.
     */
    fun requestToken(context: Context, result: SAResult) {
        IaLog.i(LOG_TAG, "requestToken(): $mIsRequesting")
        if (AccountUtil.isSignedIn(mContext)) {
            synchronized(requestLock) {
                setListener(result)
                if (!mIsRequesting) {
                    mIsRequesting = true
                    refreshAccessToken(context)
                }
            }
        } else {
            IaLog.e(LOG_TAG, "Account is not signed-in")
            // The listener is called before finishJob, so it sees the error while its job still
            // counts as running.
            result.onFinished(RunestoneInternerError.SAMSUNG_ACCOUNT_NOT_SIGNED)
            val taskManager = RunestoneTaskManager.instance!!
            taskManager.finishJob()
        }
    }

    /**
     * Each call schedules its own task with a new ID from RandomIdUtil; unlike requestToken,
     * concurrent calls are not merged. With no scheduler instance, nothing runs and result is
     * never called.
     */
    @Synchronized fun getLoginStatus(context: Context, result: SAResult) {
        val randomID = RandomIdUtil.generateID(10)
        val thread = Thread.currentThread()
        IaLog.i(LOG_TAG, "Get Login status for Thread :: " + thread.id + " with tid " + randomID)
        val scheduler = RunestoneTaskSheduler.instance
        scheduler?.scheduleTask(getLoginStatusTask(context, randomID, result))
    }

    /**
     * Reached only from requestToken while requestLock is held and right after mIsRequesting was
     * set.
     */
    @Synchronized private fun refreshAccessToken(context: Context) {
        val randomID = RandomIdUtil.generateID(10)
        val thread = Thread.currentThread()
        IaLog.i(LOG_TAG, "REFRESH ACCESS TOKEN" + " for Thread :: " + thread.id + " with tid " + randomID)
        val scheduler = RunestoneTaskSheduler.instance
        scheduler?.scheduleTask(RefreshTokenTask(context, randomID))
    }

    /**
     * Reports to the single listener given here, not to mListeners, and leaves mIsRequesting
     * untouched. It keeps the application context rather than the caller's context.
     */
    internal inner class getLoginStatusTask(context: Context, tid: String, listener: SAResult) : Runnable {
        private val mTid: String
        val mContext: Context
        val mListener: SAResult

        init {
            mContext = context.applicationContext
            mTid = tid
            mListener = listener
        }

        override fun run() {
            val authInstance = AuthTokenTask.getInstance()
            IaLog.i(LOG_TAG, "======================check sa login status Task======================")
            // Counted down in the callback's finally, so run() returns as soon as a result arrives
            // on any path.
            val latch = CountDownLatch(1)
            if (authInstance != null) {
                authInstance.doTask(mTid, mContext, REFRESH_TOKEN_MESSAGE, object : TaskResultListener {
                    override fun onFinished(result: TaskResult) {
                        IaLog.d(LOG_TAG, "get login status onFinished started")
                        var isSuccess = false
                        try {
                            val resultBundle: Bundle? = result.result
                            // A successful result with a bundle reports the sign-in flag, and a
                            // missing is_signed_in key counts as signed out.
                            if (resultBundle != null && result.isSuccess) {
                                val isSignedIn = resultBundle.getBoolean("is_signed_in", false)
                                IaLog.i(LOG_TAG, "SA login status $isSignedIn")
                                // Persisting the status lets AccountUtil.isSignedIn in
                                // requestToken act on it.
                                AccountUtil.setSignInStatus(mContext, isSignedIn)
                                isSuccess = isSignedIn
                            } else {
                                IaLog.e(LOG_TAG, "failed to get SA sign in status!!!")
                                val errorCode = resultBundle?.getString("error_code")
                                val errorMessage = resultBundle?.getString("error_message")
                                IaLog.e(LOG_TAG, "Access Token Refresh Fail : SA ERROR CODE - $errorCode, SA ERROR MSG - $errorMessage")
                                // Only this error code clears the stored sign-in status. Other
                                // failures keep the stored status, though the listener still gets
                                // SAMSUNG_ACCOUNT_NOT_SIGNED.
                                if (errorCode == "SAC_0102") {
                                    AccountUtil.setSignInStatus(mContext, false)
                                }
                                isSuccess = false
                            }

                            // There is no separate failure code here: any fetch error or
                            // signed-out result becomes SAMSUNG_ACCOUNT_NOT_SIGNED.
                            if (isSuccess) {
                                mListener.onFinished(RunestoneInternerError.NONE_ERROR)
                            } else {
                                mListener.onFinished(RunestoneInternerError.SAMSUNG_ACCOUNT_NOT_SIGNED)
                            }

                        } catch (e: Exception) {
                            // An exception, including one thrown by the listener, is only printed,
                            // and the finally still releases the latch.
                            e.printStackTrace()
                        } finally {
                            latch.countDown()
                        }
                        IaLog.i(LOG_TAG, "====================================================================")
                    }
                })
            }

            // Without a result within 60 seconds, report a timeout to AuthTokenTask
            try {
                // If authInstance was null, nothing counts the latch down, so the thread waits the
                // full 60 seconds and then reports a timeout. onNotified gets this request's tid,
                // a false flag and error_code TIME_OUT under the login-status key.
                if (!latch.await(60, TimeUnit.SECONDS)) {
                    IaLog.i(LOG_TAG, "RefreshTokenTask : timeout")
                    val bundle = Bundle()
                    bundle.putBoolean("get_login_status_code", false)
                    bundle.putString("error_code", "TIME_OUT")
                    val authTokenTask = AuthTokenTask.getInstance()
                    authTokenTask?.onNotified(mTid, bundle, "get_login_status_code")
                }
            } catch (e: InterruptedException) {
                // An interruption ends the wait without any timeout report.
                e.printStackTrace()
            }
        }
    }

    /**
     * Delivers its result to every listener collected by requestToken and clears mIsRequesting
     * both in notifyToListeners and in its callback's finally.
     */
    internal inner class RefreshTokenTask(context: Context, tid: String) : Runnable {
        internal val mContext: Context
        private val mTid: String


        init {
            mContext = context.applicationContext
            mTid = tid
        }

        override fun run() {
            val instance = AuthTokenTask.getInstance()

            IaLog.i(LOG_TAG, "======================doRefreshAccessTokenTask======================")
            val latch = CountDownLatch(1)
            if (instance != null) {
                instance.doTask(mTid, mContext, 0,object : TaskResultListener {
                    override fun onFinished(result: TaskResult) {
                        try {
                            val resultBundle: Bundle?
                            resultBundle = result.result
                            IaLog.i(LOG_TAG, "REFRESH_TOKEN_MESSAGE // resultBundle? : ${resultBundle != null}")
                            if (resultBundle != null && result.isSuccess) {
                                // Both branches below store the same fields, so this value only
                                // affects the log.
                                val tokenValidationString = resultBundle.getString("validation")
                                IaLog.i(LOG_TAG, "Validation $tokenValidationString")

                                var access_token: String?
                                val expires_in_ms: String?
                                var created_time_ms: String?
                                var api_server_url: String?

                                if (tokenValidationString == "false") {
                                    access_token = resultBundle.getString("access_token")
                                    expires_in_ms = resultBundle.getString("expires_in_ms")
                                    created_time_ms = resultBundle.getString("created_time_ms")
                                    api_server_url = resultBundle.getString("api_server_url")
                                    // A missing or non-numeric expires_in_ms or created_time_ms
                                    // makes parseLong throw before setToken. In that case nothing
                                    // is stored, no listener is notified and the catch below only
                                    // prints, while the finally still clears the flag and the
                                    // latch.
                                    setToken(access_token, java.lang.Long.parseLong(expires_in_ms), java.lang.Long.parseLong(created_time_ms), resultBundle.getString(AuthTokenConstant.Key.GUID), api_server_url)
                                } else {
                                    access_token = resultBundle.getString("access_token")
                                    expires_in_ms = resultBundle.getString("expires_in_ms")
                                    created_time_ms = resultBundle.getString("created_time_ms")
                                    api_server_url = resultBundle.getString("api_server_url")
                                    // Both validation outcomes store the same fields. The account's
                                    // GUID, when the auth step fetched it, becomes the stored user ID;
                                    // without it setToken keeps the stored one.
                                    setToken(access_token, java.lang.Long.parseLong(expires_in_ms), java.lang.Long.parseLong(created_time_ms), resultBundle.getString(AuthTokenConstant.Key.GUID), api_server_url)
                                }

                                // Listeners run only after the new token is saved in memory and in
                                // preferences, so they can read token right away.
                                notifyToListeners(RunestoneInternerError.NONE_ERROR)
                            } else {
                                IaLog.e(LOG_TAG, "failed to refresh access token!!!")
                                val errorCode = resultBundle?.getString("error_code")
                                val errorMessage = resultBundle?.getString("error_message")
                                IaLog.e(LOG_TAG, "Access Token Refresh Fail : SA ERROR CODE - $errorCode, SA ERROR MSG - $errorMessage")
                                // Only this code becomes SAMSUNG_ACCOUNT_NOT_SIGNED; every other
                                // failure, including a missing bundle, becomes FAILED_ERROR.
                                // Unlike the login-status task, this task does not change the
                                // stored sign-in status.
                                if (errorCode == "SAC_0102") {
                                    notifyToListeners(RunestoneInternerError.SAMSUNG_ACCOUNT_NOT_SIGNED)
                                } else {
                                    notifyToListeners(RunestoneInternerError.FAILED_ERROR)
                                }
                            }
                        } catch (e: Exception) {
                            e.printStackTrace()
                        } finally {
                            IaLog.i(LOG_TAG, "====================================================================")
                            // Because the flag is cleared here too, an exception before
                            // notifyToListeners still lets the next requestToken start a new
                            // refresh.
                            mIsRequesting = false
                            latch.countDown()
                        }
                    }
                })
            }

            // Without a result within 60 seconds, report a timeout to AuthTokenTask
            try {
                // The timeout goes only to AuthTokenTask, under token_result_code; this method
                // notifies no listener itself on timeout.
                if (!latch.await(60, TimeUnit.SECONDS)) {
                    IaLog.i(LOG_TAG, "RefreshTokenTask : timeout")
                    val bundle = Bundle()
                    bundle.putBoolean("token_result_code", false)
                    bundle.putString("error_code", "TIME_OUT")
                    val authTokenTask = AuthTokenTask.getInstance()
                    authTokenTask?.onNotified(mTid, bundle, "token_result_code")
                }
            } catch (e: InterruptedException) {
                e.printStackTrace()
            }
        }

        /**
         * Callbacks run while requestLock is held, so a requestToken on another thread waits until
         * every listener is told and the list is cleared, then starts a new refresh instead of
         * joining a finished one. Taking requestLock before mListeners matches the order used in
         * requestToken.
         */
        fun notifyToListeners(errorCode: RunestoneInternerError) {
            var listener: SAResult?
            IaLog.i(LOG_TAG, "Notifying to listeners size" + mListeners.size)
            synchronized(requestLock) { synchronized(mListeners) {
                for (i in mListeners.indices) {
                    listener = mListeners[i]
                    if (listener != null) {
                        IaLog.i(LOG_TAG, "listener" + listener.toString())
                        try {
                            listener?.onFinished(errorCode)
                        } catch (e: Exception) {
                            e.printStackTrace()
                        }

                    }
                }
                // Each listener gets exactly one result per request; callers must register again
                // through requestToken for the next one.
                removeAllListeners()
                mIsRequesting = false
            } }
        }

    }

    companion object {
        const val LOG_TAG = "RUNESTONE-SA-MANAGER"
        /**
         * Created on the first getInstance(context) call, and the manager keeps that context for
         * its whole lifetime.
         */
        var mInstance: RunestoneSAManager? = null

        /**
         * The context matters only on the first call; later calls return the existing manager
         * whatever context they pass.
         */
        fun getInstance(context: Context): RunestoneSAManager? {
            if (mInstance == null) {
                mInstance = RunestoneSAManager(context)
            }
            return mInstance
        }

        /**
         * Returns null until getInstance(context) has run once.
         */
        fun getInstance(): RunestoneSAManager? {
            return mInstance
        }
    }
}

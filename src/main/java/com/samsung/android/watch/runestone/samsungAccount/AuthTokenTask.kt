/*
 * Runs a one-shot account flow: it binds to the account service's AIDL interface, then, depending
 * on cmd, asks either for the terms status or for the login status. Results come back through
 * onTNCReceived, onAuthReceived and onNotified. The terms path can chain into requestAuthInfo and
 * then requestAccessToken. Each path ends in doPostTask, which unbinds, reports to the listener
 * once, drops it, and tells RunestoneTaskManager the job is finished. All state sits in one shared
 * instance, so a second doTask before the first ends replaces the listener and the connection.
 */
package com.samsung.android.watch.runestone.samsungAccount

import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.ServiceConnection
import android.os.Bundle
import android.os.IBinder
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.RandomIdUtil
import com.samsung.android.wearable.samsungaccount.ISAInterfaceBinder
import java.util.Arrays
import java.util.Collections

class AuthTokenTask {
    companion object {
        private val LOG_TAG = "RUNESTONE-AUTH-TOKEN-TASK"
        private val SA_AIDL_SERVICE_NAME = "com.samsung.android.samsungaccount.ACTION_AIDL_INTERFACE_SERVICE"
        private val SA_AIDL_PACKAGE_NAME = "com.samsung.android.wearable.samsungaccount"
        private var sInstance: AuthTokenTask? = null
        /**
         * Creates the shared instance lazily under a class lock, and returns the same object on
         * every later call.
         */
        fun getInstance(): AuthTokenTask {
            if (sInstance == null) {
                synchronized(AuthTokenTask::class.java) {
                    if (sInstance == null) {
                        sInstance = AuthTokenTask()
                    }
                }
            }
            return sInstance!!
        }
    }

    /**
     * Set when the service connects and cleared on disconnect or cleanUp; each request method
     * dereferences it with !!, and a null value ends up in that method's catch block as a failure.
     */
    private var mISAService: ISAInterfaceBinder? = null
    private var mServiceConnection: ServiceConnection? = null
    private var mListener: TaskResultListener? = null
    /**
     * GUID taken from a successful auth-info reply; onNotified adds it to the final bundle, and
     * notifyAndReleaseListener clears it.
     */
    private var mUserId: String? = null
    private var mRegistrationCode: String? = null
    private var mContext: Context? = null
    private val additionalData = Collections.unmodifiableList(
        Arrays.asList(
            AuthTokenConstant.Key.USER_ID,
            AuthTokenConstant.Key.BIRTHDAY,
            AuthTokenConstant.Key.MCC_CODE,
            AuthTokenConstant.Key.COUNTRY_CODE,
            AuthTokenConstant.Key.API_SERVER_URL,
            "auth_server_url",
            "device_physical_address_text",
            "refresh_token",
            AuthTokenConstant.Key.LOGIN_ID,
            "login_id_type",
        )
    )

    /**
     * Returns only whether bindService succeeded; the real outcome reaches the listener later
     * through doPostTask.
     */
    fun doTask(tid: String, context: Context, cmd: Int, listener: TaskResultListener?): Boolean {
        mContext = context.applicationContext
        mListener = listener
        return prepareTask(tid, cmd)
    }

    private fun prepareTask(tid: String, cmd:Int): Boolean {

        // A fresh connection object is built on each call; cmd is captured by the callback and
        // read only once the service connects.
        mServiceConnection = object : ServiceConnection {
            override fun onServiceConnected(
                componentName: ComponentName,
                iBinder: IBinder
            ) {
                IaLog.i(LOG_TAG, "SA onServiceConnected")
                mISAService = ISAInterfaceBinder.Stub.asInterface(iBinder)
                if (mISAService == null) {
                    IaLog.e(LOG_TAG,"Samsung Account AIDL : Cannot bind to Samsung Account AIDL")
                } else {
                    // 서비스가 연결되면 바로 사용자 정보 요청 flow 시작
                    IaLog.i(LOG_TAG,"Samsung Account AIDL : bind to Samsung Account AIDL")
                    // cmd 0 starts the terms flow; any other value, for example 1, checks login
                    // status instead.
                    if (cmd == 0) {
                        requestTNC(tid)
                    } else {
                        getLoginStatus(tid)
                    }
                }
            }

            override fun onServiceDisconnected(componentName: ComponentName) {
                IaLog.i(LOG_TAG,"Samsung Account AIDL : onServiceDisconnected")
                mISAService = null
            }
        }
        val intent = Intent()
        intent.setPackage(SA_AIDL_PACKAGE_NAME)
        intent.action = SA_AIDL_SERVICE_NAME

        // When this returns false, onServiceConnected never runs, so this class posts no result to
        // the listener, and the caller has only the false return value.
        val result = mContext!!.bindService(
            intent,
            mServiceConnection!!,
            Context.BIND_AUTO_CREATE
        )

        IaLog.i(LOG_TAG,"bind result : $result")
        return result
    }

    private fun getLoginStatus(tid:String) :Boolean {
        IaLog.i(LOG_TAG,"get login status :: TID - $tid")
        val packagName = mContext!!.packageName
        val appGUID = AccountUtil.clientId
        IaLog.i(LOG_TAG,"getLoginStatus packageName: $packagName, appId: $appGUID")
        var ret = false
        try {
            // The request id is the hash of a 10-character random id. The return value only says
            // whether the service accepted the request; the SACallback is built with
            // GET_LOGIN_STATUS as its result code.
            ret = mISAService!!.checkSigninState(RandomIdUtil.generateID(10).hashCode(), SACallback(tid,
                mContext!!, AuthTokenConstant.GET_LOGIN_STATUS), appGUID, packagName, null)
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            IaLog.e(LOG_TAG,"checkSigninState failed")
        }

        IaLog.i(LOG_TAG,"checkSigninState ret: $ret")
        // ret is also still false when the call threw, so both rejection and exception report
        // failure at once.
        if (!ret) {
            postRequestFailure(tid, null)
        }
        return ret
    }

    /**
     * Always stores false under TOKEN_RESULT_CODE and posts with that same key, so the listener
     * gets isSuccess false; the error code is added only when it is non-null.
     */
    private fun postRequestFailure(tid: String, errorCode: String?) {
        val bundle = Bundle()
        bundle.putBoolean(AuthTokenConstant.TOKEN_RESULT_CODE, false)
        if (errorCode != null) {
            bundle.putString(AuthTokenConstant.Key.ERROR_CODE, errorCode)
        }
        doPostTask(tid, bundle, AuthTokenConstant.TOKEN_RESULT_CODE)
    }

    private fun requestTNC(tid: String):Boolean {
        var ret = false
        try {
            // If the stored flag says not signed in, this reports NOT_SIGNIN without calling the
            // service.
            if (AccountUtil.isSignedIn(mContext!!)) {
                IaLog.i(LOG_TAG,"REQUEST TNC :: TID - $tid")
                val packagName = mContext!!.packageName
                val appGUID = AccountUtil.clientId
                IaLog.i(LOG_TAG,"request TNC packageName: $packagName, appId: $appGUID")
                ret = mISAService!!.requestRunestoneInfo(RandomIdUtil.generateID(10).hashCode(), SACallback(tid,
                    mContext!!, AuthTokenConstant.GET_TNC_STATUS), appGUID, packagName, null)

                IaLog.i(LOG_TAG,"request TNC ret: $ret")
                if (!ret) {
                    postRequestFailure(tid, "TNC_FAILED")
                }
            } else {
                IaLog.e(LOG_TAG,"SAMSUNG ACCOUNT NOT SIGNED-IN :: TID - $tid")
                val bundle = Bundle()
                bundle.putBoolean(AuthTokenConstant.TOKEN_RESULT_CODE, false)
                bundle.putString(AuthTokenConstant.Key.ERROR_CODE, "NOT_SIGNIN")
                doPostTask(tid, bundle, AuthTokenConstant.TOKEN_RESULT_CODE)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            IaLog.e(LOG_TAG,"requestAuthInfo failed")
            postRequestFailure(tid, "TNC_FAILED")
            return false
        }

        return ret
    }

    /**
     * Reached from onTNCReceived when no user id is saved in preferences; the SACallback reports
     * under AUTH_RESULT_CODE, which leads to onAuthReceived.
     */
    private fun requestAuthInfo(tid: String):Boolean {
        var ret = false
        try {
            if (AccountUtil.isSignedIn(mContext!!)) {
                IaLog.i(LOG_TAG,"REQUEST AUTH Info :: TID - $tid")
                val packagName = mContext!!.packageName
                val appGUID = AccountUtil.clientId
                IaLog.i(LOG_TAG,"requestAuthInfo packageName: $packagName, appId: $appGUID")
                ret = mISAService!!.requestAuthInfo(RandomIdUtil.generateID(10).hashCode(), SACallback(tid,
                    mContext!!, AuthTokenConstant.AUTH_RESULT_CODE), appGUID, packagName, null)

                IaLog.i(LOG_TAG,"requestAuthInfo ret: $ret")
                if (!ret) {
                    postRequestFailure(tid, "AUTH_FAILED")
                }
            } else {
                IaLog.e(LOG_TAG,"SAMSUNG ACCOUNT NOT SIGNED-IN :: TID - $tid")
                val bundle = Bundle()
                bundle.putBoolean(AuthTokenConstant.TOKEN_RESULT_CODE, false)
                bundle.putString(AuthTokenConstant.Key.ERROR_CODE, "NOT_SIGNIN")
                doPostTask(tid, bundle, AuthTokenConstant.TOKEN_RESULT_CODE)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            IaLog.e(LOG_TAG,"requestAuthInfo failed")
            postRequestFailure(tid, "AUTH_FAILED")
            return false
        }

        return ret
    }

    private fun requestAccessToken(tid: String):Boolean {
        var ret = false
        try {
            if (AccountUtil.isSignedIn(mContext!!)) {
                IaLog.i(LOG_TAG,"REQUEST NEW ACCESS TOKEN :: TID - $tid")

                val packagName = mContext!!.packageName
                val appGUID = AccountUtil.clientId
                IaLog.i(LOG_TAG,"requestAccessToken packageName: $packagName, appId: $appGUID")

                // pass the current access token along when it has expired
                var expired: Bundle? = null
                // The request carries "expired_access_token" only when the cached token is expired
                // and non-empty; otherwise the extras are null.
                val instance = RunestoneSAManager.getInstance()
                if (instance != null) {
                    val token = instance.token
                    // token!! throws if the manager holds no token; the catch below turns that
                    // into a failure with no error code.
                    if (token!!.isTokenExpired && token.mSaToken.isNotEmpty()) {
                        expired = Bundle()
                        expired.putString("expired_access_token", token.mSaToken)
                    }
                }
                ret = mISAService!!.requestAccessToken(RandomIdUtil.generateID(10).hashCode(), SACallback(tid,
                    mContext!!, AuthTokenConstant.TOKEN_RESULT_CODE), appGUID, packagName,expired)
                IaLog.i(LOG_TAG,"requestAccessToken ret: $ret")
                if (!ret) {
                    postRequestFailure(tid, null)
                }
            } else {
                IaLog.e(LOG_TAG,"SAMSUNG ACCOUNT NOT SIGNED-IN :: TID - $tid")
                val bundle = Bundle()
                bundle.putBoolean(AuthTokenConstant.TOKEN_RESULT_CODE, false)
                bundle.putString(AuthTokenConstant.Key.ERROR_CODE, "NOT_SIGNIN")
                doPostTask(tid, bundle, AuthTokenConstant.TOKEN_RESULT_CODE)
            }
        } catch (e: java.lang.Exception) {
            e.printStackTrace()
            IaLog.e(LOG_TAG,"requestAccessToken failed")
            postRequestFailure(tid, null)
            return false
        }

        return ret
    }

    /**
     * Final step for service results: if an earlier auth step stored a GUID, for example "abc",
     * then the bundle gains guid "abc" before it is posted.
     */
    fun onNotified(tid:String, result:Bundle, resultCode:String) {
        if (mUserId != null && mUserId!!.isNotEmpty()) {
            result.putString(AuthTokenConstant.Key.GUID, mUserId)
        }
        doPostTask(tid, result, resultCode)
    }

    fun onAuthReceived(tid:String, result:Bundle) {
        IaLog.i(LOG_TAG, "authinfo received :: $tid")
        // On failure the bundle holds false under TOKEN_RESULT_CODE but is posted with
        // AUTH_RESULT_CODE, a key it lacks, so doPostTask reads the default false.
        val success = result.getBoolean(AuthTokenConstant.AUTH_RESULT_CODE, false)
        if (!success) {
            IaLog.e(LOG_TAG, "failed to get auth info")
            val bundle = Bundle()
            bundle.putBoolean(AuthTokenConstant.TOKEN_RESULT_CODE, false)
            bundle.putString(AuthTokenConstant.Key.ERROR_CODE, "AUTH_FAILED")
            doPostTask(tid, bundle, AuthTokenConstant.AUTH_RESULT_CODE)
            return
        }

        // This may be null if the reply has no GUID; onNotified then adds nothing.
        mUserId = result.getString(AuthTokenConstant.Key.GUID)

        val msg = result.getString(AuthTokenConstant.Key.MCC_CODE)
        if (msg != null) {
            // Writes the mcc straight to preferences, the same store that AccountUtil.setSAMcc
            // uses.
            PreferenceKeyManager.setSAMCCToPreference(mContext!!, msg)
        }
        IaLog.i(LOG_TAG,"the user id is: $mUserId, mcc is: $msg")
        // Carries the chain on to the token request; this method posts nothing itself on success.
        requestAccessToken(tid)

    }

    fun onTNCReceived(tid:String, result:Bundle) {
        IaLog.i(LOG_TAG, "tnc received :: $tid")
        // The terms data is only looked at when the service reported success under GET_TNC_STATUS.
        val tncEnabled = result.getBoolean(AuthTokenConstant.GET_TNC_STATUS, false)
        if (tncEnabled) {
            //"N" is off, "Y" is on
            val isCollectable = result.getString(AuthTokenConstant.Key.CUSTOM_SERVICE_COLLECTION)
            if (isCollectable == null) {
                IaLog.w(LOG_TAG,"collection is null")
            }

            // check TNC
            if ("Y" == isCollectable) {
                // turn on or not
                AccountUtil.setTNCStatus(mContext!!, true)
                // check saved user id
                val userId = PreferenceKeyManager.getRunestoneSAUserIdFromPreference(mContext!!)
                // With no saved user id, auth info is fetched first to get the GUID. Otherwise the
                // token is requested directly, and mUserId stays null, so onNotified adds no GUID.
                if (userId.isEmpty()) {
                    // if user id isn't in preferences, get auth
                    requestAuthInfo(tid)
                } else {
                    // otherwise get token
                    requestAccessToken(tid)
                }
                // The flow continues asynchronously, so the failure report below must be skipped.
                return
            } else if ("N" == isCollectable) {
                IaLog.e(LOG_TAG,"TNC not agreed!")
                AccountUtil.setTNCStatus(mContext!!, false)
            }
        }

        // Reached when the service reported failure or when the collection value is null or
        // anything but "Y"; for "N" the consent flag has already been set to false.
        IaLog.e(LOG_TAG,"failed to get tnc")
        val bundle = Bundle()
        bundle.putBoolean(AuthTokenConstant.TOKEN_RESULT_CODE, false)
        bundle.putString(AuthTokenConstant.Key.ERROR_CODE, "TNC_FAILED")
        doPostTask(tid, bundle, AuthTokenConstant.GET_TNC_STATUS)
        return
    }

    /**
     * Unbinds first, then notifies the listener, then finishes the job, so the next queued job
     * starts only after this result has been delivered and the connection released.
     */
    private fun doPostTask(tid:String, result:Bundle, resultCode:String) {
        val success = result.getBoolean(resultCode, false)
        IaLog.i(LOG_TAG, "RECEIVED ACCESS TOKEN :: TID - $tid")
        val taskResult = TaskResult()
        taskResult.result = result
        taskResult.isSuccess = success
        cleanUp()
        notifyAndReleaseListener(taskResult)
        // Skipped if no task manager instance exists.
        RunestoneTaskManager.instance?.finishJob()
    }



    private fun notifyAndReleaseListener(taskResult:TaskResult) {
        IaLog.i(LOG_TAG,"start to notify listener")
        mListener?.onFinished(taskResult)
        // Clearing the listener means any later callback for this flow reaches no one.
        mListener = null
        mUserId = null
        IaLog.i(LOG_TAG,"finished to notify listener")

    }

    private fun cleanUp() {
        // Unbinds only while a service interface is held; exceptions from unbindService are
        // printed and ignored.
        if (mServiceConnection != null && mISAService != null) {
            try {
                IaLog.i(LOG_TAG,"UNREGISTER CALLBACK :START")
                if (mContext != null) {
                    mContext!!.unbindService(mServiceConnection!!)
                }
                IaLog.i(LOG_TAG,"UNREGISTER CALLBACK : DONE")
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        // Both fields are cleared even when no unbind happened, so the next doTask starts fresh.
        mISAService = null
        mServiceConnection = null
    }
}

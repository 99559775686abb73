/*
 * Keeps a stored Bluetooth-connect flag and the runestone mode in line with whether any nearby
 * node offers "/c_runestone/capability" through the Wearable capability API. start() and stop()
 * flip mIsRunning through confirmRunningStatus, then add or remove one shared
 * CapabilityChangedListener. When the listener is added, the current reachable capabilities are
 * also fetched once, so a state is applied even if no change event ever comes. Both paths lead
 * into changeMode, which saves the connect flag in PreferenceKeyManager and may ask
 * RunestoneModeMonitor to switch between companion and standalone mode based on the stored mode.
 * getInstance keeps one instance per process.
 */
package com.samsung.android.watch.runestone.monitors.devicemonitor

import android.content.Context
import android.net.Uri
import com.google.android.gms.tasks.OnSuccessListener
import com.google.android.gms.wearable.CapabilityClient
import com.google.android.gms.wearable.CapabilityInfo
import com.google.android.gms.wearable.Wearable
import com.samsung.android.watch.runestone.mobileSync.RunestoneDateLayerManager
import com.samsung.android.watch.runestone.mobileSync.RunestoneModeMonitor
import com.samsung.android.watch.runestone.mobileSync.runestone_mode_e
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager

class BluetoothEventMonitor(context: Context) {
    companion object {
        @Volatile private var INSTANCE: BluetoothEventMonitor? = null
        fun getInstance(context: Context): BluetoothEventMonitor {
            // Double-checked locking on the volatile INSTANCE, so two threads racing here still
            // build only one monitor; the application context is stored so the singleton does not
            // hold a caller's short-lived context.
            return INSTANCE ?: synchronized(this) {
                INSTANCE ?: BluetoothEventMonitor(context.applicationContext).also { INSTANCE = it }
            }
        }
    }

    /**
     * start() and stop() use this through confirmRunningStatus, so calling either one twice in a
     * row does nothing the second time.
     */
    var mIsRunning =false
    val LOG_TAG: String = "RUNESTONE-BLUETOOTH-EVENT-MONITOR"
    private var mContext: Context? = context
    /**
     * One listener object is created up front so that removeListener gets the same instance
     * addListener was given.
     */
    private var mCapabilityChangedListener: CapabilityClient.OnCapabilityChangedListener = CapabilityChangedListener()

    fun start()
    {
        IaLog.d(LOG_TAG, "begin start")
        // Returns false when already running, which keeps a second start() from adding the
        // listener twice.
        if(!confirmRunningStatus(true))
        {
            IaLog.w(LOG_TAG, "already started")
            return
        }

        registerCapabilityListener()
    }

    fun stop()
    {
        IaLog.w(LOG_TAG, "begin stop")

        if(!confirmRunningStatus(false))
        {
            IaLog.w(LOG_TAG, "not started yet")
            return
        }

        unregisterCapabilityListener()
    }

    private fun registerCapabilityListener() {
        // Dereferences mContext with !!, unlike the unregister path, which checks it for null
        // first.
        val capabilityClient = Wearable.getCapabilityClient(mContext!!)
        if (capabilityClient != null) {
            // 현재 capability 상태를 확인하여 모드를 맞춘 뒤 리스너를 등록
            changeModeAfterCheckingCapability(capabilityClient)
            capabilityClient.addListener(mCapabilityChangedListener, Uri.parse("wear://"), CapabilityClient.FILTER_REACHABLE)
        }
    }

    private fun unregisterCapabilityListener() {
        val contextCurrent = mContext
        if (contextCurrent == null) {
            IaLog.w(LOG_TAG, "invalid context")
            return
        }

        try {
            val capabilityClient = Wearable.getCapabilityClient(contextCurrent)
            // Removing a listener that was never added is caught below and only logged.
            capabilityClient?.removeListener(mCapabilityChangedListener)
        } catch (e: IllegalArgumentException) {
            IaLog.w(LOG_TAG, "Receiver is not registered.")
        }
    }

    /**
     * Only a success listener is attached, so a failed query leaves the stored flag and mode
     * unchanged until a change event arrives.
     */
    private fun changeModeAfterCheckingCapability(capabilityClient: CapabilityClient) {
        // we need to retrieve current capability
        capabilityClient.getAllCapabilities(CapabilityClient.FILTER_REACHABLE)
            .addOnSuccessListener(object : OnSuccessListener<Map<String, CapabilityInfo>> {
                override fun onSuccess(capabilityInfoMap: Map<String, CapabilityInfo>) {
                    // map에 있는 정보를 이용하여 현재 상황의 capability를 얻어 오게 됨
                    // receive related mode changing
                    IaLog.d(LOG_TAG, "capabilityInfoMap = $capabilityInfoMap")

                    // A missing key yields null, which isNearbyConnected treats as disconnected,
                    // so the watch goes to the standalone path.
                    changeMode(capabilityInfoMap["/c_runestone/capability"])
                }
            })
    }

    private fun changeMode(capabilityInfo: CapabilityInfo?)
    {
        var isNearbyConnected = isNearbyConnected(capabilityInfo)

        if(isNearbyConnected)
        {
            IaLog.d(LOG_TAG, "receive nearby connect msg")
            PreferenceKeyManager.setRunestoneBtConnectStatus(mContext!!, true)

            checkChangeToCompanionMode(mContext!!.applicationContext)

            // The safe call skips the buffer sync when the data layer manager has not been
            // created.
            RunestoneDateLayerManager.instance?.syncDataLayerBufferData(mContext!!)
        }
        else
        {
            IaLog.w(LOG_TAG, "receive nearby disconnect msg")
            PreferenceKeyManager.setRunestoneBtConnectStatus(mContext!!, false)

            changeToStandAloneMode(mContext!!.applicationContext)
        }
    }

    /**
     * Stops at the first nearby node; a null info or an empty node set gives false, e.g. nodes
     * [far, nearby] → true, [far] → false.
     */
    private fun isNearbyConnected(capabilityInfo: CapabilityInfo?): Boolean {
        var isNearbyConnect = false
        if (capabilityInfo != null) {
            for (node in capabilityInfo.nodes) {
                if (node.isNearby) {
                    isNearbyConnect = true
                    break
                }
            }
        }
        return isNearbyConnect
    }

    private fun changeToStandAloneMode(context: Context)
    {
        // Only a stored COMPANION_MODE triggers a switch; any other stored mode is left as is.
        val preModeInt = PreferenceKeyManager.getRunestoneModeFromPreference(context)
        val preMode: runestone_mode_e = runestone_mode_e.fromIntToEnum(preModeInt)
        if (preMode == runestone_mode_e.COMPANION_MODE)
        {
            IaLog.d(LOG_TAG, "need switch to standalone mode")
            // need mode change
            RunestoneModeMonitor.notifyModeChange(context, runestone_mode_e.STANDALONE_MODE)
        }
        else
        {
            IaLog.w(LOG_TAG, "need do nothing current mode = " + preMode.name)
        }
    }

    private fun checkChangeToCompanionMode(context: Context)
    {
        val isPhoneAppRunning: Boolean = PreferenceKeyManager.getRunestoneIsMobileRunningFromPreference(context)
        val preModeInt = PreferenceKeyManager.getRunestoneModeFromPreference(context)
        val preMode: runestone_mode_e = runestone_mode_e.fromIntToEnum(preModeInt)

        // Both must hold: STANDALONE with the phone app not running stays standalone, and
        // COMPANION stays unchanged either way.
        if ((preMode == runestone_mode_e.STANDALONE_MODE) && isPhoneAppRunning)
        {
            IaLog.w(LOG_TAG, "need switch to companion mode")

            // need mode change
            RunestoneModeMonitor.notifyModeChange(context, runestone_mode_e.COMPANION_MODE)
        }
        else
        {
            IaLog.w(LOG_TAG, "need do nothing current mode = " + preMode.name + "  mobile status = " + isPhoneAppRunning)
        }
    }

    /**
     * An inner class, so the callback can reach LOG_TAG and changeMode of the owning monitor.
     */
    private inner class CapabilityChangedListener : CapabilityClient.OnCapabilityChangedListener {
        override fun onCapabilityChanged(capabilityInfo: CapabilityInfo) {
            IaLog.d(LOG_TAG, "onCapabilityChanged : $capabilityInfo")
            // capabilityInfo 값은 capability에 연결된 디바이스를 알려 줍니다.
            // fun isNearbyConnected(capabilityInfo: CapabilityInfo?): Boolean 참조

            // receive related mode changing
            if (capabilityInfo.name != "/c_runestone/capability") return
            // Events for other capability names returned above, so only this capability's node set
            // can change the mode here.
            changeMode(capabilityInfo)
        }
    }

    /**
     * Returns true only when the requested state differs from mIsRunning, and stores it in that
     * case; e.g. false→true returns true, and a second true returns false.
     */
    fun confirmRunningStatus(runningStatus: Boolean): Boolean
    {
        var isChanged = false

        if (mIsRunning == runningStatus)
        {
            isChanged = false
        }
        else
        {
            isChanged = true

            mIsRunning = runningStatus
        }

        return isChanged
    }

}

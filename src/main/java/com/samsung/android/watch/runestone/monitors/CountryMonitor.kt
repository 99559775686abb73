/*
 * Tracks which country the device is in relative to the user's home-place countries, and keeps a
 * history of it in CountryInfoMonitorDataBase. start sets up three triggers that each call
 * analyzeCountry: telephony service-state changes outside airplane mode, Wi-Fi connections during
 * airplane mode, and the country-mapping-changed analysis event. The airplane-mode receiver swaps
 * the first two as the mode changes. Each analysis is posted to the handler, where it reads and
 * writes the shared mLastCountryInfo and mCountryCheckType. init loads the newest stored row, so
 * calling it before start lets the one-hour throttle and the change detection see the stored
 * history.
 */
package com.samsung.android.watch.runestone.monitors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.net.NetworkInfo
import android.net.wifi.WifiManager
import android.os.Handler
import android.provider.Settings
import android.telephony.PhoneStateListener
import android.telephony.ServiceState
import android.telephony.TelephonyManager

import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.AnalysisEventTrigger
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzer
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.dataModel.CountryInfo
import com.samsung.android.watch.runestone.dataModel.CountryType
import com.samsung.android.watch.runestone.dataModel.PlaceCountryMappingInfo
import com.samsung.android.watch.runestone.databaseManager.analytics.PlaceCountryDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CountryInfoMonitorDataBase
import com.samsung.android.watch.runestone.utils.CountryUtils
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.SensitiveInfoType

import java.util.Locale
import java.util.concurrent.TimeUnit

/**
 * Runs as a monitoring-type ContextAnalyzer whose analyze method is empty: all work comes from the
 * receivers and the listener registered in start, and it runs on the handler passed in.
 */
class CountryMonitor(context: Context, handler: Handler) : ContextAnalyzer() {
    val LOG_TAG = "RUNESTONE-COUNTRY-MONITOR"

    private val mContext: Context
    private val mMainHandler: Handler
    private var mTelephonyManager: TelephonyManager? = null
    /**
     * getCurrentCountry sets this to "MOBILE" or "LOC" depending on which source answered, or back
     * to "N/A" when neither did. The value is copied into the CountryInfo and reset to "N/A" after
     * every save.
     */
    private var mCountryCheckType =
        COUNTRY_CHECK_TYPE_DEFAULT // Where to look up country info (LOC: Location / MOBILE: Mobile network)

    private var mPhoneStateListener: PhoneStateListener? = null
    /**
     * Picks the country source in getCurrentCountry (location only, when true) and which of the
     * Wi-Fi or telephony triggers is registered.
     */
    private var mIsAirPlaneMode = false
    /**
     * The record last stored or updated; used for the one-hour throttle and to choose between
     * inserting a row and updating one.
     */
    private var mLastCountryInfo: CountryInfo? = null

    /**
     * The "state" extra of ACTION_AIRPLANE_MODE_CHANGED is the new mode. Entering airplane mode
     * stops service-state callbacks and listens for Wi-Fi instead; leaving it reverses this, so
     * only one of the two triggers is active at a time.
     */
    private val mAirPlaneModeReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            IaLog.d(
                LOG_TAG,
                "[CountryMonitor::mAirPlaneModeReceiver]onReceive : " + intent!!.action
            )
            mIsAirPlaneMode = intent.extras!!.getBoolean("state")
            if (mIsAirPlaneMode) {
                IaLog.w(LOG_TAG, "in air plane mode, register wifi state change event")

                // stop listening to service state changes
                mTelephonyManager?.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE)
                // register
                registerWifiStateReceiver()
            } else {
                IaLog.w(LOG_TAG, "not in air plane mode, register telephony manager event")

                // listen to service state changes
                mTelephonyManager?.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE)
                // unregister
                unRegisterWifiStateReceiver()
            }
        }
    }

    /**
     * Registered only while in airplane mode. Only a connected network state starts an analysis,
     * and that analysis is subject to the one-hour throttle.
     */
    private val mWifiStateReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            IaLog.d(LOG_TAG, "[CountryMonitor::mWifiStateReceiver] onReceive : " + intent!!.action)
            
            val mNetworkInfo = intent.getParcelableExtra<NetworkInfo>(WifiManager.EXTRA_NETWORK_INFO)
            IaLog.d(LOG_TAG, mNetworkInfo.toString())
            if (mNetworkInfo!!.isConnected) {
                IaLog.d(LOG_TAG, "WI-FI Connected.. check current Country")
                analyzeCountry(true)
            }
        }
    }

    /**
     * Runs analysis with the time check off, so a changed place-to-country mapping is applied at
     * once even within an hour of the last check.
     */
    private val mAnalysisFinishReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            IaLog.d(
                LOG_TAG, "[CountryMonitor::mAnalysisFinishReceiver] Action=" + intent!!.action
                        + ", categories=" + intent.categories.toString()
            )

            // do country analysis
            CountryMonitor@ analyzeCountry(false)
        }
    }

    init {
        mContext = context
        mMainHandler = handler
    }

    /**
     * Limit 1 reads only the newest stored record; an empty table leaves mLastCountryInfo null, so
     * the next analysis always inserts.
     */
    override fun init() {
        val lastCountryInfoList: ArrayList<CountryInfo> = ArrayList()
        CountryInfoMonitorDataBase.getInstance(mContext).readLastCountryInfo(lastCountryInfoList, 1)
        if (lastCountryInfoList.isNotEmpty()) {
            mLastCountryInfo = lastCountryInfoList[0]
        } else {
            mLastCountryInfo = null
        }
    }

    override fun analyze() {}

    override fun start() {
        IaLog.d(LOG_TAG, "[CountryMonitor] begin start")

        // When confirmRunningStatus(true) reports false, start returns before registering
        // anything, so receivers are not registered twice.
        if (!this.confirmRunningStatus(true)) {
            IaLog.w(LOG_TAG, "[CountryMonitor] already started")
            return
        }

        // check sensitive info status
        val useful =
            PreferenceKeyManager.getSensitiveInfoStatusFromPreference(mContext, SensitiveInfoType.LC)
        // Without the LC sensitive-info status, nothing is registered and no country is ever
        // analyzed.
        if (!useful) {
            return
        }

        val tm = mContext.getSystemService(Context.TELEPHONY_SERVICE)
        // The as? cast leaves mTelephonyManager null if the service is not a TelephonyManager;
        // later uses go through ?. and getIsoCountryFromNetwork then returns null.
        mTelephonyManager = tm as? TelephonyManager

        // to get country info of service state changed
        mPhoneStateListener = object : PhoneStateListener() {
            override fun onServiceStateChanged(serviceState: ServiceState) {
                super.onServiceStateChanged(serviceState)
                IaLog.d(LOG_TAG, " onServiceStateChanged " + serviceState)
                // A powered-off radio gives no country, so only the other service states trigger
                // an analysis, which is throttled.
                if (serviceState.state != ServiceState.STATE_POWER_OFF) {
                    // check current country
                    CountryMonitor@ analyzeCountry(true)
                }
            }
        }

        // delete old country info
        deleteOldCountryInfo()

        // register AirPlaneModeReceiver
        registerAirPlaneModeReceiver()

        // check status and register appropriate receiver
        mIsAirPlaneMode = isAirplaneModeOn(mContext)
        // The current mode picks the first trigger; from then on mAirPlaneModeReceiver keeps it in
        // step with mode changes.
        if (mIsAirPlaneMode) {
            registerWifiStateReceiver()
        } else {
            mTelephonyManager?.listen(mPhoneStateListener, PhoneStateListener.LISTEN_SERVICE_STATE)
        }

        // register Analysis Finished Receiver
        registerAnalysisFinishReceiver()
    }

    override fun stop() {
        IaLog.d(LOG_TAG, "[CountryMonitor] begin stop")

        if (!confirmRunningStatus(false)) {
            IaLog.w(LOG_TAG, "[CountryMonitor] not started yet")
            return
        }

        // unregister
        unRegisterAirPlaneModeReceiver()
        // Only one of the Wi-Fi receiver and the telephony listener is active at a time, so this
        // may hit an unregistered receiver; the IllegalArgumentException is caught and logged.
        unRegisterWifiStateReceiver()
        unRegisterAnalysisFinishReceiver()
        mTelephonyManager?.listen(mPhoneStateListener, PhoneStateListener.LISTEN_NONE)
        // After stop, getIsoCountryFromNetwork returns null until start runs again.
        mTelephonyManager = null
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_MONITORING
    }

    // Required to check home country while monitoring
    private fun analyzeCountry(analysisTimeCheck: Boolean) {
        // The Handler runs posted tasks one after another, so analyses from different triggers
        // never overlap in their use of mLastCountryInfo and mCountryCheckType.
        mMainHandler.post {
            IaLog.d(LOG_TAG, "Start Country Analysis")

            // if called country analysis recently, return
            if (analysisTimeCheck && mLastCountryInfo != null && System.currentTimeMillis() - mLastCountryInfo!!.time < MIN_ANALYZE_TIME_GAP) {
                IaLog.d(LOG_TAG, "Already completed analysis... return")
                return@post
            }

            // get current country info
            val currentCountryCode = getCurrentCountry()

            // A null or empty code stores nothing and leaves mLastCountryInfo as it was.
            if (currentCountryCode != null && currentCountryCode.isNotEmpty()) {
                // generate home country info
                val placeCountryMappingInfoList: ArrayList<PlaceCountryMappingInfo> = ArrayList()
                PlaceCountryDataBase.getInstance(mContext).readPlaceCountryMappingByPlaceCategory(
                    placeCountryMappingInfoList,
                    "HOME"
                )
                IaLog.w(
                    LOG_TAG,
                    "home place info in country mapping code is = " + placeCountryMappingInfoList.toString()
                )
                // If there are no home mappings, the type is UNKNOWN and the home code is "N/A".
                // If the current code matches any mapped home code, the type is HOME; otherwise it
                // is FOREIGN.
                var countryType = CountryType.UNKNOWN
                var homeCountryCode = COUNTRY_CODE_DEFAULT
                if (placeCountryMappingInfoList.isEmpty()) {
                    // no home place info: country type stays unknown
                } else {
                    // check current country is home place country
                    var isHomePlace = false
                    for (placeCountryMappingInfo in placeCountryMappingInfoList) {
                        // A mapping whose country code is null is skipped entirely: it neither
                        // matches nor joins homeCountryCode.
                        val countryCodeTemp = placeCountryMappingInfo.countryCode ?: continue
                        if (countryCodeTemp == currentCountryCode) {
                            countryType = CountryType.HOME
                            isHomePlace = true
                        }

                        // collect all distinct home countries, separated by "|"
                        if (COUNTRY_CODE_DEFAULT == homeCountryCode) {
                            homeCountryCode = countryCodeTemp
                        } else if (!homeCountryCode.contains(countryCodeTemp)) {
                            homeCountryCode = homeCountryCode + "|" + countryCodeTemp
                        }
                    }
                    // FOREIGN needs at least one non-null home code. If every mapping had a null
                    // code, homeCountryCode stays "N/A" and the type stays UNKNOWN.
                    if (!isHomePlace && COUNTRY_CODE_DEFAULT != homeCountryCode) {
                        IaLog.w(LOG_TAG, "check current in foreign country")
                        countryType = CountryType.FOREIGN
                    }
                }

                // create current country info
                val countryInfo = CountryInfo(
                    countryType,
                    currentCountryCode,
                    homeCountryCode,
                    mCountryCheckType,
                    System.currentTimeMillis()
                )
                IaLog.d(LOG_TAG, countryInfo.toString())

                // store current country info
                val newCountryInfoList: ArrayList<CountryInfo> = ArrayList()
                // The time is ignored here. A record that differs from the last one in type,
                // current country or home country is inserted, and only this branch sends a
                // content-changed event.
                if (mLastCountryInfo == null || countryInfo.countryType != mLastCountryInfo!!.countryType
                    || countryInfo.currentCountry != mLastCountryInfo!!.currentCountry
                    || countryInfo.homeCountry != mLastCountryInfo!!.homeCountry
                ) {
                    // add to list
                    IaLog.w(LOG_TAG, "add new country info = " + countryInfo.toString())
                    newCountryInfoList.add(countryInfo)
                    // save to DB
                    CountryInfoMonitorDataBase.getInstance(mContext)
                        .insertCountryInfoList(newCountryInfoList)

                    // send event
                    IaLog.w(LOG_TAG, "notify country change event")
                    AnalysisEventHelper.notifyContentChanged(mContext, CountryMonitor::class.java)

                    // update last country info
                    mLastCountryInfo = countryInfo
                    mCountryCheckType = COUNTRY_CHECK_TYPE_DEFAULT
                } else {
                    // same as last country info
                    val lastCountryInfoList: ArrayList<CountryInfo> = ArrayList()
                    CountryInfoMonitorDataBase.getInstance(mContext)
                        .readLastCountryInfo(lastCountryInfoList, 2)
                    // For an unchanged state, the two newest rows are read. If fewer than two
                    // exist or they differ, the record is inserted. Otherwise updateCountryInfo
                    // gets the last and the new record instead of a third matching row being
                    // added. Example: staying in KR at home inserts row A on the change, inserts
                    // row B on the next check, then later checks only update.
                    if (lastCountryInfoList.size < 2 || lastCountryInfoList[0].countryType != lastCountryInfoList[1].countryType || lastCountryInfoList[0].currentCountry != lastCountryInfoList[1].currentCountry || lastCountryInfoList[0].homeCountry != lastCountryInfoList[1].homeCountry) {
                        newCountryInfoList.add(countryInfo)
                        // save to DB
                        CountryInfoMonitorDataBase.getInstance(mContext)
                            .insertCountryInfoList(newCountryInfoList)

                        // update last country info
                        mLastCountryInfo = countryInfo
                        mCountryCheckType = COUNTRY_CHECK_TYPE_DEFAULT
                    } else {
                        // update country log
                        // update lastCountry time
                        CountryInfoMonitorDataBase.getInstance(mContext)
                            .updateCountryInfo(mLastCountryInfo!!, countryInfo)

                        // update last country info
                        mLastCountryInfo = countryInfo
                        mCountryCheckType = COUNTRY_CHECK_TYPE_DEFAULT
                    }
                }
                IaLog.d(LOG_TAG, "End Country Analysis")
            } else {
                IaLog.w(LOG_TAG, "No Current country information...")
            }
        }
    }

    /**
     * A missing AIRPLANE_MODE_ON setting defaults to 0 and is read as false.
     */
    private fun isAirplaneModeOn(context: Context): Boolean {
        // check airplane mode
        val result = Settings.System.getInt(
            context.contentResolver,
            Settings.System.AIRPLANE_MODE_ON, 0
        ) != 0

        IaLog.d(LOG_TAG, "isAirplaneModeOn : $result")
        return result
    }

    /**
     * @brief get country Iso code base on network info
     *
     * @return the country Iso code (if can't get network info return null)
     */
    private fun getIsoCountryFromNetwork(): String? {
        val analysisStartTimeMillis = System.currentTimeMillis()
        var isoCountry: String? = null
        // mTelephonyManager is null before start, after stop, or when the service lookup failed.
        if (mTelephonyManager == null) {
            return null
        }
        // MOBILE is recorded only when the network returns a code. An unknown one ("") gives null,
        // which lets getCurrentCountry fall back to location.
        if (!mTelephonyManager!!.networkCountryIso.also {
                isoCountry = it?.ifEmpty { null }
            }.isNullOrEmpty()) {
            IaLog.d(LOG_TAG, "networkCountryIso : $isoCountry")
            mCountryCheckType = COUNTRY_CHECK_TYPE_REG_NETWORK
        }

        IaLog.d(
            LOG_TAG,
            "getIsoCountryFromNetwork X " + (System.currentTimeMillis() - analysisStartTimeMillis)
        )

        return isoCountry
    }


    /**
     * Outside airplane mode, the network is asked first and location only when it gives null; in
     * airplane mode, only location is used.
     */
    private fun getCurrentCountry(): String? {
        var currentCountryCode: String? = null
        if (mIsAirPlaneMode) {
            currentCountryCode = getIsoCountryFromLocation()
        } else {
            currentCountryCode = getIsoCountryFromNetwork()
            if (currentCountryCode == null) {
                currentCountryCode = getIsoCountryFromLocation()
            }
        }
        if (currentCountryCode != null) {
            IaLog.d(LOG_TAG, "Current Country $currentCountryCode")
            // Upper-casing with Locale.ROOT gives mapping comparisons and stored rows one case,
            // e.g. "kr" becomes "KR".
            currentCountryCode = currentCountryCode.uppercase(Locale.ROOT)
        } else {
            mCountryCheckType = COUNTRY_CHECK_TYPE_DEFAULT
        }
        return currentCountryCode
    }

    private fun getIsoCountryFromLocation(): String? {
        // Set before the lookup; if the lookup returns null, getCurrentCountry resets it to "N/A".
        mCountryCheckType = COUNTRY_CHECK_TYPE_LOCATION
        return CountryUtils.getIsoCountryFromLocation(mContext)
    }

    private fun deleteOldCountryInfo() {
        // Posted so deletion is queued on the same handler as analyses. The cutoff is computed
        // when the task runs: rows older than 30 days before that moment are deleted.
        mMainHandler.post {
            CountryInfoMonitorDataBase.getInstance(
                mContext
            ).deleteCountryInfo(System.currentTimeMillis() - MAX_LOG_KEEP_TIME)
        }
    }

    private fun registerAirPlaneModeReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_AIRPLANE_MODE_CHANGED)
        mContext.registerReceiver(mAirPlaneModeReceiver, intentFilter)
    }

    private fun unRegisterAirPlaneModeReceiver() {
        try {
            mContext.unregisterReceiver(mAirPlaneModeReceiver)
        } catch (e: IllegalArgumentException) {
            IaLog.w(LOG_TAG, "Receiver is not registered.")
        }
    }

    private fun registerWifiStateReceiver() {
        val intentFilter = IntentFilter()
        intentFilter.addAction(WifiManager.NETWORK_STATE_CHANGED_ACTION)
        mContext.registerReceiver(mWifiStateReceiver, intentFilter)
    }

    private fun unRegisterWifiStateReceiver() {
        try {
            mContext.unregisterReceiver(mWifiStateReceiver)
        } catch (e: IllegalArgumentException) {
            IaLog.w(LOG_TAG, "Receiver is not registered.")
        }
    }

    private fun registerAnalysisFinishReceiver() {
        // Listens for ACTION_COUNTRY_MAPPING_CHANGED through AnalysisEventHelper; stop removes it
        // through the matching unregisterReceiver.
        AnalysisEventHelper.registerReceiver(mContext, AnalysisEventHelper.ACTION_COUNTRY_MAPPING_CHANGED,
            AnalysisEventTrigger::class.java, mAnalysisFinishReceiver)
    }

    private fun unRegisterAnalysisFinishReceiver() {
        AnalysisEventHelper.unregisterReceiver(mContext, mAnalysisFinishReceiver)
    }

    companion object {
        // Country code identifying info
        private const val COUNTRY_CHECK_TYPE_DEFAULT = "N/A"
        private const val COUNTRY_CHECK_TYPE_REG_NETWORK = "MOBILE"
        private const val COUNTRY_CHECK_TYPE_LOCATION = "LOC"

        // Country default info
        private const val COUNTRY_CODE_DEFAULT = "N/A"

        /**
         * One hour, 3,600,000 ms, between throttled analyses, measured from the time of
         * mLastCountryInfo.
         */
        private val MIN_ANALYZE_TIME_GAP =
            TimeUnit.HOURS.toMillis(1) // Interval to check staying country state
        /**
         * Thirty days, 2,592,000,000 ms; rows older than this are deleted each time start runs.
         */
        private val MAX_LOG_KEEP_TIME =
            TimeUnit.DAYS.toMillis(30) // Maximum period to keep saved country info

        private const val PHONE_STATE_LISTEN = 1
    }
}

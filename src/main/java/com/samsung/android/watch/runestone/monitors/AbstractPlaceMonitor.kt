/*
 * Keeps a store of place geofences in step with a geofence manager for one monitor category, and
 * turns fence-detected broadcasts into state changes. Subclasses own the storage and compute which
 * places were added, updated or deleted; the base class registers, restarts and removes the
 * matching fences and writes the resulting IDs and times back through the subclass. init() posts a
 * sync of the stored IDs. start() runs only when the location flag is on: it registers both
 * receivers, starts the manager and posts a full setup, and stop() undoes these steps. All storage
 * reads and writes run as posts on the main handler, so they happen in post order on that
 * handler's thread.
 */
package com.samsung.android.watch.runestone.monitors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzer
import com.samsung.android.watch.runestone.dataModel.GeofenceType
import com.samsung.android.watch.runestone.dataModel.PlaceGeofenceInfo
import com.samsung.android.watch.runestone.sensor.GeofenceManager
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.SensitiveInfoType
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.stream.Collectors

/**
 * mGeofenceMonitorCategory is passed with every add, restart and remove call and is compared with
 * the category extra of each detection broadcast, so monitors with different categories ignore
 * each other's fences.
 */
abstract class AbstractPlaceMonitor protected constructor(
    context: Context,
    mainHandler: Handler,
    private val mGeofenceMonitorCategory: String
) : ContextAnalyzer() {

    /**
     * Each receiver object is created once per instance, and that same object is passed to both
     * register and unregister, which is what lets unregistration find it.
     */
    private val mGeofenceReceiver = GeofenceReceiver()
    private val mProviderChangedReceiver = ProviderChangedReceiver()

    protected val mContext: Context
    protected val mMainHandler: Handler
    internal val mGeofenceManager: GeofenceManager

    init {
        mContext = context
        mMainHandler = mainHandler
        // The result is forced non-null, so a null from getInstance throws at construction time.
        mGeofenceManager = GeofenceManager.getInstance(mContext, mMainHandler)!!
    }

    protected abstract fun getAllPlaceGeofenceInfo(): ArrayList<PlaceGeofenceInfo>

    protected abstract fun insertPlaceGeofenceInfo(geofenceInfoList: ArrayList<PlaceGeofenceInfo>)

    protected abstract fun updatePlaceGeofenceInfo(geofenceInfoList: ArrayList<PlaceGeofenceInfo>)

    /**
     * Called with the ID carried by a detection broadcast; returning null makes the receiver
     * remove that fence from the manager.
     */
    protected abstract fun getPlaceGeofenceInfo(geofenceId: Int): PlaceGeofenceInfo?

    protected abstract fun deletePlaceGeofenceInfo(geofenceInfoList: ArrayList<PlaceGeofenceInfo>)

    /**
     * The three lists are walked by setupAllGeofences, which writes geofenceId and
     * geofenceRegisteredTime onto these same objects before passing the lists to delete, insert
     * and update.
     */
    protected abstract fun getMatchedGeofenceInfo(): PlaceGeofenceInfo.MatchedGeofenceInfo

    /**
     * Called only from the detection path, on the main handler, after geofenceState on the passed
     * object has already been set to the new transition.
     */
    protected abstract fun onPlaceGeofenceInfoChanged(changedGeofenceInfo: PlaceGeofenceInfo?)

    protected abstract fun onProviderContentChanged()

    protected abstract fun notifyGeofenceChanged()

    /**
     * The subclass decides which broadcasts reach ProviderChangedReceiver, because that receiver
     * does not filter by action.
     */
    protected abstract fun registerProviderChangedReceiver(providerChangedReceiver: BroadcastReceiver)

    protected abstract fun unregisterProviderChangedReceiver(providerChangedReceiver: BroadcastReceiver)


    /**
     * The sync is posted so it reads storage on the handler thread; stored IDs can be negative,
     * since failed adds are stored with their error code.
     */
    override fun init() {
        IaLog.i(LOG_TAG, "init : $mGeofenceMonitorCategory")
        mMainHandler.post {
            initGeofences()
        }
    }

    /**
     * When the location flag is off, nothing is registered. stop() may still run afterwards, which
     * is why unregisterGeofenceReceiver tolerates an unregistered receiver.
     */
    override fun start() {
        if (!PreferenceKeyManager.getSensitiveInfoStatusFromPreference(
                mContext,
                SensitiveInfoType.LC
            )
        ) {
            IaLog.e(LOG_TAG, "the location not be turned on in setting")
            return
        }
        IaLog.i(LOG_TAG, "start : $mGeofenceMonitorCategory")
        // The receivers are registered before the setup is posted, so a ready or detection
        // broadcast sent once start() has run is not missed.
        registerGeofenceReceiver()
        registerProviderChangedReceiver(mProviderChangedReceiver)
        mGeofenceManager.Start(mContext)
        mMainHandler.post {
            setupAllGeofences(true)
        }
    }

    override fun stop() {
        IaLog.i(LOG_TAG, "stop : $mGeofenceMonitorCategory")
        unregisterGeofenceReceiver()
        unregisterProviderChangedReceiver(mProviderChangedReceiver)
        mGeofenceManager.Stop(mContext)
        // The receivers and the manager are stopped at once, but fence removal is posted, so it
        // reads the stored list later on the handler thread.
        mMainHandler.post {
            removeGeofences()
        }
    }

    override fun analyze() {
        IaLog.d(LOG_TAG, "analyze - start")
    }

    private fun initGeofences() {
        val geofenceInfoList = getAllPlaceGeofenceInfo()
        val geofenceIdList: MutableList<Int> =
            geofenceInfoList.stream().map { obj -> obj.geofenceId }.collect(Collectors.toList())

        IaLog.d(LOG_TAG, "geofenceIdList size: " +geofenceIdList.size)
        mGeofenceManager.syncGeofence(
            geofenceIdList,
            mGeofenceMonitorCategory
        )
    }

    /**
     * needRestartGeofence is true from start() and false from the service-ready broadcast. For
     * example, an updated entry with ID 7 is restarted only when the flag is true, while an entry
     * with ID -1 is added again in both cases. One timestamp is shared by the whole pass.
     */
    protected fun setupAllGeofences(needRestartGeofence: Boolean) {
        val geofenceList = getMatchedGeofenceInfo()
        IaLog.d(LOG_TAG, "matchedGeofenceInfo : $geofenceList")
        val registeredTime = System.currentTimeMillis()

        // If it returns 0 or positive value, it is the ID of registered geofence.
        // It it returns negative value, it is the error code.
        for (geofenceInfo in geofenceList.mAddedGeofenceInfoList) {
            val resultCode =
                addGeofence(
                    geofenceInfo,
                    registeredTime
                )
            // A negative error code is stored as the ID. A later pass that lists the entry as
            // updated then retries the add because of the negative-ID check.
            geofenceInfo.geofenceId = resultCode
            geofenceInfo.geofenceRegisteredTime = registeredTime
        }
        for (geofenceInfo in geofenceList.mUpdatedGeofenceInfoList) {
            if (geofenceInfo.geofenceId < 0) {
                val resultCode =
                    addGeofence(
                        geofenceInfo,
                        registeredTime
                    )
               geofenceInfo.geofenceId =resultCode
                geofenceInfo.geofenceRegisteredTime = registeredTime
            } else if (needRestartGeofence) {
                restartGeofence(
                    geofenceInfo,
                    registeredTime
                )
                // The restart result is not assigned, so the entry keeps its old ID and only its
                // registered time moves forward.
                geofenceInfo.geofenceRegisteredTime = registeredTime
            }
        }
        for (geofenceInfo in geofenceList.mDeletedGeofenceInfoList) {
            // A negative ID was never registered, so the manager is skipped, but the entry is
            // still deleted from storage below.
            if (geofenceInfo.geofenceId < 0) {
                continue
            }
            removeGeofence(geofenceInfo.geofenceId)
        }

        // Storage is written only after every manager call, so inserted and updated rows carry
        // this pass's IDs and times. notifyGeofenceChanged runs last.
        deletePlaceGeofenceInfo(geofenceList.mDeletedGeofenceInfoList)
        insertPlaceGeofenceInfo(geofenceList.mAddedGeofenceInfoList)
        updatePlaceGeofenceInfo(geofenceList.mUpdatedGeofenceInfoList)
        notifyGeofenceChanged()
    }

    /**
     * Only GEO_POINT entries reach the manager. Other types get -1 without any call, and that
     * value then becomes their stored ID. Both branches return the manager's code and differ only
     * in the log line.
     */
    private fun addGeofence(geofenceInfo: PlaceGeofenceInfo, registeredTime: Long): Int {
        if (geofenceInfo.geofenceType == GeofenceType.GEO_POINT) {
            val resultCode =
                mGeofenceManager.addGeofence(
                    mContext,
                    geofenceInfo.latitude,
                    geofenceInfo.longitude,
                    geofenceInfo.radius,
                    geofenceInfo.bssids,
                    mGeofenceMonitorCategory,
                    registeredTime
                )
            if (resultCode < 0) {
                IaLog.e(LOG_TAG, "Failed to register a fence - code($resultCode)")
                return resultCode
            }
            IaLog.d(LOG_TAG, "addGeofence, geofenceId=" + resultCode + ", " + geofenceInfo)
            return resultCode
        }
        return -1
    }

    /**
     * Same rules as addGeofence, except the existing geofenceId is passed so the manager can
     * re-register that fence.
     */
    private fun restartGeofence(geofenceInfo: PlaceGeofenceInfo, registeredTime: Long): Int {
        if (geofenceInfo.geofenceType == GeofenceType.GEO_POINT) {
            val resultCode =
                mGeofenceManager.restartGeofence(
                    mContext,
                    geofenceInfo.latitude,
                    geofenceInfo.longitude,
                    geofenceInfo.radius,
                    geofenceInfo.bssids,
                    geofenceInfo.geofenceId,
                    mGeofenceMonitorCategory,
                    registeredTime
                )
            if (resultCode < 0) {
                IaLog.e(LOG_TAG, "Failed to register a fence - code($resultCode)")
                return resultCode
            }
            IaLog.d(LOG_TAG, "restartGeofence, geofenceId=" + resultCode + ", " + geofenceInfo)
            return resultCode
        }
        return -1
    }


    protected fun removeGeofence(geofenceId: Int) {
        mGeofenceManager.removeGeofence(mContext, geofenceId, mGeofenceMonitorCategory)
        IaLog.d(LOG_TAG, "removeGeofence, geofenceId = $geofenceId")
    }

    /**
     * Only non-negative IDs are removed from the manager. Storage is not touched, so the entries
     * keep their IDs, and the next start() restarts them as updated entries.
     */
    private fun removeGeofences() {
        val geofenceInfoList = getAllPlaceGeofenceInfo()
        for (geofenceInfo in geofenceInfoList) {
            val geofenceId = geofenceInfo.geofenceId
            if (geofenceId >= 0) {
                removeGeofence(geofenceId)
            }
        }
    }

    protected fun getRadiusByCountry(defaultRadius: Int): Int {
        return defaultRadius
    }

    private inner class GeofenceReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            if (action != null) {
                when (action) {
                    "com.samsung.android.watch.runestone.sensor.LOCATION_SERVICE_READY" -> {
                        IaLog.d(LOG_TAG, action)
                        // Passing false adds fences that are missing or failed without restarting
                        // the ones that are already registered.
                        mMainHandler.post { setupAllGeofences(false) }
                    }
                    "com.samsung.android.watch.runestone.sensor.LOCATION_FENCE_DETECTED" -> {
                        IaLog.d(LOG_TAG,"geofence detected")
                        val category = intent.getStringExtra("monitor_category")
                        IaLog.d(LOG_TAG,"category: " + category)
                        // A broadcast for another category returns before anything is posted.
                        if (category == null || category != mGeofenceMonitorCategory) {
                            IaLog.d(
                                LOG_TAG,"get category is:" + category + ",  local category is: " + mGeofenceMonitorCategory
                            )
                            return
                        }
                        // -1 is the default for a missing extra. A missing registered_time also
                        // ends up rejected by the later timestamp test, because -1 is below any
                        // non-negative stored time.
                        val geofenceId = intent.getIntExtra("monitor_id", -1)
                        val transition = intent.getIntExtra("transition", -1)

                        val registeredTimeInBR = intent.getLongExtra("registered_time", -1)
                        if (geofenceId == -1 || transition == -1) {
                            return
                        }
                        IaLog.d(LOG_TAG,"geofenceId:  " +geofenceId)
                        mMainHandler.post {
                            val placeGeofenceInfo =
                                getPlaceGeofenceInfo(geofenceId)
                                    ?: // Geofence unknown to the stored data: just remove it.
                                    run {
                                        IaLog.w(
                                            LOG_TAG,
                                            "Unmanaged geofence($category, $geofenceId). remove it."
                                        )
                                        // The broadcast's category is used here; it always equals
                                        // mGeofenceMonitorCategory after the earlier check.
                                        mGeofenceManager.removeGeofence(
                                            mContext, geofenceId, category
                                        )
                                        return@post
                                    }

                            IaLog.d(
                                LOG_TAG,
                                "action = " + action
                                        + ", geofenceId = " + geofenceId
                                        + ", transition = " + transition
                                        + " , registeredTime = "
                                        + TimeUtils.getLocalDateTimeStr(registeredTimeInBR)
                            )

                            // This drops broadcasts from an older registration. For example, a
                            // fence re-registered at 5000 ignores a broadcast stamped 4000,
                            // because 4000 < 5000. A negative stored time means the entry has no
                            // registration time, so its broadcasts are dropped too.
                            if (registeredTimeInBR < placeGeofenceInfo.geofenceRegisteredTime
                                || placeGeofenceInfo.geofenceRegisteredTime < 0
                            ) {
                                IaLog.d(
                                    LOG_TAG,
                                    "registeredTime is old, registeredTimeInBR = "
                                            + TimeUtils.getLocalDateTimeStr(registeredTimeInBR)
                                            .toString()
                                            + ", registeredTimeInDB = "
                                            + TimeUtils.getLocalDateTimeStr(placeGeofenceInfo.geofenceRegisteredTime)
                                )
                                return@post
                            }

                            // A repeated transition returns early, so the subclass sees each state
                            // change only once. The new state is set on the fetched object, and
                            // persisting it is left to the subclass.
                            if (placeGeofenceInfo.geofenceState == transition) {
                                return@post
                            }
                            placeGeofenceInfo.geofenceState = transition
                            onPlaceGeofenceInfoChanged(placeGeofenceInfo)
                        }
                    }
                }
            }
        }
    }


    private fun registerGeofenceReceiver() {
        val filter = IntentFilter()
        filter.addAction("com.samsung.android.watch.runestone.sensor.LOCATION_SERVICE_READY")
        filter.addAction("com.samsung.android.watch.runestone.sensor.LOCATION_FENCE_DETECTED")
        // LocalBroadcastManager delivers only broadcasts sent inside this process.
        LocalBroadcastManager.getInstance(mContext)
            .registerReceiver(mGeofenceReceiver, filter)
    }

    private fun unregisterGeofenceReceiver() {
        // Unregistering a receiver that was never registered, for example after a start() that
        // returned early, throws IllegalArgumentException, which is logged and swallowed here.
        try {
            LocalBroadcastManager.getInstance(mContext).unregisterReceiver(
                mGeofenceReceiver
            )
        } catch (e: IllegalArgumentException) {
            IaLog.d(LOG_TAG,"Receiver is not registered.")
        }
    }



    private inner class ProviderChangedReceiver : BroadcastReceiver() {

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action == null) {
                return
            }

            IaLog.d(LOG_TAG,"Action = " + intent.action + ", categories = " + intent.categories)
            // Any intent with an action triggers onProviderContentChanged, posted so that it runs
            // on the main handler like the other storage work.
            mMainHandler.post {
                if (mContext == null) {
                    return@post
                }

                onProviderContentChanged()
            }
        }
    }

    companion object {
        var LOG_TAG = "RUNESTONE-ABSTRACT-PLACE-MONITOR"
            private set
        private const val CHINA_RADIUS = 400
    }
}

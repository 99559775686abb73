/*
 * Keeps circular geofences in memory and reports when a newly logged location crosses their
 * boundaries. After start registers a local receiver, each new-location broadcast with acceptable
 * accuracy is posted to the main handler, which rebuilds a Location and calls syncGeofenceStatus.
 * That method compares each fence's distance with its radius, stores the new inside or outside
 * state, and broadcasts a change intent carrying the fence's stored extras. Adding, removing and
 * syncing share one companion lock. Removals made while the syncing flag is set are only marked,
 * then purged at the end of that sync.
 */
package com.samsung.android.watch.runestone.sensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.os.Handler

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.samsung.android.watch.runestone.LogCollectorManager.LocationLogger
import com.samsung.android.watch.runestone.dataModel.LocationUtil
import com.samsung.android.watch.runestone.monitors.AbstractPlaceMonitor
import com.samsung.android.watch.runestone.utils.IaLog

import java.util.concurrent.TimeUnit

/**
 * Instances come through getInstance. The constructor only stores its arguments, and the receiver
 * is created here but not registered until start.
 */
class GeofenceDetector(context: Context, mainHandler: Handler) :
    SLocationInterface {
    private val mContext: Context
    private val mMainHandler: Handler
    /**
     * Keyed by request id. LinkedHashMap keeps insertion order, so a sync checks and notifies
     * fences in the order they were added.
     */
    private val mGeofenceMap: MutableMap<String, geofenceInfo>
    private val mLocationUpdateEventReceiver: LocationUpdateEventReceiver =
        LocationUpdateEventReceiver()


    /**
     * One circular fence: its centre, a radius compared directly with LocationUtil.getDistance,
     * and the caller's intent whose extras are copied into every change broadcast.
     */
    inner class geofenceInfo(
        val mLatitude: Double,
        val mLongitude: Double,
        val mRadius: Int,
        val mIntent: Intent
    ) {
        // Starts at -1, so the first sync always differs from it and notifies, whether the
        // location is inside (1) or outside (0).
        var mTransition: Int

        // Set by removeGeofence when the syncing flag is on. A marked fence is skipped during
        // evaluation and deleted by the cleanup pass at the end of syncGeofenceStatus.
        var mIsBeRemoved: Boolean = false

        init {
            mTransition = -1
        }
    }

    init {
        mGeofenceMap = LinkedHashMap()
        mContext = context
        mMainHandler = mainHandler
    }

    fun registerLocationUpdateEventReceiver(context: Context) {
        val filter = IntentFilter()
        filter.addAction(LocationLogger.ACTION_NEW_LOCATION_LOG_INSERTED)
        LocalBroadcastManager.getInstance(context)
            .registerReceiver(mLocationUpdateEventReceiver, filter)
    }

    fun unregisterLocationUpdateEventReceiver(context: Context) {
        try {
            // Any IllegalArgumentException from unregistering is logged instead of being thrown to
            // the caller of stop.
            LocalBroadcastManager.getInstance(context)
                .unregisterReceiver(mLocationUpdateEventReceiver)
        } catch (e: IllegalArgumentException) {
            IaLog.d(AbstractPlaceMonitor.LOG_TAG, "Receiver is not registered.")
        }
    }

    override fun start(context: Context) {
        IaLog.d(LOG_TAG, "registerLocationUpdateEventReceiver")
        registerLocationUpdateEventReceiver(context)
    }

    override fun stop(context: Context) {
        IaLog.d(LOG_TAG, "unregisterLocationUpdateEventReceiver")
        unregisterLocationUpdateEventReceiver(context)
    }

    /**
     * Returns 0 on success and -1 if requestId is already in use, in which case the existing fence
     * is left unchanged. The context and bssid parameters are not read. A new fence gets a state
     * only at the next sync.
     */
    @Synchronized
    override fun addGeopointGeofence(
        context: Context,
        latitude: Double, longitude: Double, radius: Int,
        bssid: Array<String>?,
        requestId: String, intent: Intent
    ): Int {
        synchronized(mutex) {
            if (mGeofenceMap.containsKey(requestId) == true) {
                IaLog.e(LOG_TAG, "the request id already exist")
                return -1
            }

            val gInfo = geofenceInfo(latitude, longitude, radius, intent)

            mGeofenceMap.put(requestId, gInfo)

            IaLog.d(LOG_TAG, "add geofence, request id" + requestId)
            return 0
        }
    }


    /**
     * Returns 0 if the id existed and -1 otherwise. While mIsSyncing is true the entry is only
     * flagged and stays in the map until the cleanup pass; otherwise it is removed at once.
     */
    override fun removeGeofence(context: Context, requestId: String): Int {
        synchronized(mutex) {
            if (mGeofenceMap.containsKey(requestId) == true) {
                if (mIsSyncing == true) {
                    IaLog.d(LOG_TAG, "looping the map, delay to remove this node!")
                    val gInfo = mGeofenceMap.get(requestId)
                    if(gInfo != null) {
                        gInfo.mIsBeRemoved = true
                    }
                } else {
                    mGeofenceMap.remove(requestId)
                }
                IaLog.d(LOG_TAG, "mGeofenceMap:  " + mGeofenceMap)
                return 0
            }
            IaLog.e(LOG_TAG, "the request id is not exist")
            return -1
        }
    }

    /**
     * The boundary counts as inside. With a radius of 100, a distance of 100.0 gives 1, while
     * 100.1 gives 0.
     */
    fun getTransitionState(location: Location, gInfo: geofenceInfo): Int {
        val distance = LocationUtil.getDistance(
            location.getLatitude(), location.getLongitude(),
            gInfo.mLatitude, gInfo.mLongitude
        )
        // 1: inside the geofence, 0: outside
        return if (distance <= gInfo.mRadius.toDouble()) {
            1
        } else {
            0
        }
    }

    /**
     * The stored intent's extras are added after "transition", so an extra with that key in the
     * stored intent would replace it. LocalBroadcastManager delivers only to receivers inside this
     * process.
     */
    fun notifyGeofenceStatusChanged(gInfo: geofenceInfo) {
        val intent = Intent("com.samsung.android.watch.runestone.sensor.PROXIMITY_CHANGED")
        intent.putExtra("transition", gInfo.mTransition)
        intent.putExtras(gInfo.mIntent)
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
    }


    /**
     * Reached from the receiver through the main handler. An empty map returns before the syncing
     * flag is touched.
     */
    fun syncGeofenceStatus(location: Location) {
        IaLog.d(LOG_TAG, "sync with location: " + location)

        synchronized(mutex) {
            if (mGeofenceMap.isEmpty()) {
                IaLog.i(LOG_TAG, "geofence map is empty!")
                return
            }
            mIsSyncing = true
            // Only a state that differs from the stored one triggers a broadcast. For example, a
            // stored 0 and a new 1 stores 1 and notifies, while repeated locations on the same
            // side stay silent.
            for (entry in mGeofenceMap.entries.iterator()) {
                if (entry.value.mIsBeRemoved == false) {
                    val transition = getTransitionState(location, entry.value)
                    IaLog.f(
                        LOG_TAG,
                        "geofence id: " + entry.key + ", new transition status: " + transition
                                + ", old transition status: " + entry.value.mTransition
                                + " ,geofence location latitude :" + entry.value.mLatitude
                                + ",  geofence location longitude :" + entry.value.mLongitude
                    )

                    if (transition != entry.value.mTransition) {
                        //update to the latest transition status
                        entry.value.mTransition = transition

                        notifyGeofenceStatusChanged(entry.value)
                    }
                } else {
                    IaLog.e(LOG_TAG, "the request id has been removed: " + entry.key)
                }
            }

            // Uses a separate pass with iterator.remove, because removing through the map while
            // iterating it would throw ConcurrentModificationException.
            val iterator = mGeofenceMap.entries.iterator()
            while (iterator.hasNext()) {
                if (iterator.next().value.mIsBeRemoved == true) {
                    iterator.remove()
                }
            }

            mIsSyncing = false
        }
    }

    // Receives notifications of newly logged locations
    inner class LocationUpdateEventReceiver : BroadcastReceiver() {
        /**
         * Missing latitude and longitude extras default to 0.0, and a missing accuracy defaults to
         * 0f, so that broadcast passes the filter. An accuracy of 150 passes, while 150.5 is
         * rejected.
         */
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.getAction()
            IaLog.i(LOG_TAG, "LocationUpdateEventReceiver BR action : " + action)
            if (LocationLogger.ACTION_NEW_LOCATION_LOG_INSERTED == action) {
                val provider: String? = intent.getStringExtra(LocationLogger.KEY_PROVIDER)
                val lat: Double = intent.getDoubleExtra(LocationLogger.KEY_LATITUDE, 0.0)
                val lon: Double = intent.getDoubleExtra(LocationLogger.KEY_LONGITUDE, 0.0)
                val accuracy: Float = intent.getFloatExtra(LocationLogger.KEY_ACCURACY, 0f)
                if (accuracy > MIN_LOCATION_ACCURACY) {
                    IaLog.e(LOG_TAG, "the accuracy is too big: " + accuracy)
                    return
                }
                // The sync runs later on mMainHandler's thread, after onReceive has returned.
                mMainHandler.post(object : Runnable {
                    override fun run() {
                        IaLog.i(LOG_TAG, "start to sync the geofence transition status")
                        val location = Location(provider)
                        location.latitude = lat
                        location.longitude = lon
                        location.accuracy = accuracy
                        syncGeofenceStatus(location)
                    }
                })
            }
        }
    }


    companion object {
        var sInstance: GeofenceDetector? = null
        const val LOG_TAG: String = "RUNESTONE-GEOFENCE-DETECTOR"

        private val MIN_UPDATE_INTERVAL: Long = TimeUnit.MINUTES.toMillis(30)
        /**
         * Accuracy ceiling used by onReceive, checked with a strict greater-than.
         */
        private var MIN_LOCATION_ACCURACY: Float = 150f

        /**
         * Companion-level lock shared by addGeopointGeofence, removeGeofence and
         * syncGeofenceStatus.
         */
        private val mutex: Any = Any()

        /**
         * True only while syncGeofenceStatus is looping over the map. removeGeofence reads it to
         * choose between deleting an entry and flagging it.
         */
        var mIsSyncing: Boolean = false

        /**
         * Synchronized on the companion, so concurrent first calls create only one detector. Later
         * calls return the existing detector and ignore their arguments.
         */
        @Synchronized
        fun getInstance(context: Context, mainHandler: Handler): GeofenceDetector {
            if (sInstance == null) {
                sInstance = GeofenceDetector(context, mainHandler)
            }
            return sInstance!!
        }
    }
}

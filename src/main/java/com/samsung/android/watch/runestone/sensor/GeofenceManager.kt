/*
 * Keeps one process-wide registry of location geofences and relays their events inside the app.
 * Callers add, restart, remove or sync fences. Each fence gets an integer id, recorded in
 * mGeofenceIdsMap with its category, and is registered with the location wrapper under the request
 * id "category_id", along with an explicit intent carrying category, id and registered time. After
 * Start, the receiver listens for ACTION_PROXIMITY_CHANGED on the local broadcast manager and
 * re-sends each one as ACTION_LOCATION_FENCE_DETECTED with the same extras; Stop undoes this. The
 * single instance comes from getInstance.
 */
package com.samsung.android.watch.runestone.sensor

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Handler

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.samsung.android.watch.runestone.monitors.AbstractPlaceMonitor
import com.samsung.android.watch.runestone.utils.IaLog

import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.atomic.AtomicInteger

class GeofenceManager private constructor(context: Context, mainHandler: Handler) {
    /**
     * Set by Start and cleared by Stop, so a repeated call to either one only logs.
     */
    var mIsGeofenceManagerStarted : Boolean = false
    /**
     * Null when the wrapper could not be obtained; then addGeofence returns -1 and removeGeofence
     * returns without touching the map.
     */
    private val mSLocationManager: SLocationManagerWrapper?
    private val mGeofenceId = AtomicInteger(GEOFENCE_START_ID)
    /**
     * Maps each id in use to its category; generateNewGeofenceId treats any key here as taken, so
     * this map is the only record of which ids are occupied.
     */
    val mGeofenceIdsMap = ConcurrentHashMap<Int, String>()
    private val mGeofenceEventReceiver = GeofenceEventBroadcastReceiver()

    init {
        // The placeholder keeps id 0 occupied, so a scan wrapping past 999 moves on to 1 and 0 is
        // not issued.
        mGeofenceIdsMap[0] = "do_not_use_zero"
        mSLocationManager = SLocationManagerWrapper.getInstance(context, mainHandler)
        if (mSLocationManager == null) {
            IaLog.e(LOG_TAG, "Unable to get the location service.")
        }
    }

    /**
     * The same receiver object is registered here and unregistered later, so Stop removes exactly
     * what Start added.
     */
    fun registerGeofenceEventReceiver(context: Context) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(ACTION_PROXIMITY_CHANGED)
        LocalBroadcastManager.getInstance(context).registerReceiver(mGeofenceEventReceiver, intentFilter)
    }

    fun unregisterGeofenceEventReceiver(context: Context) {
        try {
            LocalBroadcastManager.getInstance(context).unregisterReceiver(mGeofenceEventReceiver)
        } catch (e: IllegalArgumentException) {
            IaLog.d(AbstractPlaceMonitor.LOG_TAG, "Receiver is not registered.")
        }
    }

    /**
     * Sets the flag, registers the receiver, then starts the wrapper; with a null wrapper only the
     * receiver is registered.
     */
    fun Start(context: Context) {
        if (mIsGeofenceManagerStarted) {
            IaLog.i(LOG_TAG, "geofence manager already started!")
            return
        }
        mIsGeofenceManagerStarted = true
        IaLog.i(LOG_TAG, "geofence manager to register the geofence event")
        registerGeofenceEventReceiver(context)

        mSLocationManager?.start(context)
    }

    /**
     * Mirrors Start in reverse order: unregister the receiver, stop the wrapper, then clear the
     * flag.
     */
    fun Stop(context: Context) {
        if (!mIsGeofenceManagerStarted) {
            IaLog.i(LOG_TAG, "geofence manager already stopped!")
            return
        }
        IaLog.i(LOG_TAG, "geofence manager to unregister the geofence event")
        unregisterGeofenceEventReceiver(context)

        mSLocationManager?.stop(context)

        mIsGeofenceManagerStarted = false
    }

    /**
     * Returns the last id if it is free, otherwise the next free id after it, modulo 1000; it
     * returns -1 when a full circle finds no free id. Synchronized so two callers cannot pick the
     * same id.
     */
    @Synchronized
    private fun generateNewGeofenceId(): Int {
        var newId: Int
        val lastId: Int
        var isMax = false
        lastId = mGeofenceId.get()
        IaLog.d(LOG_TAG, "mGeofenceIdsMap : " + mGeofenceIdsMap.toString())
        IaLog.d(LOG_TAG, "last id : $lastId")
        // If the last id is not in the map, it is reused as is; for example, on first use lastId
        // is 1 and the map holds only 0, so 1 is returned.
        if (mGeofenceIdsMap.containsKey(lastId)) {
            newId = (lastId + 1) % GEOFENCE_ID_LIMIT
            // Example: lastId 999 with keys {0, 1, 999} tries 0 (taken), then 1 (taken), then 2,
            // which is free and becomes the new last id.
            while (newId != lastId) {
                if (!mGeofenceIdsMap.containsKey(newId)) {
                    mGeofenceId.set(newId)
                    IaLog.d(LOG_TAG, "new id : " + mGeofenceId.get())
                    return mGeofenceId.get()
                }
                newId = (newId + 1) % GEOFENCE_ID_LIMIT
                if (newId == lastId) {
                    isMax = true
                    break
                }
            }
            // The loop broke after checking every other id without finding a free one, so there is
            // no id to give.
            if (isMax && mGeofenceId.get() == lastId) {
                return -1
            }
        }
        IaLog.d(LOG_TAG, "new id : " + mGeofenceId.get())
        return mGeofenceId.get()
    }

    /**
     * Marks the given ids as in use under the category, overwriting any existing category, without
     * contacting the wrapper; this keeps generated ids from colliding with fences that are already
     * registered. An empty list changes nothing.
     */
    @Synchronized
    fun syncGeofence(geofenceIdList: List<Int>, monitorCategory: String) {
        if (geofenceIdList.isEmpty()) {
            IaLog.w(LOG_TAG, "geofence id list is empty")
            return
        }
        geofenceIdList.forEach {mGeofenceIdsMap[it] = monitorCategory }
    }

    /**
     * Passes -1 as the id so the private overload always generates a fresh one.
     */
    fun addGeofence(context: Context,
                    latitude: Double,
                    longitude: Double,
                    radius: Int,
                    wifiBssid: Array<String>?,
                    monitorCategory: String,
                    registeredTime: Long): Int {
        return addGeofence(context, latitude, longitude, radius, wifiBssid, -1, monitorCategory, registeredTime)
    }

    /**
     * Resolves an id, builds the request id and intent, and registers them with the wrapper. It
     * returns the id on success, -1 when there is no wrapper or free id, or the wrapper's negative
     * code on failure.
     */
    @Synchronized
    private fun addGeofence(context: Context,
                    latitude: Double,
                    longitude: Double,
                    radius: Int,
                    wifiBssid: Array<String>?,
                    newGeofenceId: Int,
                    category: String,
                    registeredTime: Long): Int {
        println("mSLocationManager : ${mSLocationManager}")
        if (mSLocationManager == null) {
            IaLog.e(LOG_TAG, "Location Manager is null")
            return -1
        }

        @Suppress("NAME_SHADOWING")
        var geofenceId = newGeofenceId

        // Any negative id means "generate one"; restartGeofence passes its existing id so the
        // fence keeps it.
        if (geofenceId < 0) {
            geofenceId = generateNewGeofenceId()
        }

        if (geofenceId == -1) {
            IaLog.e(LOG_TAG, "there is no remaining geofence id")
            return -1
        }

        val geofenceRequestId = makeGeofenceRequestId(category, geofenceId)
        IaLog.d(LOG_TAG, "requestId: $geofenceRequestId")

        val intent = getGeofenceIntent(context, category, geofenceId, registeredTime)

        // register the fence with the location manager and get the result
        val ret = mSLocationManager.addGeofence(context, latitude, longitude, radius, wifiBssid, geofenceRequestId, intent)
        IaLog.d(LOG_TAG, "addGeofence ret: $ret")

        // The id is recorded only after the wrapper accepts the fence, so a failed add leaves no
        // entry occupying the id.
        if (ret >= 0) {
            mGeofenceIdsMap[geofenceId] = category
            IaLog.d(LOG_TAG, "geofence added : $geofenceRequestId")
            return geofenceId
        }

        IaLog.e(LOG_TAG, "Failed to register a fence - code($ret)")

        return ret
    }

    /**
     * Removes the fence and adds it again under the same id. The removal drops the map entry even
     * if the wrapper fails, and the add re-records it only on success.
     */
    @Synchronized
    fun restartGeofence(context: Context,
                        latitude: Double,
                        longitude: Double,
                        radius: Int,
                        wifiBssid: Array<String>?,
                        geofenceId: Int,
                        monitorCategory: String,
                        registeredTime: Long): Int {
        removeGeofence(context, geofenceId, monitorCategory)
        return addGeofence(context, latitude, longitude, radius, wifiBssid, geofenceId, monitorCategory, registeredTime)
    }

    @Synchronized
    fun removeGeofence(context: Context, geofenceId: Int, monitorCategory: String) {
        if (mSLocationManager == null) {
            IaLog.e(LOG_TAG, "Location Manager is null")
            return
        }

        // For example, category "A" and id 7 give "A_7", the same key that addGeofence registered.
        val geofenceRequestId = makeGeofenceRequestId(monitorCategory, geofenceId)

        try {
            val ret = mSLocationManager.removeGeofence(context, geofenceRequestId)
            if (ret < 0) {
                IaLog.e(LOG_TAG, "Failed to unregister a fence - code($ret)")
            }
        } catch (e: SecurityException) {
            IaLog.e(LOG_TAG, e.localizedMessage)
        }


        mGeofenceIdsMap.remove(geofenceId)
        IaLog.d(LOG_TAG, "geofence removed : $geofenceRequestId")
    }

    /**
     * Receives fence intents locally and forwards them under ACTION_LOCATION_FENCE_DETECTED, so
     * listeners do not depend on the proximity action name.
     */
    class GeofenceEventBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            IaLog.i(LOG_TAG, "GeofenceEventBroadcastReceiver BR action : $action")
            if (ACTION_PROXIMITY_CHANGED == action) {

                val monitorCategory = intent.getStringExtra(EXTRA_MONITOR_CATEGORY)
                // The defaults of 0 only matter for the log line; the original extras are
                // forwarded unchanged.
                val monitorId = intent.getIntExtra(EXTRA_MONITOR_ID, 0)
                val transition = intent.getIntExtra(EXTRA_TRANSITION, 0)

                IaLog.d(LOG_TAG, "fenceDetected category=$monitorCategory, mid=$monitorId transition=$transition")

                broadcastFenceDetection(context, intent)
            }
        }

        private fun broadcastFenceDetection(context: Context, data: Intent) {
            val intent = Intent()
            intent.action = ACTION_LOCATION_FENCE_DETECTED
            intent.putExtras(data)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }

    /**
     * Turns either service-ready action, or the emergency state change with the reason extra equal
     * to 5, into one local ACTION_LOCATION_SERVICE_READY broadcast with the extras copied; other
     * actions are ignored.
     */
    class GeofenceStatusBroadcastReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent) {
            val action = intent.action
            IaLog.i(LOG_TAG, "GeofenceStatusBroadcastReceiver BR action : $action")
            if (action != null) {
                when (action) {
                    "com.samsung.location.SERVICE_READY", "com.samsung.android.location.SERVICE_READY" -> broadcastLocationServiceReady(context, intent)
                    "com.samsung.intent.action.EMERGENCY_STATE_CHANGED" -> {
                        if (intent.getIntExtra("reason", -1) == 5) {
                            broadcastLocationServiceReady(context, intent)
                        }
                    }
                }
            }
        }

        private fun broadcastLocationServiceReady(context: Context, data: Intent) {
            val intent = Intent()
            intent.action = ACTION_LOCATION_SERVICE_READY
            intent.putExtras(data)
            LocalBroadcastManager.getInstance(context).sendBroadcast(intent)
        }
    }



    companion object {
        const val LOG_TAG = "RUNESTONE-GEOFENCE-MANAGER"

        @Volatile private var sGeofenceManager : GeofenceManager? = null

        const val INTERNAL_USE_UNKNOWN_STATE = -1
        const val INTERNAL_USE_EXIT_STATE  = 0
        const val INTERNAL_USE_ENTER_STATE  = 1

        private const val GEOFENCE_ID_LIMIT = 1000
        private const val GEOFENCE_START_ID = 1    // not to use 0
        private const val GEOFENCE_REQUEST_KEY_DELIMITER = "_"

        /**
         * Double-checked locking on the volatile field creates at most one instance. It keeps the
         * application context, and later calls ignore their arguments.
         */
        fun getInstance(context: Context, mainHandler: Handler): GeofenceManager {
            return sGeofenceManager ?: synchronized(this) {
                sGeofenceManager ?: GeofenceManager(context.applicationContext, mainHandler).also { sGeofenceManager = it }
            }
        }

        /**
         * Returns null until the two-argument getInstance has run once.
         */
        fun getInstance(): GeofenceManager? {
            return sGeofenceManager
        }

        /**
         * Joins the category and id with "_", e.g. ("A", 7) becomes "A_7"; add and remove must
         * build the same string to refer to one fence.
         */
        private fun makeGeofenceRequestId(category: String, id: Int): String {
            val keys = arrayOf(category, id.toString())
            return java.lang.String.join(GEOFENCE_REQUEST_KEY_DELIMITER, *keys)
        }

        // notification
        const val EXTRA_TRANSITION = "transition"
        const val EXTRA_MONITOR_ID         = "monitor_id"
        const val EXTRA_MONITOR_CATEGORY   = "monitor_category"
        const val EXTRA_REGISTERED_TIME    = "registered_time"
        const val ACTION_LOCATION_SERVICE_READY = "com.samsung.android.watch.runestone.sensor.LOCATION_SERVICE_READY"
        const val ACTION_LOCATION_FENCE_DETECTED = "com.samsung.android.watch.runestone.sensor.LOCATION_FENCE_DETECTED"
        const val ACTION_PROXIMITY_CHANGED = "com.samsung.android.watch.runestone.sensor.PROXIMITY_CHANGED"

        /**
         * The explicit target class and the three extras are what GeofenceEventBroadcastReceiver
         * reads back and forwards when the fence fires.
         */
        private fun getGeofenceIntent(context: Context, category: String, id: Int, registeredTime: Long): Intent {
            val geofenceIntent = Intent(ACTION_PROXIMITY_CHANGED)
            geofenceIntent.setClass(context, GeofenceEventBroadcastReceiver::class.java)

            geofenceIntent.putExtra(EXTRA_MONITOR_CATEGORY, category)
            geofenceIntent.putExtra(EXTRA_MONITOR_ID, id)
            geofenceIntent.putExtra(EXTRA_REGISTERED_TIME, registeredTime)

            return geofenceIntent
        }
    }
}

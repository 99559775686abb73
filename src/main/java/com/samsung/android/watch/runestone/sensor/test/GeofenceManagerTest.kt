/*
 * Exercises the shared GeofenceManager by hand: each test method calls into it and logs the
 * resulting state of mGeofenceIdsMap instead of asserting, so results are read from log output.
 * All methods share the single manager obtained in init, so geofences left by one test, such as
 * those from testRestartGeofence, are still present in the next. The add and restart tests use a
 * geopoint geofence at 1.0, 1.0 with radius 150 and no BSSIDs.
 */
package com.samsung.android.watch.runestone.sensor.test

import android.content.Context
import android.os.Handler

import com.samsung.android.watch.runestone.sensor.GeofenceManager
import com.samsung.android.watch.runestone.utils.IaLog

import java.util.Arrays

class GeofenceManagerTest(context: Context, mainHandler: Handler) {
    protected val mContext: Context

    private var mGeofenceManager: GeofenceManager
    private val TEST_GEOFENCE_MONITOR_CATEGORY = "test_geofence_monitor_category"
    private val TEST_GEOPOINT_MONITOR_CATEGORY = "test_geopoint_monitor_category"
    private val TEST_WIFI_MONITOR_CATEGORY = "test_wifi_monitor_category"
    private val TEST_BT_MONITOR_CATEGORY = "test_bt_monitor_category"
    /**
     * Plain integer ids handed to syncGeofence in testSyncGeofence; they are not obtained from
     * addGeofence.
     */
    private val TEST_GEOPOINT_GEOFENCE_ID = 1
    private val TEST_WIFI_GEOFENCE_ID = 2
    private val TEST_BT_GEOFENCE_ID = 3

    val LOG_TAG = "RUNESTONE-GEOFENCE-MANAGER-TEST"

    init {
        mContext = context
        // The !! makes a null from getInstance fail here, at construction, rather than at the
        // first test call.
        mGeofenceManager = GeofenceManager.getInstance(mContext, mainHandler)!!
    }

    fun testSyncGeofence() {
        val geofenceList = Arrays.asList(
                TEST_GEOPOINT_GEOFENCE_ID, TEST_WIFI_GEOFENCE_ID, TEST_BT_GEOFENCE_ID
        )
        mGeofenceManager.syncGeofence(geofenceList, TEST_GEOFENCE_MONITOR_CATEGORY)

        // Removes key 0 after the sync; the log lines that follow show the size and first value
        // left in the map.
        mGeofenceManager.mGeofenceIdsMap.remove(0)

        IaLog.d(LOG_TAG, "mGeofenceIdsMap size: " + mGeofenceManager.mGeofenceIdsMap.size)

        // iterator().next() throws NoSuchElementException if the map is empty at this point.
        IaLog.d(LOG_TAG, "value : " + mGeofenceManager.mGeofenceIdsMap.values.iterator().next())
    }

    fun testAddRemoveGeofence() {
        // The current time in milliseconds is passed as the last argument. The returned id is what
        // the later lookups and removeGeofence use.
        val geofenceId = mGeofenceManager.addGeofence(mContext, 1.0, 1.0, 150, null,
                TEST_GEOPOINT_MONITOR_CATEGORY, System.currentTimeMillis())

        IaLog.d(LOG_TAG, "geofence id: " + geofenceId)

        IaLog.d(LOG_TAG, "mGeofenceIdsMap size: " + mGeofenceManager.mGeofenceIdsMap.size)
        IaLog.d(LOG_TAG, "geofenceIdsMap.keySet().contains(geofenceId): " + mGeofenceManager.mGeofenceIdsMap
                .keySet(TEST_GEOPOINT_MONITOR_CATEGORY).contains(geofenceId))
        IaLog.d(LOG_TAG, "geofenceIdsMap.values().contains(TEST_GEOPOINT_MONITOR_CATEGORY: " + mGeofenceManager.mGeofenceIdsMap
                .values.contains(TEST_GEOPOINT_MONITOR_CATEGORY))

        // The same three log lines are repeated after removal so the before and after states can
        // be compared in the log.
        mGeofenceManager.removeGeofence(mContext, geofenceId, TEST_GEOPOINT_MONITOR_CATEGORY)

        IaLog.d(LOG_TAG, "mGeofenceIdsMap size: " + mGeofenceManager.mGeofenceIdsMap.size)
        IaLog.d(LOG_TAG, "geofenceIdsMap.keySet().contains(geofenceId): " + mGeofenceManager.mGeofenceIdsMap
                .keySet(TEST_GEOPOINT_MONITOR_CATEGORY).contains(geofenceId))
        IaLog.d(LOG_TAG, "geofenceIdsMap.values().contains(TEST_GEOPOINT_MONITOR_CATEGORY: " + mGeofenceManager.mGeofenceIdsMap
                .values.contains(TEST_GEOPOINT_MONITOR_CATEGORY))
    }

    fun testRestartGeofence() {
        val geofenceId = mGeofenceManager.addGeofence(mContext, 1.0, 1.0, 150, null,
                TEST_GEOPOINT_MONITOR_CATEGORY, System.currentTimeMillis())

        IaLog.d(LOG_TAG, "geofence id: " + geofenceId)

        IaLog.d(LOG_TAG, "mGeofenceIdsMap size: " + mGeofenceManager.mGeofenceIdsMap.size)
        IaLog.d(LOG_TAG, "geofenceIdsMap.keySet().contains(geofenceId): " + mGeofenceManager.mGeofenceIdsMap
                .keySet(TEST_GEOPOINT_MONITOR_CATEGORY).contains(geofenceId))
        IaLog.d(LOG_TAG, "geofenceIdsMap.values().contains(TEST_GEOPOINT_MONITOR_CATEGORY: " + mGeofenceManager.mGeofenceIdsMap
                .values.contains(TEST_GEOPOINT_MONITOR_CATEGORY))

        // restartGeofence receives the old id and returns a new one. The checks below still look
        // up the old geofenceId, so they report whether the old entry survived the restart.
        val newGeofenceId = mGeofenceManager.restartGeofence(mContext, 1.0, 1.0, 150, null, geofenceId,
                TEST_GEOPOINT_MONITOR_CATEGORY, System.currentTimeMillis())
        IaLog.d(LOG_TAG, "geofence id: " + newGeofenceId)

        IaLog.d(LOG_TAG, "mGeofenceIdsMap size: " + mGeofenceManager.mGeofenceIdsMap.size)
        IaLog.d(LOG_TAG, "geofenceIdsMap.keySet().contains(geofenceId): " + mGeofenceManager.mGeofenceIdsMap
                .keySet(TEST_GEOPOINT_MONITOR_CATEGORY).contains(geofenceId))
        IaLog.d(LOG_TAG, "geofenceIdsMap.values().contains(TEST_GEOPOINT_MONITOR_CATEGORY: " + mGeofenceManager.mGeofenceIdsMap
                .values.contains(TEST_GEOPOINT_MONITOR_CATEGORY))
    }
}

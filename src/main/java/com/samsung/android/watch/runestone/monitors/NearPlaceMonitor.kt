/*
 * Derives near-home and near-work geofences from analyzed places and keeps them in the near-place
 * monitor table, on top of the lifecycle and geofence handling of AbstractPlaceMonitor.
 * getMatchedGeofenceInfo builds a fresh list from the most confident HOME and WORK places and
 * matches it against the rows already stored. The read, insert, update and delete overrides all go
 * straight to the NearPlaceMonitorDataBase singleton, so that table is the state shared between
 * calls. A provider content change sets up all geofences again.
 */
package com.samsung.android.watch.runestone.monitors

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Handler

import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.AnalysisEventTrigger
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceGeofenceInfo
import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzedPlaceDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.NearPlaceMonitorDataBase
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PlaceGeofenceInfoUtils

class NearPlaceMonitor(context: Context, mainHandler: Handler) : AbstractPlaceMonitor(context, mainHandler, GEOFENCE_MONITOR_CATEGORY) {

    /**
     * Start the place monitor
     */
    override fun start() {
        // A false result from confirmRunningStatus(true) is treated as already running, so a
        // second start returns before super.start() runs again.
        if (!confirmRunningStatus(true)) {
            IaLog.d(LOG_TAG, "[NearPlaceMonitor] already started")
            return  // already started, return
        }
        super.start()
        mMainHandler.post{
        }
    }

    /**
     * Stop the place monitor
     */
    override fun stop() {
        // Mirrors start: super.stop() runs only when the switch to stopped succeeds.
        if (!confirmRunningStatus(false)) {
            IaLog.d(LOG_TAG, "[NearPlaceMonitor] already stopped")
            return  // already stopped, return
        }
        super.stop()
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_MONITORING
    }

    override fun registerProviderChangedReceiver(providerChangedReceiver: BroadcastReceiver) {
        AnalysisEventHelper.registerReceiver(mContext, AnalysisEventHelper.ACTION_ANALYZED_PLACE_CHANGED,
            AnalysisEventTrigger::class.java, providerChangedReceiver)
    }

    override fun unregisterProviderChangedReceiver(providerChangedReceiver: BroadcastReceiver) {
        // Context.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered; it is logged and swallowed so the helper's unregister below still runs.
        try {
            mContext.unregisterReceiver(providerChangedReceiver)
        } catch (e: IllegalArgumentException) {
            IaLog.d(LOG_TAG, "Receiver is not registered.")
        }

        AnalysisEventHelper.unregisterReceiver(mContext, providerChangedReceiver)
    }

    /**
     * The fresh list is passed first and the stored rows second; stored rows are read without any
     * condition, so every row of the near-place table takes part.
     */
    override fun getMatchedGeofenceInfo(): PlaceGeofenceInfo.MatchedGeofenceInfo {
        val newPlaceList = readPlaceGeofenceList() // Read geofence monitor list from analyzed place
        val oldPlaceList: ArrayList<PlaceGeofenceInfo> = ArrayList()

        NearPlaceMonitorDataBase.getInstance(mContext).readNearPlaceMonitorWhitoutCondition(oldPlaceList)

        return PlaceGeofenceInfoUtils.matchPlaces(newPlaceList, oldPlaceList)
    }

    override fun getPlaceGeofenceInfo(geofenceId: Int): PlaceGeofenceInfo? {
        return NearPlaceMonitorDataBase.getInstance(mContext).readNearPlaceMonitorById(geofenceId)
    }

    override fun getAllPlaceGeofenceInfo(): ArrayList<PlaceGeofenceInfo> {
        val placeList: ArrayList<PlaceGeofenceInfo> = ArrayList()
        NearPlaceMonitorDataBase.getInstance(mContext).readNearPlaceMonitorWhitoutCondition(placeList)
        return placeList
    }

    override fun insertPlaceGeofenceInfo(geofenceInfoList: ArrayList<PlaceGeofenceInfo>) {
        NearPlaceMonitorDataBase.getInstance(mContext).insertNearPlaceMonitor(geofenceInfoList)
    }

    override fun updatePlaceGeofenceInfo(geofenceInfoList: ArrayList<PlaceGeofenceInfo>) {
        NearPlaceMonitorDataBase.getInstance(mContext).updateNearPlaceMonitor(geofenceInfoList)
    }

    override fun deletePlaceGeofenceInfo(geofenceInfoList: ArrayList<PlaceGeofenceInfo>) {
        NearPlaceMonitorDataBase.getInstance(mContext).clearNearPlaceMonitors(geofenceInfoList)
    }

    override fun notifyGeofenceChanged() {
        AnalysisEventHelper.notifyContentChanged(mContext, NearPlaceMonitor::class.java)
    }

    override fun onProviderContentChanged() {
        // Place table change
        setupAllGeofences(false)
    }

    override fun onPlaceGeofenceInfoChanged(changedGeofenceInfo: PlaceGeofenceInfo?) {
        val nearPlaceDatabase = NearPlaceMonitorDataBase.getInstance(mContext)
        // The !! makes a null argument throw before anything is written; listeners are notified
        // only after the row is updated.
        nearPlaceDatabase.updateNearPlaceMonitor(changedGeofenceInfo!!)
        notifyGeofenceChanged()
        IaLog.d(LOG_TAG, "updated GeofenceInfo, $changedGeofenceInfo")
    }

    companion object {
        const val LOG_TAG = "RUNESTONE-NEAR-PLACE-MONITOR"

        /**
         * Resolves to "NearPlaceMonitor" and is the category handed to the base class constructor.
         */
        private val GEOFENCE_MONITOR_CATEGORY = NearPlaceMonitor::class.java.simpleName
        /**
         * Radius given to every geofence built in readAnalyzedPlaceMap.
         */
        private const val DEFAULT_RADIUS = 500
        /**
         * Maps the category read from analyzed places to the geofence category it becomes. As a
         * HashMap, its iteration order, and so the order of the built lists, is not fixed.
         */
        private val GEOFENCE_TARGET_PLACE_MAP: MutableMap<PlaceCategory, PlaceCategory> = HashMap()

        init {
            GEOFENCE_TARGET_PLACE_MAP[PlaceCategory.HOME] = PlaceCategory.NEAR_HOME
            GEOFENCE_TARGET_PLACE_MAP[PlaceCategory.WORK] = PlaceCategory.NEAR_WORK
        }
    }

    /**
     * placeInfoMap is left empty, so selectFinalPlaces takes its first branch and the result is
     * just the analyzed places.
     */
    private fun readPlaceGeofenceList(): List<PlaceGeofenceInfo> {
        val placeInfoMap = HashMap<PlaceCategory, PlaceGeofenceInfo>()
        val analyzedPlaceMap: Map<PlaceCategory, PlaceGeofenceInfo> = readAnalyzedPlaceMap()

        return selectFinalPlaces(placeInfoMap, analyzedPlaceMap)
    }

    private fun readAnalyzedPlaceMap(): Map<PlaceCategory, PlaceGeofenceInfo> {
        val analyzedPlaceMap: MutableMap<PlaceCategory, PlaceGeofenceInfo> = HashMap()

        for ((key, value) in GEOFENCE_TARGET_PLACE_MAP) {
            val sourcePlace: PlaceCategory = key
            val targetPlace: PlaceCategory = value
            // Only the highest-confidence analyzed place per source category is considered, looked
            // up by the category's toString().
            val analyzedPlace = AnalyzedPlaceDataBase.getInstance(mContext).getPlaceWithMaxConfident(sourcePlace.toString())

            // Kept only when confident and the center is not exactly (0.0, 0.0); (0.0, 5.0) still
            // passes, as both coordinates must be zero to be rejected. Example: a confident HOME
            // place with id 7 at (37.5, 127.0) becomes a NEAR_HOME geofence built from 7L, that
            // center, radius 500 and its confidence.
            if (analyzedPlace.isConfident && !(analyzedPlace.centerLatitude == 0.0 && analyzedPlace.centerLongitude == 0.0)) {
                analyzedPlaceMap[targetPlace] =
                        PlaceGeofenceInfo.createGeoLocation(targetPlace, analyzedPlace.id.toLong(),
                        analyzedPlace.centerLatitude, analyzedPlace.centerLongitude,
                        DEFAULT_RADIUS, analyzedPlace.confidence)
            }
        }

        return analyzedPlaceMap
    }

    private fun selectFinalPlaces(placeInfoMap: Map<PlaceCategory, PlaceGeofenceInfo>,
                                  analyzedPlaceMap: Map<PlaceCategory, PlaceGeofenceInfo>): List<PlaceGeofenceInfo> {
        val placeList: MutableList<PlaceGeofenceInfo> = ArrayList()
        // If either map is empty, both value sets are concatenated, placeInfoMap first, with no
        // filtering. Otherwise each target category is taken once, preferring placeInfoMap and
        // falling back to analyzedPlaceMap; a category in neither is skipped. Example: {NEAR_HOME:
        // a} and {NEAR_HOME: b, NEAR_WORK: c} give a and c, in map iteration order.
        when {
            (placeInfoMap.isEmpty() || analyzedPlaceMap.isEmpty()) -> {
                placeList.addAll(placeInfoMap.values)
                placeList.addAll(analyzedPlaceMap.values)
            }

            else -> {
                for (category in GEOFENCE_TARGET_PLACE_MAP.values) {
                    if (placeInfoMap.containsKey(category)) {
                        placeList.add(placeInfoMap[category]!!)
                    } else if (analyzedPlaceMap.containsKey(category)) {
                        placeList.add(analyzedPlaceMap[category]!!)
                    }
                }
            }
        }

        return placeList
    }
}

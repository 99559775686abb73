/*
 * Keeps the geofences for analyzed places in step with a monitor database, on top of
 * AbstractPlaceMonitor. Confident places read from AnalyzedPlaceDataBase become circular
 * geofences, and PlaceGeofenceInfoUtils.matchPlaces compares them with the rows already stored in
 * AnalyzedPlaceMonitorDataBase. The insert, update and delete overrides write to that monitor
 * database. When an analyzed-place broadcast arrives, all geofences are set up again, and each
 * stored change is announced through AnalysisEventHelper.
 */
package com.samsung.android.watch.runestone.monitors

import android.content.BroadcastReceiver
import android.content.Context
import android.os.Handler
import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.AnalysisEventTrigger
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.dataModel.AnalyzedPlace
import com.samsung.android.watch.runestone.dataModel.PlaceGeofenceInfo
import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzedPlaceDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.AnalyzedPlaceMonitorDataBase
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PlaceGeofenceInfoUtils

class AnalyzedPlaceMonitor(context: Context, mainHandler: Handler) :
    AbstractPlaceMonitor(context, mainHandler, GEOFENCE_MONITOR_CATEGORY) {

    companion object {
        /**
         * Radius passed to getRadiusByCountry for every analyzed-place geofence; the
         * country-adjusted value, not this constant, is what gets stored.
         */
        private const val DEFAULT_RADIUS = 150
        /**
         * Category string handed to the base monitor, taken from the AnalyzedPlace class name.
         */
        private val GEOFENCE_MONITOR_CATEGORY = AnalyzedPlace::class.java.simpleName
        const val LOG_TAG = "RUNESTONE-ANALYZED-PLACE-MONITOR"
    }

    override fun start() {
        // If confirmRunningStatus(true) returns false, the call logs and returns before
        // super.start(), so a repeated start never reaches the base start a second time.
        if (!confirmRunningStatus(true)) {
            IaLog.d(LOG_TAG, "[AnalyzedPlaceMonitor] already started")
            return
        }
        super.start()
        mMainHandler.post {
            // nothing to do
        }
    }

    override fun stop() {
        // Same guard for stopping: a second stop returns before super.stop().
        if (!confirmRunningStatus(false)) {
            IaLog.d(LOG_TAG, "[AnalyzedPlaceMonitor] already stopped")
            return
        }
        super.stop()
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_MONITORING
    }

    /**
     * Builds the wanted geofence list from the analytics database. Places with isConfident false
     * are skipped, so an empty or all-unconfident table gives an empty list.
     */
    private fun readAnalyzedPlaceList(): List<PlaceGeofenceInfo> {
        val geofenceInfoList = mutableListOf<PlaceGeofenceInfo>()
        val analyzedPlaceList = ArrayList<AnalyzedPlace>()

        AnalyzedPlaceDataBase.getInstance(mContext).readAnalyzedPlaceList(analyzedPlaceList)
        analyzedPlaceList.forEach { place ->
            if (place.isConfident) {
                geofenceInfoList.add(
                    PlaceGeofenceInfo.createGeoLocation(
                        place.category,
                        place.id,
                        place.centerLatitude,
                        place.centerLongitude,
                        getRadiusByCountry(DEFAULT_RADIUS),
                        place.confidence
                    )
                )
            }
        }
        return geofenceInfoList
    }

    /**
     * Puts the wanted list first and the stored monitor rows second, both passed to matchPlaces.
     * The stored rows are read with no filter, so every existing monitor row takes part in the
     * match.
     */
    override fun getMatchedGeofenceInfo(): PlaceGeofenceInfo.MatchedGeofenceInfo {
        val analyzedPlaceGeofenceList = mutableListOf<PlaceGeofenceInfo>().apply {
            addAll(readAnalyzedPlaceList())
        }

        val currentGeofences = ArrayList<PlaceGeofenceInfo>()
        AnalyzedPlaceMonitorDataBase.getInstance(mContext)
            .readAnalyzedPlaceMonitorListWithoutCondition(currentGeofences)

        return PlaceGeofenceInfoUtils.matchPlaces(
            analyzedPlaceGeofenceList,
            currentGeofences
        )
    }

    override fun getPlaceGeofenceInfo(geofenceId: Int): PlaceGeofenceInfo? {
        return AnalyzedPlaceMonitorDataBase.getInstance(mContext)
            .readAnalyzedPlaceMonitorById(geofenceId)
    }

    /**
     * Returns a new list on each call, filled from every monitor row.
     */
    override fun getAllPlaceGeofenceInfo(): ArrayList<PlaceGeofenceInfo> {
        val geofenceList = ArrayList<PlaceGeofenceInfo>()
        AnalyzedPlaceMonitorDataBase.getInstance(mContext)
            .readAnalyzedPlaceMonitorListWithoutCondition(geofenceList)

        return geofenceList
    }

    override fun insertPlaceGeofenceInfo(geofenceInfoList: ArrayList<PlaceGeofenceInfo>) {
        AnalyzedPlaceMonitorDataBase.getInstance(mContext)
            .insertAnalyzedPlaceMonitor(geofenceInfoList)
    }

    override fun updatePlaceGeofenceInfo(geofenceInfoList: ArrayList<PlaceGeofenceInfo>) {
        AnalyzedPlaceMonitorDataBase.getInstance(mContext)
            .updateAnalyzedPlaceMonitor(geofenceInfoList)
    }

    override fun deletePlaceGeofenceInfo(geofenceInfoList: ArrayList<PlaceGeofenceInfo>) {
        AnalyzedPlaceMonitorDataBase.getInstance(mContext)
            .clearAnalyzedPlaceMonitor(geofenceInfoList)
    }

    override fun onProviderContentChanged() {
        // The false argument is passed to setupAllGeofences on every provider change; its meaning
        // lies in the base class.
        setupAllGeofences(false)
    }

    override fun notifyGeofenceChanged() {
        AnalysisEventHelper.notifyContentChanged(mContext, AnalyzedPlaceMonitor::class.java)
    }

    /**
     * A null argument throws NullPointerException before anything is written, so nothing is
     * broadcast and nothing is logged. Otherwise the row is updated first and listeners are
     * notified after.
     */
    override fun onPlaceGeofenceInfoChanged(changedGeofenceInfo: PlaceGeofenceInfo?) {
        AnalyzedPlaceMonitorDataBase.getInstance(mContext)
            .updateAnalyzedPlaceMonitor(
                changedGeofenceInfo
                    ?: throw NullPointerException()
            )
        AnalysisEventHelper.notifyContentChanged(mContext, AnalyzedPlaceMonitor::class.java)
        IaLog.d(LOG_TAG, "updated GeofenceInfo, $changedGeofenceInfo")
    }

    override fun registerProviderChangedReceiver(providerChangedReceiver: BroadcastReceiver) {
        // Listens only for ACTION_ANALYZED_PLACE_CHANGED, which is what leads to
        // onProviderContentChanged.
        AnalysisEventHelper.registerReceiver(mContext, AnalysisEventHelper.ACTION_ANALYZED_PLACE_CHANGED,
            AnalysisEventTrigger::class.java, providerChangedReceiver)
    }

    override fun unregisterProviderChangedReceiver(providerChangedReceiver: BroadcastReceiver) {
        AnalysisEventHelper.unregisterReceiver(mContext, providerChangedReceiver)
    }
}

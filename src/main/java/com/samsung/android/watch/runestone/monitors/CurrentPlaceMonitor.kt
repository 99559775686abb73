/*
 * Works out which kind of place the wearer is in now. It merges the entered places held in the
 * analyzed-place and near-place monitor databases and keeps only the categories of highest
 * priority. Once started, an inner receiver listens for content-changed events from those two
 * monitors. It waits one second on the main handler, rebuilds the current list and compares it by
 * category with mLastPlaceLogList. Only when the categories differ is the new list saved and a
 * content-changed event sent for this monitor. The database work started here runs as posts on
 * mMainHandler, so it happens in posting order on that handler's thread.
 */
package com.samsung.android.watch.runestone.monitors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzer
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.dataModel.CurrentPlaceLog
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceGeofenceInfo
import com.samsung.android.watch.runestone.dataModel.PlaceRegisteredType
import com.samsung.android.watch.runestone.databaseManager.monitor.AnalyzedPlaceMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CurrentPlaceMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.NearPlaceMonitorDataBase
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.SensitiveInfoType
import com.samsung.android.watch.runestone.utils.TimeUtils
import java.util.Arrays
import java.util.concurrent.TimeUnit

class CurrentPlaceMonitor(val mContext: Context, private val mMainHandler: Handler) : ContextAnalyzer() {

    private val mPlaceChangeReceiver = PlaceChangeReceiver()
    /**
     * Baseline for every comparison: loaded in init and replaced only when isPlaceChanged reports
     * a difference. analyzeCurrentPlace never returns an empty list, so while this is still empty
     * the first result always counts as a change.
     */
    var mLastPlaceLogList = ArrayList<CurrentPlaceLog>()

    override fun init() {
        IaLog.d(LOG_TAG, "[CurrentPlaceMonitor]init")
        // The load is posted rather than run inline, so it fills the list on the handler thread
        // ahead of any receiver work posted later.
        mMainHandler.post {
            CurrentPlaceMonitorDataBase.getInstance(mContext).readLatestPlaceLogList(mLastPlaceLogList)
        }
    }

    override fun start() {
        IaLog.d(LOG_TAG, "[CurrentPlaceMonitor]start")

        // Without the LC consent flag the method returns before the running status is touched, so
        // a later start can still succeed.
        if (!PreferenceKeyManager.getSensitiveInfoStatusFromPreference(mContext, SensitiveInfoType.LC)) {
            IaLog.e(LOG_TAG, "[CurrentPlaceMonitor]Not allowed to use Location information, abort")
            return
        }
        if (!confirmRunningStatus(true)) {
            IaLog.w(LOG_TAG, "[CurrentPlaceMonitor] already started")
            return
        }

        registerPlaceProximityReceiver()
        mMainHandler.post {
            val time = System.currentTimeMillis()
            // Passes a cutoff 30 days (2,592,000,000 ms) before now to the database delete call.
            CurrentPlaceMonitorDataBase.getInstance(mContext).deleteCurrentPlaceLogList(time - MAX_LOG_KEEP_TIME)
        }
    }

    override fun stop() {
        IaLog.d(LOG_TAG, "[CurrentPlaceMonitor]stop")
        if (!confirmRunningStatus(false)) {
            IaLog.w(LOG_TAG, "[CurrentPlaceMonitor] not started yet")
            return
        }
        // Only the receiver is removed. Runnables it already posted stay queued and still run, and
        // mLastPlaceLogList keeps its content for comparisons after a restart.
        unregisterPlaceProximityReceiver()
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType? {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_MONITORING
    }

    companion object {
        var LOG_TAG = "RUNESTONE-CURRENT-PLACE-MONITOR"
        private val MAX_LOG_KEEP_TIME = TimeUnit.DAYS.toMillis(30L)

        /**
         * In both maps a lower point means a higher priority. getPlacePriorityPoint multiplies
         * category points by 1000, so registered-type points only break ties within one category.
         */
        private val PLACE_REGISTERED_PRIORITY_MAP: MutableMap<PlaceRegisteredType, Double> = HashMap()
        private val PLACE_CATEGORY_PRIORITY_MAP: MutableMap<PlaceCategory, Double> = HashMap()

        init {
            PLACE_REGISTERED_PRIORITY_MAP[PlaceRegisteredType.PLACE_INFORMATION] = 0.0
            PLACE_REGISTERED_PRIORITY_MAP[PlaceRegisteredType.ANALYZED_PLACE] = 1.0

            // CAR ranks first and UNKNOWN last. A category missing from this map scores
            // Double.MAX_VALUE and ranks below all of these.
            PLACE_CATEGORY_PRIORITY_MAP[PlaceCategory.CAR] = 0.0
            PLACE_CATEGORY_PRIORITY_MAP[PlaceCategory.OTHER] = 1.0
            PLACE_CATEGORY_PRIORITY_MAP[PlaceCategory.HOME] = 2.0
            PLACE_CATEGORY_PRIORITY_MAP[PlaceCategory.WORK] = 2.15
            PLACE_CATEGORY_PRIORITY_MAP[PlaceCategory.FREQUENTLY_VISITED] = 2.2
            PLACE_CATEGORY_PRIORITY_MAP[PlaceCategory.NEAR_HOME] = 2.3
            PLACE_CATEGORY_PRIORITY_MAP[PlaceCategory.NEAR_WORK] = 2.5
            PLACE_CATEGORY_PRIORITY_MAP[PlaceCategory.UNKNOWN] = 3.0
        }
    }

    internal inner class PlaceChangeReceiver : BroadcastReceiver() {
        /**
         * Time the last broadcast was actually processed, or -1 before the first one. Requests
         * stamped earlier than this are dropped.
         */
        var mLastHandledTime: Long = -1L

        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action == null) {
                return
            }
            // A missing extra yields -1. Such a broadcast is handled only while mLastHandledTime
            // is still -1.
            val requestTimestamp = intent.getLongExtra("timestamp", -1L)
            IaLog.d(LOG_TAG, "Action=" + intent.action + ", categories=" + intent.categories.toString()
                    + ", requestTimestamp=" + TimeUtils.getLocalDateTimeStr(requestTimestamp))

            // The one-second delay batches bursts. If both monitors fire at about T, the first
            // runnable sets mLastHandledTime to roughly T+1000. The second, stamped near T, is
            // then skipped.
            mMainHandler.postDelayed({
                if (requestTimestamp < mLastHandledTime) {
                    IaLog.d(LOG_TAG, "skip process by timestamp, lastHandledTime="
                            + TimeUtils.getLocalDateTimeStr(mLastHandledTime).toString() + ", requestTime="
                            + TimeUtils.getLocalDateTimeStr(requestTimestamp))
                    return@postDelayed
                }
                val time = System.currentTimeMillis()
                // Stamped before reading, so any queued request carrying an earlier timestamp is
                // skipped.
                mLastHandledTime = time

                val currentPlaceLogList = readCurrentPlace(mContext, time)
                val analyzedCurrentPlaceLogList = analyzeCurrentPlace(currentPlaceLogList, time)
                IaLog.d(LOG_TAG, "currentPlaceLogList=" + Arrays.toString(analyzedCurrentPlaceLogList.toTypedArray()))
                // Only categories are compared, so a new place id or confidence within the same
                // category is neither stored nor announced.
                if (!isPlaceChanged(analyzedCurrentPlaceLogList, mLastPlaceLogList)) {
                    IaLog.d(LOG_TAG, "[CurrentPlaceMonitor]no changes")
                    return@postDelayed
                }
                // The list is filled in place rather than reassigned, because init's load writes
                // into this same object.
                mLastPlaceLogList.clear()
                mLastPlaceLogList.addAll(analyzedCurrentPlaceLogList)
                CurrentPlaceMonitorDataBase.getInstance(mContext).insertCurrentPlaceLogList(analyzedCurrentPlaceLogList)
                AnalysisEventHelper.notifyContentChanged(mContext, CurrentPlaceMonitor::class.java)

            }, TimeUnit.SECONDS.toMillis(1L))

        }
    }

    private fun registerPlaceProximityReceiver() {
        AnalysisEventHelper.registerReceiver(
                mContext,
                "com.samsung.runestone.contextanalytics.analyzers.EVENT_CONTENT_CHANGED",
                AnalyzedPlaceMonitor::class.java,
                mPlaceChangeReceiver)

        AnalysisEventHelper.registerReceiver(
                mContext,
                "com.samsung.runestone.contextanalytics.analyzers.EVENT_CONTENT_CHANGED",
                NearPlaceMonitor::class.java,
                mPlaceChangeReceiver)
    }

    private fun unregisterPlaceProximityReceiver() {
        AnalysisEventHelper.unregisterReceiver(mContext, mPlaceChangeReceiver)
    }

    override fun analyze() {
        IaLog.d(LOG_TAG, "[CurrentPlaceMonitor]analyze")
    }

    /**
     * Returns the analyzed-place entries followed by the near-place entries, all marked
     * ANALYZED_PLACE. The same category can therefore appear once from the first source and
     * several times from the second.
     */
    fun readCurrentPlace(context: Context, currentTime: Long): ArrayList<CurrentPlaceLog> {
        val currentPlaceLogFromAnalyzedPlace = readCurrentPlaceFromAnalyzedPlaceMonitor(currentTime)
        for (currentPlaceLog in currentPlaceLogFromAnalyzedPlace) {
            IaLog.d(LOG_TAG, "[CurrentPlaceMonitor] currentPlaceLogFromAnalyzedPlace, $currentPlaceLog")
        }

        val currentPlaceLogFromNearPlace = readCurrentPlaceFromNearPlaceMonitor(currentTime)
        for (currentPlaceLog in currentPlaceLogFromNearPlace) {
            IaLog.d(LOG_TAG, "[CurrentPlaceMonitor]NearPlaceMonitor, $currentPlaceLog")
        }

        val currentPlaceLogFromInformationPlace = ArrayList<CurrentPlaceLog>()
        currentPlaceLogFromInformationPlace.addAll(currentPlaceLogFromAnalyzedPlace)
        currentPlaceLogFromInformationPlace.addAll(currentPlaceLogFromNearPlace)
        return currentPlaceLogFromInformationPlace
    }

    private fun readCurrentPlaceFromAnalyzedPlaceMonitor(currentTime: Long): List<CurrentPlaceLog> {
        val currentPlaceLogList = ArrayList<CurrentPlaceLog>()
        val placeGeofenceInfoList = ArrayList<PlaceGeofenceInfo>()

        // geo state "1" selects the places currently entered
        AnalyzedPlaceMonitorDataBase.getInstance(mContext)
                .readAnalyzedPlaceListByGeoState(placeGeofenceInfoList, 1.toString())
        val placeCategorySet: MutableSet<PlaceCategory> = HashSet<PlaceCategory>()

        // Keeps only the first geofence per category in the order the database returns them. For
        // example, two entered HOME geofences yield one HOME log carrying the first one's id and
        // confidence.
        for (placeGeofenceInfo in placeGeofenceInfoList) {
            val placeCategory = placeGeofenceInfo.placeCategory
            if (placeCategorySet.contains(placeCategory)) {
                continue
            }
            placeCategorySet.add(placeCategory)
            currentPlaceLogList.add(CurrentPlaceLog(placeCategory, PlaceRegisteredType.ANALYZED_PLACE,
                    placeGeofenceInfo.placeId, currentTime, placeGeofenceInfo.confidence))
        }
        return currentPlaceLogList
    }

    private fun readCurrentPlaceFromNearPlaceMonitor(currentTime: Long): List<CurrentPlaceLog> {
        val currentPlaceLogList = mutableListOf<CurrentPlaceLog>()
        val placeGeofenceInfoList = ArrayList<PlaceGeofenceInfo>()

        // Unlike the analyzed-place read, these entries are not de-duplicated by category.
        NearPlaceMonitorDataBase.getInstance(mContext).readNearPlaceMonitorWithOnlyEntered(placeGeofenceInfoList)
        for (placeGeofenceInfo in placeGeofenceInfoList) {
            val placeCategory = placeGeofenceInfo.placeCategory
            currentPlaceLogList.add(CurrentPlaceLog(placeCategory, PlaceRegisteredType.ANALYZED_PLACE,
                    placeGeofenceInfo.placeId, currentTime, placeGeofenceInfo.confidence))
        }
        return currentPlaceLogList
    }


    /**
     * Returns every entry that shares the best (lowest) priority point. Example: HOME analyzed
     * (2*1000+1 = 2001), WORK analyzed (about 2151) and CAR analyzed (1) yield only CAR. Two HOME
     * entries both at 2001 would both be kept.
     */
    fun analyzeCurrentPlace(currentPlaceLogList: ArrayList<CurrentPlaceLog>?, currentTime: Long): ArrayList<CurrentPlaceLog> {
        val currentPlaceLogListTopPriority = ArrayList<CurrentPlaceLog>()
        // No entered place is reported as one OUT_AND_ABOUT log with place id -1 and confidence
        // 1.0.
        if (currentPlaceLogList.isNullOrEmpty()) {
            currentPlaceLogListTopPriority.add(CurrentPlaceLog(PlaceCategory.OUT_AND_ABOUT, PlaceRegisteredType.ANALYZED_PLACE,
                    -1L, currentTime, 1.0f))
            return currentPlaceLogListTopPriority
        }

        // Sorting a copy leaves the caller's list in its original order.
        val placeLogList = ArrayList<CurrentPlaceLog>(currentPlaceLogList)

        placeLogList.sortWith(PlacePriorityComparator())

        // Starting at MAX_VALUE means the first sorted entry is always taken. Because the list is
        // ascending after that, the loop keeps the entries tied with the first point and stops at
        // the first larger one.
        var lastPriorityPoint = Double.MAX_VALUE
        for (placeLog in placeLogList) {
            val priorityPoint = getPlacePriorityPoint(placeLog)
            if (priorityPoint > lastPriorityPoint) {
                break
            }
            currentPlaceLogListTopPriority.add(placeLog)
            lastPriorityPoint = priorityPoint
        }
        if (currentPlaceLogListTopPriority.isEmpty()) {
            currentPlaceLogListTopPriority.add(CurrentPlaceLog(PlaceCategory.OUT_AND_ABOUT, PlaceRegisteredType.PLACE_INFORMATION,
                    -1L, currentTime, 1.0f))
        }

        return currentPlaceLogListTopPriority
    }

    fun isPlaceChanged(currentPlaceLogList: List<CurrentPlaceLog>, lastPlaceLogList: List<CurrentPlaceLog>): Boolean {
        // When the lengths differ, size alone decides; for example [HOME] against [HOME, HOME] is
        // a change.
        if (currentPlaceLogList.size != lastPlaceLogList.size) {
            return true
        }
        // Checks only that each current category appears somewhere in the last list, so repeats
        // are not counted. For example, [HOME, HOME] against [HOME, WORK] reports no change.
        for (currentLog in currentPlaceLogList) {
            var find = false
            for (lastLog in lastPlaceLogList) {
                if (currentLog.placeCategory === lastLog.placeCategory) {
                    find = true
                    break
                }
            }
            if (!find) {
                return true
            }
        }
        return false
    }

    /**
     * A null log, or a type or category missing from the maps, scores Double.MAX_VALUE. Such
     * entries sort last, yet they are still returned when every log has that score.
     */
    private fun getPlacePriorityPoint(currentPlaceLog: CurrentPlaceLog?): Double {
        if (currentPlaceLog == null ||
                !PLACE_REGISTERED_PRIORITY_MAP.containsKey(currentPlaceLog.registeredType) ||
                !PLACE_CATEGORY_PRIORITY_MAP.containsKey(currentPlaceLog.placeCategory)) {
            return Double.MAX_VALUE
        }

        val categoryPoint = PLACE_CATEGORY_PRIORITY_MAP[currentPlaceLog.placeCategory]!!
        val typePoint = PLACE_REGISTERED_PRIORITY_MAP[currentPlaceLog.registeredType]!!
        // Example: WORK via PLACE_INFORMATION is about 2.15*1000+0 = 2150, and via ANALYZED_PLACE
        // about 2151.
        return categoryPoint * 1000L + typePoint

    }

    /**
     * Orders ascending by priority point, so the highest-priority log comes first. Equal points
     * compare as 0, and sortWith keeps their relative order.
     */
    private inner class PlacePriorityComparator : Comparator<CurrentPlaceLog> {
        override fun compare(lhs: CurrentPlaceLog, rhs: CurrentPlaceLog): Int {
            return getPlacePriorityPoint(lhs).compareTo(getPlacePriorityPoint(rhs))
        }

    }
}

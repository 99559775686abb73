/*
 * Watches for content-changed broadcasts from six context monitors and turns the one that fired
 * into TPO context events for the app. On each broadcast, the monitor's latest record becomes the
 * trigger event. A snapshot of every subcategory is built and stored, the trigger events get a
 * recent location, and they are sent to the app. start() registers the shared receiver and queues
 * a purge of records older than 30 days; stop() unregisters it. All database work runs in
 * callbacks posted to mMainHandler.
 */
package com.samsung.android.watch.runestone.monitors

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.os.Handler
import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzer
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.dataModel.CountryInfo
import com.samsung.android.watch.runestone.dataModel.CurrentPlaceLog
import com.samsung.android.watch.runestone.dataModel.LocationLog
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.databaseManager.logging.LocationDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CommutingEventMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CommutingTimeEventMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CountryInfoMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CurrentPlaceMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.SleepTimeMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.TpoContextDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.WakeUpTimeMonitorDataBase
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.RunestoneUtils
import com.samsung.android.watch.runestone.utils.TimeUtils
import java.util.ArrayList
import java.util.concurrent.TimeUnit

/**
 * mMainHandler is nullable but is dereferenced with !! in start() and in every broadcast, so it
 * must be non-null by the time start() runs.
 */
class TpoAnalyzer(private val mContext: Context, private val mMainHandler: Handler?) : ContextAnalyzer() {

    /**
     * The same receiver instance goes to all six registrations and to the single unregister call
     * in stop().
     */
    private val mEventReceiver = EventReceiver()

    companion object {
        const val LOG_TAG = "RUNESTONE-TPO-ANALYZER"

        // 30 days is 2,592,000,000 ms, which start() subtracts from its own call time to get the
        // purge cutoff.
        private const val MAX_LOG_KEEP_DAYS: Long = 30
    }

    override fun init() {
        IaLog.d(LOG_TAG, "init")
    }

    override fun start() {
        IaLog.d(LOG_TAG, "[TpoAnalyzer] begin start")
        // When confirmRunningStatus(true) returns false, start() exits before registering, so the
        // receiver is not registered a second time.
        if (!confirmRunningStatus(true)) {
            IaLog.w(LOG_TAG, "[TpoAnalyzer] already started")
            return
        }
        registerReceiver()

        // The time is captured before posting, so the cutoff is relative to the start() call, not
        // to when the handler runs the callback. For example, a start at time T passes T minus 30
        // days to the delete call.
        val currentTime = System.currentTimeMillis()
        mMainHandler!!.post {
            // delete old log
            val startTime = currentTime - TimeUnit.DAYS.toMillis(MAX_LOG_KEEP_DAYS)
            TpoContextDataBase.getInstance(mContext).deleteTpoContextEventList(startTime)
        }
    }

    override fun stop() {
        IaLog.d(LOG_TAG, "[TpoAnalyzer] begin stop")
        if (!confirmRunningStatus(false)) {
            IaLog.w("RUNESTONE-SLEEP-TIME-EVENT-MONITOR", "[TpoAnalyzer] not started yet")
            return
        }
        // Only the receiver is removed; callbacks already posted to mMainHandler still run after
        // stop().
        unregisterReceiver()
    }

    override fun analyze() {
        IaLog.d(LOG_TAG, "analyze")
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALWAYS
    }

    /**
     * All six registrations share one action and differ only by monitor class. onReceive tells the
     * sources apart by matching the intent's first category against these same classes' simple
     * names.
     */
    private fun registerReceiver() {
        AnalysisEventHelper.registerReceiver(mContext, "com.samsung.runestone.contextanalytics.analyzers.EVENT_CONTENT_CHANGED",
                CurrentPlaceMonitor::class.java, mEventReceiver)
        AnalysisEventHelper.registerReceiver(mContext, "com.samsung.runestone.contextanalytics.analyzers.EVENT_CONTENT_CHANGED",
                CountryMonitor::class.java, mEventReceiver)
        AnalysisEventHelper.registerReceiver(mContext, "com.samsung.runestone.contextanalytics.analyzers.EVENT_CONTENT_CHANGED",
                SleepTimeEventMonitor::class.java, mEventReceiver)
        AnalysisEventHelper.registerReceiver(mContext, "com.samsung.runestone.contextanalytics.analyzers.EVENT_CONTENT_CHANGED",
                WakeupEventMonitor::class.java, mEventReceiver)
        AnalysisEventHelper.registerReceiver(mContext, "com.samsung.runestone.contextanalytics.analyzers.EVENT_CONTENT_CHANGED",
                CommutingEventMonitor::class.java, mEventReceiver)
        AnalysisEventHelper.registerReceiver(mContext, "com.samsung.runestone.contextanalytics.analyzers.EVENT_CONTENT_CHANGED",
                CommutingTimeEventMonitor::class.java, mEventReceiver)
    }

    private fun unregisterReceiver() {
        AnalysisEventHelper.unregisterReceiver(mContext, mEventReceiver)
    }

    /**
     * Reads the latest stored record for one subcategory and hands it to TpoEventGenerator, so the
     * list holds at most one event. A missing record, an empty result, a null from the generator,
     * or UNKNOWN (the else branch) all give an empty list.
     */
    internal fun createTpoContextEvent(tpoSubcategory: TpoContextEvent.TpoContext.Subcategory,
                                       currentTime: Long, isTriggerContext: Boolean): List<TpoContextEvent> {
        val resultList: MutableList<TpoContextEvent> = ArrayList()
        var tpoContextEvent: TpoContextEvent?
        when (tpoSubcategory) {
            TpoContextEvent.TpoContext.Subcategory.SLEEP_TIME -> {
                val sleepTimeEvent = SleepTimeMonitorDataBase.getInstance(mContext).readLatestSleepTimeEvent()
                tpoContextEvent = TpoEventGenerator.generateSleepTimeEventContext(sleepTimeEvent, currentTime, isTriggerContext)
                if (tpoContextEvent != null) resultList.add(tpoContextEvent)
            }
            TpoContextEvent.TpoContext.Subcategory.COMMUTING_TIME -> {
                val commutingTimeEvent = CommutingTimeEventMonitorDataBase.getInstance(mContext).readLatestCommutingTimeEvent()
                if (commutingTimeEvent != null) {
                    tpoContextEvent = TpoEventGenerator.generateCommutingTimeEventContext(commutingTimeEvent, currentTime, isTriggerContext)
                    if (tpoContextEvent != null) resultList.add(tpoContextEvent)
                }
            }
            TpoContextEvent.TpoContext.Subcategory.CURRENT_PLACE -> {
                val currentPlaceLogList = ArrayList<CurrentPlaceLog>()
                // The list is filled as an out-parameter, and only its first entry is used.
                CurrentPlaceMonitorDataBase.getInstance(mContext).readLatestPlaceLogList(currentPlaceLogList)
                if (currentPlaceLogList.isNotEmpty()) {
                    tpoContextEvent = TpoEventGenerator.generateCurrentPlaceContext(currentPlaceLogList[0], currentTime, isTriggerContext)
                    if (tpoContextEvent != null) resultList.add(tpoContextEvent)
                }
            }
            TpoContextEvent.TpoContext.Subcategory.COMMUTING -> {
                val commutingEvent = CommutingEventMonitorDataBase.getInstance(mContext).readLatestCommutingEvent()
                if (commutingEvent != null) {
                    tpoContextEvent = TpoEventGenerator.generateCommutingEventContext(commutingEvent, currentTime, isTriggerContext)
                    if (tpoContextEvent != null) resultList.add(tpoContextEvent)
                }
            }
            TpoContextEvent.TpoContext.Subcategory.WAKEUP -> {
                val wakeupEvent = WakeUpTimeMonitorDataBase.getInstance(mContext).dbMonitorReadLatestWakeupEvent()
                if (wakeupEvent != null) {
                    tpoContextEvent = TpoEventGenerator.generateWakeupContext(wakeupEvent, currentTime, isTriggerContext)
                    if (tpoContextEvent != null) resultList.add(tpoContextEvent)
                }
            }
            TpoContextEvent.TpoContext.Subcategory.COUNTRY_INFO -> {
                val countryInfoList = ArrayList<CountryInfo>()
                // At most one country record is requested, and only the first entry is used.
                CountryInfoMonitorDataBase.getInstance(mContext).readLastCountryInfo(countryInfoList, 1)
                if (countryInfoList.isNotEmpty()) {
                    tpoContextEvent = TpoEventGenerator.generateCountryInfoContext(countryInfoList[0], currentTime, isTriggerContext)
                    if (tpoContextEvent != null) resultList.add(tpoContextEvent)
                }
            }
            else -> {
            }
        }
        // Trigger events are flagged here regardless of what the generator did with
        // isTriggerContext.
        if (isTriggerContext) resultList.forEach { it.setTriggerContext(true) }
        return resultList
    }

    /**
     * Builds non-trigger events for every Subcategory value, including UNKNOWN, which adds
     * nothing. If only place and country records exist, the result has 2 events. The subcategory
     * that triggered the broadcast also appears here, as a separate non-trigger event.
     */
    internal fun analyzeSnapshot(currentTime: Long): List<TpoContextEvent> {
        val tpoEventList: MutableList<TpoContextEvent> = ArrayList()
        for (tpoSubcategory in TpoContextEvent.TpoContext.Subcategory.values()) {
            tpoEventList.addAll(createTpoContextEvent(tpoSubcategory, currentTime, false))
        }
        return tpoEventList
    }

    /**
     * Matches the category string exactly against monitor class simple names, so "CountryMonitor"
     * gives COUNTRY_INFO. A null or unmatched string gives UNKNOWN, which onReceive treats as
     * unsupported.
     */
    internal fun getSupportedTpoContextSubcategoryByIntentCategory(intentCategory: String?): TpoContextEvent.TpoContext.Subcategory {
        if (intentCategory == null) {
            return TpoContextEvent.TpoContext.Subcategory.UNKNOWN
        }
        val subcategory =
                if (intentCategory == SleepTimeEventMonitor::class.java.simpleName) {
                    TpoContextEvent.TpoContext.Subcategory.SLEEP_TIME
                } else if (intentCategory == CommutingTimeEventMonitor::class.java.simpleName) {
                    TpoContextEvent.TpoContext.Subcategory.COMMUTING_TIME
                } else if (intentCategory == CurrentPlaceMonitor::class.java.simpleName) {
                    TpoContextEvent.TpoContext.Subcategory.CURRENT_PLACE
                } else if (intentCategory == CountryMonitor::class.java.simpleName) {
                    TpoContextEvent.TpoContext.Subcategory.COUNTRY_INFO
                } else if (intentCategory == CommutingEventMonitor::class.java.simpleName) {
                    TpoContextEvent.TpoContext.Subcategory.COMMUTING
                } else if (intentCategory == WakeupEventMonitor::class.java.simpleName) {
                    TpoContextEvent.TpoContext.Subcategory.WAKEUP
                } else {
                    TpoContextEvent.TpoContext.Subcategory.UNKNOWN
                }
        IaLog.d(LOG_TAG, "Subcategory is $subcategory")
        return subcategory
    }

    /**
     * Copies coordinates from the location log of the last 10 minutes onto each event, changing
     * the event objects in place. If no location was logged in that window, the events keep
     * whatever coordinates they already had. The window uses its own clock reading, not the time
     * taken in onReceive.
     */
    fun fillLocationInfoForTriggerContext(tpoEventList: List<TpoContextEvent>) {
        val currentTime = TimeUtils.getCurrentTimeInMillisecond()
        val tenMinAgo = currentTime - TimeUnit.MINUTES.toMillis(10)
        val locationLog = ArrayList<LocationLog>()
        LocationDataBase.getInstance(mContext).readLocationLogListByTime(locationLog, tenMinAgo, currentTime)
        if (locationLog.isNotEmpty()) {
            // The last entry of the list read for the window supplies both latitude and longitude.
            val latitude = locationLog.last().mLatitude
            val longitude = locationLog.last().mLongitude
            tpoEventList.forEach {
                it.mLatitude = latitude
                it.mLongitude = longitude
            }
        }
    }

    inner class EventReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context, intent: Intent?) {
            // Intents without an action or without any category are ignored, since the category is
            // the only way to identify the source monitor.
            if (intent == null || intent.action == null || intent.categories == null || intent.categories.isEmpty()) {
                return
            }
            IaLog.d(LOG_TAG, "[TpoAnalyzer] Action=" + intent.action + ", categories=" + intent.categories.toString())
            // Only the first category returned by the set's iterator is used; any others are
            // ignored.
            val category = intent.categories.iterator().next()
            // The category is read before posting, so the posted callback uses only that string,
            // not the intent.
            mMainHandler!!.post {
                // This one timestamp is shared by the trigger events, the snapshot and the
                // database insert.
                val currentTime = System.currentTimeMillis()
                val tpoContextEventSet = TpoContextEvent.TpoContextEventSet()
                val tpoSubcategory = getSupportedTpoContextSubcategoryByIntentCategory(category)
                if (tpoSubcategory == TpoContextEvent.TpoContext.Subcategory.UNKNOWN) {
                    IaLog.d(LOG_TAG, "[TpoAnalyzer] Not Supported IntentCategory, category=$category")
                    return@post
                }
                val tpoEventList = createTpoContextEvent(tpoSubcategory, currentTime, true)
                // When the triggering monitor has nothing to report, no snapshot is built, nothing
                // is stored and nothing is sent.
                if (tpoEventList.isEmpty()) {
                    IaLog.d(LOG_TAG, "[TpoAnalyzer] Trigger event is empty")
                    return@post
                }
                tpoContextEventSet.addTriggerEvent(tpoEventList)
                tpoContextEventSet.addSnapshot(analyzeSnapshot(currentTime))
                IaLog.d(LOG_TAG, "[TpoAnalyzer] final tpo event list = " + tpoContextEventSet.toString())
                // Only the snapshot part of the set is passed for storage, as a mutable copy of
                // the map, together with the same timestamp.
                TpoContextDataBase.getInstance(mContext).insertTpoEventList(tpoContextEventSet.tpoSnapshot.toMutableMap(), currentTime)
                // Location is filled after the insert, so it reaches the trigger events that are
                // sent to the app.
                fillLocationInfoForTriggerContext(tpoEventList)
                RunestoneUtils.sendTriggerContextEventToApp(mContext, tpoEventList)
            }
        }
    }
}

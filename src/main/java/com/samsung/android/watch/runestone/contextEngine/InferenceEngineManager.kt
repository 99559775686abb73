/*
 * Builds one process-wide set of context analyzers and loggers that all share a single background
 * handler thread, and lets callers start, stop or run analysis on them. The companion holds the
 * singleton. getInstance(context) or initialize creates it on first use, the parameterless
 * getInstance only returns it, and terminate removes queued work, quits the looper and drops the
 * instance. Construction starts the thread, fills the map in a fixed order and calls init on each
 * entry, so every analyzer exists before any start, stop or analyze call. analyze times one pass
 * over all entries and stores a start log and a done log.
 */
package com.samsung.android.watch.runestone.contextEngine

import android.content.Context
import android.os.Handler
import android.os.HandlerThread

import com.samsung.android.watch.runestone.LogCollectorManager.AppUsageLogger
import com.samsung.android.watch.runestone.LogCollectorManager.LocationLogger
import com.samsung.android.watch.runestone.LogCollectorManager.SleepStatsLogger
import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzerLogDataBase
import com.samsung.android.watch.runestone.monitors.CommutingEventMonitor
import com.samsung.android.watch.runestone.monitors.CommutingTimeEventMonitor
import com.samsung.android.watch.runestone.monitors.AnalyzedPlaceMonitor
import com.samsung.android.watch.runestone.monitors.CountryMonitor
import com.samsung.android.watch.runestone.monitors.CurrentPlaceMonitor
import com.samsung.android.watch.runestone.monitors.NearPlaceMonitor
import com.samsung.android.watch.runestone.monitors.SleepTimeEventMonitor
import com.samsung.android.watch.runestone.monitors.TpoAnalyzer
import com.samsung.android.watch.runestone.monitors.WakeupEventMonitor
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

/**
 * The context engine provides methods to start and stop the context analyser.
 *
 * It must be instantiated with a provided context.
 *
 */
class InferenceEngineManager private constructor(context: Context) {

    companion object {
        /**
         * This flag is shared by the class rather than held per instance. The constructor resets
         * it to false, and the synchronized isRunning() reads it.
         */
        private var isRunning = false
        private fun setRunning(running: Boolean) {
            isRunning = running
        }

        @Synchronized
        fun isRunning(): Boolean {
            return isRunning
        }

        /**
         * Holds the singleton. It is null before the first creation and again after terminate,
         * which is why both getInstance variants return a nullable type.
         */
        private var sInstance: InferenceEngineManager? = null

        /**
         * Method used to get a singleton instance of this class
         *
         * @param context
         *          - application context
         * @return
         *          - InferenceEngineManager singleton instance
         */
        @Synchronized
        fun getInstance(context: Context): InferenceEngineManager? {
            // An instance is created only on the first call. Later calls ignore the context they
            // are given and return the existing instance, and @Synchronized stops two threads from
            // both creating one.
            if (sInstance == null) {
                sInstance = InferenceEngineManager(context)
            }
            return sInstance
        }

        /**
         * It is used for initializing the InferenceEngineManager
         *
         * @param context
         *          - app context
         *
         * @return
         *          - InferenceEngineManager singleton instance
         */
        @Synchronized
        fun initialize(context: Context): InferenceEngineManager? {
            // Behaves exactly like getInstance(context) and adds no setup of its own.
            return getInstance(context)
        }

        /**
         * Method to get instance of InferenceEngineManager
         *
         * @return
         *          - It returns existing instance
         */
        @Synchronized
        fun getInstance(): InferenceEngineManager? {
            // Never creates an instance. It returns null until getInstance(context) or initialize
            // has run, and again after terminate.
            return sInstance
        }

        /**
         * Terminates the context engine: clears pending work, quits the handler thread
         * and drops the singleton instance
         */
        @Synchronized
        fun terminate() {
            if (sInstance != null) {
                if (sInstance!!.mMainHandler != null) {
                    // Clearing every pending callback and message before quitting the looper means
                    // nothing already queued runs. Quitting the looper ends the handler thread.
                    sInstance!!.mMainHandler?.removeCallbacksAndMessages(null)
                    sInstance!!.mMainHandler?.looper?.quit()
                }
                // After this, a call to getInstance(context) builds a fresh instance with a new
                // thread and new analyzers.
                sInstance = null
            }
        }

    }

    val LOG_TAG = "RUNESTONE-INFERENCE-ENGINE"
    /**
     * LinkedHashMap keeps insertion order, so init, start, stop and analyze visit entries in the
     * order initAnalyzers adds them. Putting the same key again replaces the earlier analyzer.
     */
    private val mSupportedContextAnalyzerMap: MutableMap<context_analyzer_type, ContextAnalyzer> =
        LinkedHashMap()
    /**
     * Stores the application context rather than the context passed in by the caller.
     */
    var mContext: Context? = null
    /**
     * Bound to the looper of the thread started in the init block. Every analyzer receives this
     * same handler.
     */
    private val mMainHandler: Handler

    /**
     * Returns the analyzer registered for the given type
     *
     */
    @Synchronized
    fun getContextAnalyzer(analyzerType: context_analyzer_type): ContextAnalyzer? {
        // Returns null for a type that initAnalyzers did not register.
        return mSupportedContextAnalyzerMap[analyzerType]
    }

    /**
     * This method is used to start the context analyzer
     */
    @Synchronized
    fun contextEngineStart(type: ContextAnalyzerRunType) {
        IaLog.d(LOG_TAG, "contextEngineStart type = $type")
        // With CONTEXT_ANALYZER_RUN_TYPE_ALL every entry starts. Any other value starts only the
        // entries whose getAnalyzerType() equals it, and if none match the call does nothing.
        for (analyzer in mSupportedContextAnalyzerMap.values) {
            if (type == ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALL) {
                analyzer.start()
            } else {
                if (type == analyzer.getAnalyzerType()) {
                    analyzer.start()
                }
            }
        }
    }

    /**
     * This method is used to stop the context analyzer
     */
    @Synchronized
    fun contextEngineStop(type: ContextAnalyzerRunType) {
        IaLog.d(LOG_TAG, "contextEngineStop type = $type")
        // Uses the same selection as contextEngineStart: ALL stops every entry, and any other
        // value stops only the matching ones.
        for (analyzer in mSupportedContextAnalyzerMap.values) {
            if (type == ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALL) {
                analyzer.stop()
            } else {
                if (type == analyzer.getAnalyzerType()) {
                    analyzer.stop()
                }
            }
        }
    }

    /**
     * This method is used to add list of context analyzer in map
     */
    private fun initAnalyzers() {
        IaLog.d(LOG_TAG, "initAnalyzers")

        // Analyzer
        mSupportedContextAnalyzerMap[context_analyzer_type.TRIGGER_EVENT_ANALYZER] =
            AnalysisEventTrigger(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.TPO_ANALYZER] =
            TpoAnalyzer(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.SLEEP_PATTERN_ANALYZER] =
            SleepPatternAnalyzer(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.COMMUTING_EVENT_MONITOR] =
            CommutingEventMonitor(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.COMMUTING_TIME_EVENT_MONITOR] =
            CommutingTimeEventMonitor(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.COUNTRY_MONITOR] =
            CountryMonitor(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.NEAR_PLACE_MONITOR] =
            NearPlaceMonitor(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.ANALYZED_PLACE_MONITOR] =
            AnalyzedPlaceMonitor(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.CURRENT_PLACE_MONITOR] =
            CurrentPlaceMonitor(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.SLEEP_TIME_EVENT_MONITOR] =
            SleepTimeEventMonitor(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.WAKEUP_EVENT_MONITOR] =
            WakeupEventMonitor(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.APP_PREFERENCE_ANALYZER] =
            PreferenceAppsAnalyzer(mContext!!, mMainHandler)

        // Logger
        mSupportedContextAnalyzerMap[context_analyzer_type.APP_USAGE_LOGGER] =
            AppUsageLogger(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.LOCATION_LOGGER] =
            LocationLogger(mContext!!, mMainHandler)

        mSupportedContextAnalyzerMap[context_analyzer_type.SLEEP_STATS_LOGGER] =
            SleepStatsLogger(mContext!!, mMainHandler)


        // init runs only after every entry is in the map, and it runs in insertion order.
        mSupportedContextAnalyzerMap.values.forEach { it.init() }
    }

    fun analyze() {
        IaLog.d(LOG_TAG, "start analyzer")


        // The start time in milliseconds is stored in the start log and later subtracted to get
        // the duration.
        val start = TimeUtils.getCurrentTimeInMillisecond()
        AnalyzerLogDataBase.getInstance(mContext!!)
            .storeAnalysisStartLog("InferenceEngine analyser", start)


        // Runs each analyzer in turn on the calling thread, not on mMainHandler, and this method
        // is not synchronized. A slow analyzer therefore delays every later one as well as the
        // done log.
        mSupportedContextAnalyzerMap.values.forEach {
            it.analyze()
        }


        val end = TimeUtils.getCurrentTimeInMillisecond()
        val duration = end - start
        AnalyzerLogDataBase.getInstance(mContext!!)
            .storeAnalysisDoneLog("InferenceEngine analyser", duration, end)
        // Divides the duration in milliseconds by 1000 so the log shows seconds.
        IaLog.w(LOG_TAG, "run all analyzer Took ${(duration) / 1000}s.")

    }

    /**
     * Initialization hook; currently it only logs
     */
    private fun init(context: Context) {
        IaLog.d(LOG_TAG, "init")
    }

    /**
     * The order matters. The application context is set first, the thread is started before its
     * looper is handed to the Handler, and only then are the analyzers built, because they need
     * both the context and the handler. The second HandlerThread argument is the thread priority.
     */
    init {
        IaLog.i(LOG_TAG, "create InferenceEngineManager instance")
        mContext = context.applicationContext
        val mMainThread = HandlerThread("InferenceEngineManagerThread", 1)
        mMainThread.start()
        mMainHandler = Handler(mMainThread.looper)
        init(mContext!!)
        initAnalyzers()
        // Resets the shared flag whenever a new instance is constructed.
        isRunning=false
    }
}

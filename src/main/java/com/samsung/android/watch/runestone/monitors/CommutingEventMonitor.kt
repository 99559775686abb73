/*
 * Turns changes in the wearer's current place into a stored log of commuting events in
 * CommutingEventMonitorDataBase: to work, to home, finished and cancelled. When the place monitor
 * broadcasts a change, CurrentPlaceMonitorReceiver posts analyze onto mMainHandler. analyze
 * compares the newest place logs with mLastPlaceLogList, maps the HOME/WORK transition plus the
 * previous stored event to a new state, and checks commute starts against the day's confident
 * commuting pattern. A new commute gets a confidence from recent history and an RTC alarm at its
 * expiry; if that alarm fires while the commute is still the latest event, a cancelled event is
 * stored. start must run first, since it registers both receivers and loads place logs and
 * patterns on the handler; stop unregisters them.
 */
package com.samsung.android.watch.runestone.monitors

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.os.Build
import android.os.Handler

import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzer
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.dataModel.CommutingEvent
import com.samsung.android.watch.runestone.dataModel.CommutingEventState
import com.samsung.android.watch.runestone.dataModel.CommutingPatternInfo
import com.samsung.android.watch.runestone.dataModel.CommutingPlaceState
import com.samsung.android.watch.runestone.dataModel.CommutingTimeStats
import com.samsung.android.watch.runestone.dataModel.CurrentPlaceLog
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.AnalyzerLogDataBase
import com.samsung.android.watch.runestone.databaseManager.analytics.CommutingTimeDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CommutingEventMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.CurrentPlaceMonitorDataBase
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.Statistics
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.ArrayList
import java.util.LinkedHashMap
import java.util.concurrent.TimeUnit

/**
 * Runs as a monitoring-type ContextAnalyzer; the constructor only creates the receivers and empty
 * state, and nothing is read from storage until start.
 */
class CommutingEventMonitor(context: Context, mainHandler: Handler) : ContextAnalyzer() {

    companion object {
        private const val ALARM_REQUEST_CODE = 0
        private const val EXTRA_COMMUTING_STATE = "EXTRA_COMMUTING_STATE"
        private const val EXTRA_TIMESTAMP = "EXTRA_TIMESTAMP"
        /**
         * Lifetime of a FINISH_COMMUTING event: analyze stores it with an expiredTime 5 minutes
         * after the moment it was recorded.
         */
        private val EXPIRED_COMMUTING_STATE_TIME = TimeUnit.MINUTES.toMillis(5) // 5Min
        private val ALARM_TAG = CommutingEventMonitor::class.java.canonicalName + ".ALARM"
        /**
         * Look-back window in days for confidence: setCommutingConfidence reads events from the
         * last 30 days, and getSamplingDays caps its result at 31.
         */
        private const val ANALYSIS_COMMUTING_STATS_PERIOD_DAYS = 30L
        /**
         * start deletes stored commuting events older than this before any analysis runs.
         */
        private val MAX_LOG_KEEP_TIME = TimeUnit.DAYS.toMillis(30) // 30days
    }

    val LOG_TAG = "RUNESTONE-COMMUTING-EVENT-MONITOR"
    var mContext: Context
    private var mMainHandler: Handler
    private var mExpiredCommutingAlarmReceiver: ExpiredCommutingAlarmReceiver
    private val mCurrentPlaceMonitorReceiver: CurrentPlaceMonitorReceiver
    /**
     * Place logs seen at the previous analysis, first loaded in start; analyze diffs a fresh read
     * against it and then replaces it, so each transition is reported once.
     */
    private var mLastPlaceLogList: ArrayList<CurrentPlaceLog>
    /**
     * Confident pattern per day of week, filled by selectConfidentCommutingPatterns in start; days
     * without one have no key, so analyze gets null for them and rejects commute starts on those
     * days.
     */
    private var mCommutingPatternMapByDayOfWeek: Map<WeekType, CommutingPatternInfo>?

    init {
        mContext = context
        mMainHandler = mainHandler
        mContext = context
        mMainHandler = mainHandler
        mExpiredCommutingAlarmReceiver = ExpiredCommutingAlarmReceiver()
        mCurrentPlaceMonitorReceiver = CurrentPlaceMonitorReceiver()
        mLastPlaceLogList = ArrayList()
        mCommutingPatternMapByDayOfWeek = LinkedHashMap()
    }

    override fun init() {
        IaLog.d(LOG_TAG, "[CommutingEventMonitor] init")
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_MONITORING
    }

    override fun stop() {
        IaLog.d(LOG_TAG, "[CommutingEventMonitor] begin stop")
        // mContext.unregisterReceiver throws IllegalArgumentException for a receiver that is not
        // registered, so this guard matters when stop is called without a prior start.
        if (!confirmRunningStatus(false)) {
            IaLog.w(LOG_TAG, "[CommutingEventMonitor] not started yet")
            return
        }
        unregisterCurrentPlaceMonitorReceiver()
        mContext.unregisterReceiver(mExpiredCommutingAlarmReceiver)
    }

    override fun start() {
        IaLog.d(LOG_TAG, "[CommutingEventMonitor] begin start")
        if (!confirmRunningStatus(true)) {
            IaLog.w(LOG_TAG, "[CommutingEventMonitor] already started")
            return
        }

        registerCurrentPlaceMonitorReceiver()
        // From Android 13 a runtime receiver must declare its export flag; RECEIVER_NOT_EXPORTED
        // limits the alarm action to broadcasts from this app, and the alarm intent is
        // package-scoped to match.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(
                mExpiredCommutingAlarmReceiver,
                IntentFilter(ALARM_TAG),
                Context.RECEIVER_NOT_EXPORTED
            )
        } else {
            mContext.registerReceiver(mExpiredCommutingAlarmReceiver, IntentFilter(ALARM_TAG))
        }

        // Posted after the receivers are registered; analyze requests also go through
        // mMainHandler, so any posted later queue behind this load and see the loaded snapshot and
        // patterns.
        mMainHandler.post {
            val curTime = System.currentTimeMillis()
            // Closes a commute whose expiry alarm was missed while the monitor was stopped, before
            // any new analysis can build on it.
            checkAndAddMissingExpiredCommutingEvent(curTime)

            CurrentPlaceMonitorDataBase.getInstance(mContext)
                .readLatestPlaceLogList(mLastPlaceLogList)
            val commutingPatternList: MutableMap<WeekType, CommutingPatternInfo> =
                LinkedHashMap<WeekType, CommutingPatternInfo>()
            CommutingTimeDataBase.getInstance(mContext).readCommutingPatternMap(
                commutingPatternList
            )
            // Only confident patterns are kept, with the weekday/weekend fallback applied; the raw
            // map is discarded.
            mCommutingPatternMapByDayOfWeek = selectConfidentCommutingPatterns(commutingPatternList)

            CommutingEventMonitorDataBase.getInstance(mContext).deleteCommutingEventList(
                curTime - MAX_LOG_KEEP_TIME
            )
        }
    }

    /**
     * For each day from WeekType.getAllDaysOfWeek, keeps the day's own pattern if it is confident,
     * else the confident WEEKDAY or WEEKEND group pattern, else omits the day; e.g. a
     * non-confident MONDAY with a confident WEEKDAY entry maps MONDAY to the WEEKDAY pattern.
     */
    fun selectConfidentCommutingPatterns(commutingPatternInfoMap: Map<WeekType, CommutingPatternInfo>): Map<WeekType, CommutingPatternInfo> {
        val weekTypeArray = WeekType.getAllDaysOfWeek()

        val confidenceCommutingPatterns = mutableMapOf<WeekType, CommutingPatternInfo>()
        for (type in weekTypeArray) {
            val commutingPattern =
                selectConfidentCommutingPatternByDayOfWeek(commutingPatternInfoMap, type)
            if (commutingPattern != null) {
                IaLog.d(LOG_TAG, "confidence commuting pattern  = " + commutingPattern.toString())
                confidenceCommutingPatterns[type] = commutingPattern
            }
        }

        return confidenceCommutingPatterns
    }

    private fun selectConfidentCommutingPatternByDayOfWeek(
        commutingPatternInfoMap: Map<WeekType, CommutingPatternInfo?>?,
        dayOfWeek: WeekType
    ): CommutingPatternInfo? {
        // A null or empty map gives no pattern, and so does any dayOfWeek for which isDayOfWeek()
        // is false.
        if (commutingPatternInfoMap.isNullOrEmpty() || !dayOfWeek.isDayOfWeek()) {
            return null
        }

        val weekCommutingPattern = commutingPatternInfoMap[dayOfWeek]
        if (weekCommutingPattern != null && weekCommutingPattern.isConfident) {
            return weekCommutingPattern
        }

        // Saturday and Sunday fall back to the WEEKEND pattern; every other day falls back to
        // WEEKDAY.
        val weekCategory: WeekType =
            if (dayOfWeek == WeekType.SATURDAY || dayOfWeek == WeekType.SUNDAY) {
                WeekType.WEEKEND
            } else {
                WeekType.WEEKDAY
            }

        val pattern = commutingPatternInfoMap[weekCategory]
        if (pattern != null && pattern.isConfident) {
            return pattern
        }
        return null
    }

    private fun registerCurrentPlaceMonitorReceiver() {
        // Subscribes to the content-changed event that AnalysisEventHelper raises for
        // CurrentPlaceMonitor; each such event leads to one analyze call.
        AnalysisEventHelper.registerReceiver(
            mContext,
            "com.samsung.runestone.contextanalytics.analyzers.EVENT_CONTENT_CHANGED",
            CurrentPlaceMonitor::class.java,
            mCurrentPlaceMonitorReceiver
        )
    }

    private fun unregisterCurrentPlaceMonitorReceiver() {
        if (mContext == null) {
            return
        }
        AnalysisEventHelper.unregisterReceiver(mContext, mCurrentPlaceMonitorReceiver)
    }

    /**
     * Only hands off: the analysis itself runs later on mMainHandler, not inside onReceive.
     */
    inner class CurrentPlaceMonitorReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action == null || mMainHandler == null) {
                return
            }

            IaLog.d(LOG_TAG, "Action=" + intent.action)
            mMainHandler.post(Runnable { analyze() })
        }
    }

    /**
     * Receives the expiry alarm scheduled by setCommutingExpiredAlarm; an intent without the state
     * extra is ignored.
     */
    inner class ExpiredCommutingAlarmReceiver : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || mMainHandler == null) {
                return
            }
            val currentTime = System.currentTimeMillis()
            // currentTime is taken on receipt, so a cancelled event is stamped with the alarm
            // delivery time rather than the time the handler runs it.
            val commutingStateString = intent.getStringExtra(EXTRA_COMMUTING_STATE) ?: return
            val commutingEventState = CommutingEventState.fromString(commutingStateString)
            val timestamp = intent.getLongExtra(EXTRA_TIMESTAMP, -1)
            IaLog.d(LOG_TAG, "commutingEventState=$commutingEventState")
            IaLog.d(LOG_TAG, "timestamp=$timestamp")

            mMainHandler.post(Runnable {
                val lastCommuting: CommutingEvent? =
                    CommutingEventMonitorDataBase.getInstance(this@CommutingEventMonitor.mContext)
                        .readLatestCommutingEvent()
                // The commute counts as never completed only if it is still the latest stored
                // event with the same state and timestamp; e.g. TO_WORK at t=1000 followed by a
                // stored FINISH at t=2000 makes the alarm stale, and nothing is written.
                if (lastCommuting != null && lastCommuting.commutingEventState == commutingEventState
                    && lastCommuting.timestamp == timestamp
                ) {
                    this@CommutingEventMonitor.addCancelledCommutingEvent(currentTime)
                } else {
                    IaLog.d(
                        LOG_TAG,
                        "Triggered CommutingEvent state is not matched with the last commuting, last=$lastCommuting"
                    )
                }
            })
        }
    }

    override fun analyze() {
        IaLog.d(LOG_TAG, "[CommutingEventMonitor] analyze - start")
        val startTimeMillis = System.currentTimeMillis()
        AnalyzerLogDataBase.getInstance(mContext)
            .storeAnalysisStartLog("CommutingEventMonitor", startTimeMillis)

        // Fresh place logs; compared with the previous snapshot to detect a HOME/WORK transition.
        val placeLogList: ArrayList<CurrentPlaceLog> = ArrayList()
        CurrentPlaceMonitorDataBase.getInstance(mContext).readLatestPlaceLogList(placeLogList)
        val commutingPlaceState = extractCommutingPlaceState(mLastPlaceLogList, placeLogList)
        // The snapshot is replaced before the UNKNOWN early return, so an unchanged place never
        // re-triggers and a detected change is processed only once.
        mLastPlaceLogList = placeLogList
        IaLog.d(LOG_TAG, "CommutingPlaceState=$commutingPlaceState")
        if (commutingPlaceState == CommutingPlaceState.UNKNOWN) {
            return
        }

        var prevCommutingEvent: CommutingEvent? =
            CommutingEventMonitorDataBase.getInstance(mContext).readLatestCommutingEvent()
        // With no stored history a FINISH_COMMUTING placeholder, never written, is used: a first
        // WORK_IN or HOME_IN then maps to UNKNOWN, while HOME_OUT and WORK_OUT still start
        // commutes.
        if (prevCommutingEvent == null) {
            IaLog.d(LOG_TAG, "empty commuting event monitor data in db")
            prevCommutingEvent = CommutingEvent(
                CommutingEventState.FINISH_COMMUTING,
                startTimeMillis,
                0,
                -1f
            )
        }

        IaLog.d(LOG_TAG, "prevCommutingEvent= " + prevCommutingEvent.toString())

        val curCommutingState: CommutingEventState = getCurrentCommutingStateByPlace(
            prevCommutingEvent.commutingEventState, commutingPlaceState
        )
        IaLog.d(LOG_TAG, "current commuting category=$curCommutingState")

        var commutingPattern: CommutingPatternInfo? = null
        // Pattern for the day of week of the analysis start time; null when that day has no
        // confident pattern.
        if (mCommutingPatternMapByDayOfWeek != null) {
            commutingPattern =
                mCommutingPatternMapByDayOfWeek!![WeekType.getDayOfWeek(startTimeMillis)]
        }
        IaLog.d(LOG_TAG, "find right commuting pattern = $commutingPattern")

        var commutingEventState: CommutingEventState = curCommutingState
        // Commute starts must match the pattern's usual leaving time, otherwise they become
        // UNKNOWN and no event is written; with a null pattern they are always rejected.
        if (commutingEventState == CommutingEventState.COMMUTING_TO_HOME || commutingEventState == CommutingEventState.COMMUTING_TO_WORK) {
            val isSystemConfidentCommuting = isValidByCommutingPattern(
                commutingPattern,
                commutingEventState, startTimeMillis
            )
            IaLog.d(LOG_TAG, "isValid by CommutingPattern=$isSystemConfidentCommuting")
            if (!isSystemConfidentCommuting) {
                commutingEventState = CommutingEventState.UNKNOWN
            }
        }

        // UNKNOWN writes no event, but the analysis-done log below is still stored.
        when (commutingEventState) {
            CommutingEventState.COMMUTING_TO_WORK, CommutingEventState.COMMUTING_TO_HOME -> addNewCommutingEvent(
                commutingEventState,
                commutingPattern,
                startTimeMillis
            )

            CommutingEventState.FINISH_COMMUTING -> addFinishCommutingEvent(
                startTimeMillis,
                startTimeMillis + EXPIRED_COMMUTING_STATE_TIME
            )

            CommutingEventState.CANCELLED_COMMUTING -> addCancelledCommutingEvent(
                startTimeMillis
            )

            else -> {}
        }

        val endTimeMillis = System.currentTimeMillis()
        val analysisTakenTimeMillis = endTimeMillis - startTimeMillis
        IaLog.d(
            LOG_TAG,
            "analyze - end. Took ${analysisTakenTimeMillis.toFloat() / 1000}s."
        )
        AnalyzerLogDataBase.getInstance(mContext).storeAnalysisDoneLog(
            "CommutingEventMonitor",
            analysisTakenTimeMillis, endTimeMillis
        )
    }

    private fun addNewCommutingEvent(
        commutingEventState: CommutingEventState,
        commutingPattern: CommutingPatternInfo?, currentTime: Long
    ) {
        // Built with expiredTime 0, then updated before the alarm and insert; analyze only reaches
        // here after a non-null pattern passed validation, so the delay is always 1 to 4 hours.
        val curCommutingEvent = CommutingEvent(commutingEventState, currentTime, 0)
        // Confidence must be set before insertCommutingEvent, which stores the event as it stands.
        setCommutingConfidence(curCommutingEvent)
        curCommutingEvent.isEnoughSampling = curCommutingEvent.isEnoughSampling
        val expiredAlarmDelay = calcExpiredDelayTime(commutingEventState, commutingPattern)
        curCommutingEvent.expiredTime = currentTime + expiredAlarmDelay
        // The alarm carries the state and timestamp that ExpiredCommutingAlarmReceiver later
        // compares against the latest stored event.
        setCommutingExpiredAlarm(curCommutingEvent)
        insertCommutingEvent(curCommutingEvent)
    }

    private fun addFinishCommutingEvent(currentTime: Long, expiredTime: Long) {
        // Finish events are stored with confidence 1.0 and get no alarm.
        insertCommutingEvent(
            CommutingEvent(CommutingEventState.FINISH_COMMUTING, currentTime, expiredTime, 1.0f)
        )
    }

    /**
     * Shared by a place reversal found in analyze and by an expired alarm; stores confidence 1.0
     * and expiredTime 0.
     */
    fun addCancelledCommutingEvent(currentTime: Long) {
        insertCommutingEvent(
            CommutingEvent(CommutingEventState.CANCELLED_COMMUTING, currentTime, 0, 1.0f)
        )
    }

    private fun getCurrentCommutingStateByPlace(
        prevCommutingState: CommutingEventState,
        curPlaceState: CommutingPlaceState
    ): CommutingEventState {
        // Leaving home always starts a commute to work and leaving work a commute to home; an
        // arrival finishes a commute heading there, cancels one heading the other way
        // (COMMUTING_TO_HOME then WORK_IN gives CANCELLED_COMMUTING) and is UNKNOWN after a finish
        // or cancel.
        return when (curPlaceState) {
            CommutingPlaceState.HOME_OUT -> CommutingEventState.COMMUTING_TO_WORK
            CommutingPlaceState.WORK_OUT -> CommutingEventState.COMMUTING_TO_HOME
            CommutingPlaceState.WORK_IN -> if (prevCommutingState == CommutingEventState.COMMUTING_TO_WORK) {
                CommutingEventState.FINISH_COMMUTING
            } else if (prevCommutingState == CommutingEventState.COMMUTING_TO_HOME) {
                CommutingEventState.CANCELLED_COMMUTING
            } else {
                CommutingEventState.UNKNOWN
            }
            CommutingPlaceState.HOME_IN -> if (prevCommutingState == CommutingEventState.COMMUTING_TO_HOME) {
                CommutingEventState.FINISH_COMMUTING
            } else if (prevCommutingState == CommutingEventState.COMMUTING_TO_WORK) {
                CommutingEventState.CANCELLED_COMMUTING
            } else {
                CommutingEventState.UNKNOWN
            }
            CommutingPlaceState.UNKNOWN -> CommutingEventState.UNKNOWN
            else -> CommutingEventState.UNKNOWN
        }
    }

    private fun isValidByCommutingPattern(
        commutingPatternInfo: CommutingPatternInfo?,
        commutingEventState: CommutingEventState, currentTime: Long
    ): Boolean {
        IaLog.d(LOG_TAG, "[isValidByCommutingPattern] check valid pattern pattern = $commutingPatternInfo")
        // A commute state is accepted when LocalTime.isWithinTimeMargin finds the local time of
        // currentTime within this 3-hour margin of the pattern's base time; any other state
        // returns true.
        val AVAIL_CHECK_MARGIN_TIME = TimeUnit.HOURS.toMillis(3)
        if (commutingPatternInfo == null) {
            IaLog.w(LOG_TAG, "[isValidByCommutingPattern] commuting pattern is null")
            return false
        } else if (commutingEventState !== CommutingEventState.COMMUTING_TO_HOME && commutingEventState !== CommutingEventState.COMMUTING_TO_WORK) {
            IaLog.w(
                LOG_TAG,
                "[isValidByCommutingPattern] not the right commuting state = $commutingEventState"
            )
            return true
        } else {
            IaLog.d(LOG_TAG, "[isValidByCommutingPattern] "+commutingEventState+", currentTime="+currentTime)
            var currentLocalTime = LocalTime(0)
            val baseTime: LocalTime
            // A commute to work is checked against homeOutTime, a commute to home against
            // workOutTime.
            if (commutingEventState === CommutingEventState.COMMUTING_TO_WORK) {
                baseTime = commutingPatternInfo.homeOutTime
            } else if (commutingEventState === CommutingEventState.COMMUTING_TO_HOME) {
                baseTime = commutingPatternInfo.workOutTime
            } else {
                return false
            }
            IaLog.d(LOG_TAG, "baseTime=$baseTime")
            currentLocalTime = LocalTime.fromDateTime(currentTime)
            IaLog.d(LOG_TAG, "currentLocalTime = $currentLocalTime")
            return LocalTime.isWithinTimeMargin(
                baseTime,
                AVAIL_CHECK_MARGIN_TIME,
                currentLocalTime
            )
        }
    }

    private fun extractCommutingPlaceState(
        prevPlaceLogList: List<CurrentPlaceLog>,
        curPlaceLogList: List<CurrentPlaceLog>
    ): CommutingPlaceState {
        // From each list, takes the category of the first HOME or WORK entry in list order,
        // defaulting to OUT_AND_ABOUT when there is none.
        var prevPlaceCategory: PlaceCategory = PlaceCategory.OUT_AND_ABOUT
        for (log in prevPlaceLogList) {
            if (log.placeCategory == PlaceCategory.HOME || log.placeCategory == PlaceCategory.WORK) {
                prevPlaceCategory = log.placeCategory
                break
            }
        }

        var curPlaceCategory: PlaceCategory = PlaceCategory.OUT_AND_ABOUT
        for (log in curPlaceLogList) {
            if (log.placeCategory == PlaceCategory.HOME || log.placeCategory == PlaceCategory.WORK) {
                curPlaceCategory = log.placeCategory
                break
            }
        }

        // Branch order decides direct moves: WORK to HOME hits the first branch as HOME_IN, and
        // HOME to WORK is excluded from HOME_OUT and becomes WORK_IN; the same category on both
        // sides gives UNKNOWN.
        val commutingPlaceState: CommutingPlaceState =
            if (prevPlaceCategory !== PlaceCategory.HOME && curPlaceCategory === PlaceCategory.HOME) {
                CommutingPlaceState.HOME_IN
            } else if (prevPlaceCategory === PlaceCategory.HOME && curPlaceCategory !== PlaceCategory.HOME
                && curPlaceCategory !== PlaceCategory.WORK
            ) {
                CommutingPlaceState.HOME_OUT
            } else if (prevPlaceCategory !== PlaceCategory.WORK && curPlaceCategory === PlaceCategory.WORK) {
                CommutingPlaceState.WORK_IN
            } else if (prevPlaceCategory === PlaceCategory.WORK && curPlaceCategory !== PlaceCategory.WORK) {
                CommutingPlaceState.WORK_OUT
            } else {
                CommutingPlaceState.UNKNOWN
            }

        return commutingPlaceState
    }

    private fun setCommutingConfidence(commutingEvent: CommutingEvent) {
        val commutingEventState = commutingEvent.commutingEventState
        if (commutingEventState != CommutingEventState.COMMUTING_TO_HOME && commutingEventState != CommutingEventState.COMMUTING_TO_WORK) {
            return
        }
        // The watch keeps no commuting time stats of its own: the commutes it recorded in the
        // last ANALYSIS_COMMUTING_STATS_PERIOD_DAYS days, oldest first, give the sampling days.
        val currentTime = commutingEvent.timestamp
        val commutingEventList = ArrayList<CommutingEvent>()
        CommutingEventMonitorDataBase.getInstance(mContext).readCommutingEventList(
            commutingEventList, "timestamp >= ?",
            arrayOf((currentTime - TimeUnit.DAYS.toMillis(ANALYSIS_COMMUTING_STATS_PERIOD_DAYS)).toString()),
            "timestamp ASC", ""
        )
        // Only timestamps feed the stats; the -1 fields are unused here, and getSamplingDays reads
        // homeOutTime of the first, oldest entry.
        val commutingTimeStatsList = commutingEventList.map { CommutingTimeStats(it.timestamp, -1, -1, -1, currentTime) }
        // E.g. if getDateIntervalInDays gives 10 between the oldest event and now, samplingDays is
        // 11.
        val samplingDays = getSamplingDays(currentTime, commutingTimeStatsList, ANALYSIS_COMMUTING_STATS_PERIOD_DAYS)
        // Confidence comes from Statistics.getConfidenceWithSamplingDays with the 30-day period
        // and the sampling days found.
        commutingEvent.confidence = Statistics.getConfidenceWithSamplingDays(
            ANALYSIS_COMMUTING_STATS_PERIOD_DAYS.toInt(), samplingDays.toInt()
        ).toFloat()
        // getSamplingDays returns at most 31, so this is true only when the oldest event in the
        // window is at least 30 date steps back.
        commutingEvent.isEnoughSampling = samplingDays > ANALYSIS_COMMUTING_STATS_PERIOD_DAYS
    }

    private fun getSamplingDays(
        currentTime: Long,
        commutingTimeStatsList: List<CommutingTimeStats>?, requestedSamplingDays: Long
    ): Long {
        // No events means 0 sampling days.
        if (commutingTimeStatsList == null || commutingTimeStatsList.isEmpty()) {
            return 0
        }
        val startTime: Long = commutingTimeStatsList[0].homeOutTime
        // Counts inclusive days from the first entry to currentTime, relying on the list being
        // oldest first.
        val samplingDays = TimeUtils.getDateIntervalInDays(startTime, currentTime) + 1L

        // E.g. an interval of 40 days gives 41, capped here to 31.
        if (samplingDays >= requestedSamplingDays + 1) {
            // Prevent to use all stored logs. Use only the latest requested days
            return requestedSamplingDays + 1
        }
        return samplingDays
    }

    private fun calcExpiredDelayTime(
        commutingEventState: CommutingEventState,
        commutingPattern: CommutingPatternInfo?
    ): Long {
        val MIN_EXPIRED_TIME = TimeUnit.HOURS.toMillis(1)
        val MAX_EXPIRED_TIME = TimeUnit.HOURS.toMillis(4)
        val MIN_COMMUTING_TIME = MIN_EXPIRED_TIME
        val MAX_COMMUTING_TIME = MAX_EXPIRED_TIME
        val COMMUTING_EXPIRED_STATIC_ERROR_TIME_RATIO = 3.0

        // Returns 0 for non-commute states or when no pattern exists.
        if ((commutingEventState !== CommutingEventState.COMMUTING_TO_HOME
                    && commutingEventState !== CommutingEventState.COMMUTING_TO_WORK)
            || commutingPattern == null
        ) {
            return 0
        }
        var diffTime: Long = 0
        if (commutingEventState === CommutingEventState.COMMUTING_TO_WORK) {
            val homeOutTime: LocalTime = commutingPattern.homeOutTime
            val workInTime: LocalTime = commutingPattern.workInTime
            diffTime = workInTime.diffFrom(homeOutTime).timeInMillis
        } else if (commutingEventState === CommutingEventState.COMMUTING_TO_HOME) {
            val workOutTime: LocalTime = commutingPattern.workOutTime
            val homeInTime: LocalTime = commutingPattern.homeInTime
            diffTime = homeInTime.diffFrom(workOutTime).timeInMillis
        }
        // Expiry is three times the pattern's travel time, clamped to 1 to 4 hours: 40 minutes
        // gives 120 minutes, 15 minutes gives 45 raised to 60, and 100 minutes gives 300 cut to
        // 240.
        var expiredTime =
            (diffTime * COMMUTING_EXPIRED_STATIC_ERROR_TIME_RATIO).toLong()
        expiredTime = Math.max(expiredTime, MIN_COMMUTING_TIME)
        expiredTime = Math.min(expiredTime, MAX_COMMUTING_TIME)
        return expiredTime
    }

    private fun setCommutingExpiredAlarm(commutingEvent: CommutingEvent?) {
        if (commutingEvent == null) {
            return
        }

        // Action ALARM_TAG and the package name match the non-exported receiver registered in
        // start.
        val myIntent = Intent(ALARM_TAG)
        myIntent.setPackage(mContext.packageName)
        myIntent.putExtra(EXTRA_COMMUTING_STATE, commutingEvent.commutingEventState.toString())
        myIntent.putExtra(EXTRA_TIMESTAMP, commutingEvent.timestamp)
        // Intent equality ignores extras, so the fixed request code with FLAG_UPDATE_CURRENT
        // returns the same PendingIntent with fresh extras; setting it replaces any earlier
        // commute's alarm, leaving only the latest commute with a pending expiry.
        val pendingIntent = PendingIntent.getBroadcast(
            mContext, ALARM_REQUEST_CODE, myIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )

        val alarmManager: AlarmManager = mContext
            .getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // An RTC alarm does not wake the device; it is delivered once the device is awake after
        // expiredTime.
        alarmManager[AlarmManager.RTC, commutingEvent.expiredTime] = pendingIntent
        IaLog.d(LOG_TAG,"Alarm is set, $commutingEvent")
    }

    private fun cancelCommutingExpiredAlarm() {
        val alarmManager: AlarmManager = mContext
            .getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // Rebuilds an intent equal to the alarm's (same action, package and request code) so the
        // lookup finds the scheduled PendingIntent; cancelling both removes the alarm and the
        // PendingIntent itself.
        val myIntent = Intent(ALARM_TAG)
        myIntent.setPackage(mContext.packageName)
        val pendingIntent = PendingIntent.getBroadcast(
            mContext, ALARM_REQUEST_CODE, myIntent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE
        )
        alarmManager.cancel(pendingIntent)
        pendingIntent.cancel()
    }

    private fun checkAndAddMissingExpiredCommutingEvent(curTime: Long) {
        val latestCommutingEvent = CommutingEventMonitorDataBase.getInstance(mContext)
            .readLatestCommutingEvent()

        if (latestCommutingEvent == null) {
            IaLog.w(
                LOG_TAG,
                "[checkAndAddMissingExpiredCommutingEvent] no commuting event in table"
            )
            return
        }

        // An open commute past its expiredTime means its alarm was never handled, since handling
        // would have made a cancelled event the latest; e.g. TO_WORK expiring at 09:00 with start
        // at 10:00 stores a cancel stamped 10:00.
        if ((latestCommutingEvent.mCommutingEventState === CommutingEventState.COMMUTING_TO_HOME
                    || latestCommutingEvent.mCommutingEventState === CommutingEventState.COMMUTING_TO_WORK) && curTime >= latestCommutingEvent.expiredTime
        ) {
            // add cancelled commuting event
            val cancelledEvent =
                CommutingEvent(CommutingEventState.CANCELLED_COMMUTING, curTime, 0, 1.0f)
            // Written straight to the database, so unlike insertCommutingEvent no content-changed
            // notification is sent.
            CommutingEventMonitorDataBase.getInstance(mContext)
                .insertCommutingEvent(cancelledEvent)
        }
    }

    private fun insertCommutingEvent(commutingEvent: CommutingEvent?) {
        if (commutingEvent == null) {
            return
        }

        CommutingEventMonitorDataBase.getInstance(mContext).insertCommutingEvent(commutingEvent)
        // Each stored event is announced as a content change for CommutingEventMonitor through
        // AnalysisEventHelper.
        AnalysisEventHelper.notifyContentChanged(mContext, CommutingEventMonitor::class.java)
        IaLog.d(LOG_TAG,"new commutingEvent is added, $commutingEvent")
    }
}

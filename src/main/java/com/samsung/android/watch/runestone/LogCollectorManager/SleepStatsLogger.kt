/*
 * Turns sleep-detector sensor events into sleep records. init gets the shared sleep sensor manager
 * and registers this object as its listener, start notes the start time and starts the sensor, and
 * stop stops it. On a SLEEP event, a record is stored and its bed time is saved to preferences. On
 * GETUP, that record is looked up by the saved bed time, completed if the wake time is within 14
 * hours, and the wake time is sent as a local broadcast. start must follow init, because
 * mSleepSensor is null until init runs and the ?. calls would do nothing.
 */
package com.samsung.android.watch.runestone.LogCollectorManager

import android.content.Context
import android.content.Intent
import android.os.Bundle
import android.os.Handler

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.samsung.android.hardware.sensormanager.SemSleepDetectorSensorParam.Status
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzer
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.dataModel.SleepTimeStats
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.SleepTimeDataBase
import com.samsung.android.watch.runestone.sensor.RunestoneSleepSensorManager
import com.samsung.android.watch.runestone.sensor.sleepSensorEventListener
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.concurrent.TimeUnit

class SleepStatsLogger(context: Context, mainHandler: Handler) : ContextAnalyzer(), DataLogger, sleepSensorEventListener {
    val LOG_TAG = "RUNESTONE-SLEEP-STATS-LOGGER"
    private val mContext:Context = context
    private val mMainHandler:Handler = mainHandler
    private var mSleepSensor:RunestoneSleepSensorManager? = null
    /**
     * Set in start and used to drop events from the first two minutes. It stays 0 before start, so
     * events arriving earlier pass that check.
     */
    private var mLoggerStartTime: Long = 0

    override fun init() {
        IaLog.i(LOG_TAG, "init")
        mSleepSensor = RunestoneSleepSensorManager.getInstance(mContext)
        // The listener is added here, not in start, and stop only stops the sensor.
        mSleepSensor?.addListener(this)
    }

    override fun start() {
        IaLog.i(LOG_TAG, "start")
        if (!confirmRunningStatus(true)) {
            IaLog.w(LOG_TAG, "[SleepStatsLogger] already started")
            return
        }

        // Set before the sensor starts, so the two-minute window is measured from this point.
        mLoggerStartTime = TimeUtils.getCurrentTimeInMillisecond()
        mSleepSensor?.startSleepSensor()
    }

    override fun stop() {
        IaLog.i(LOG_TAG, "stop")
        if (!confirmRunningStatus(false)) {
            IaLog.w(LOG_TAG, "[SleepStatsLogger] not started yet")
            return
        }
        mSleepSensor?.stopSleepSensor()
    }

    override fun analyze() {
        IaLog.i(LOG_TAG, "analyze")
    }

    override fun flush() {
        IaLog.i(LOG_TAG, "flush")
    }

    override fun sleepSensorEventChanged(status: Status, delay: Long) {
        IaLog.i(LOG_TAG, "sleepSensorEventChanged, status:$status, delay: $delay")
        val currentTimeMillis = TimeUtils.getCurrentTimeInMillisecond()
        // For example, with start at 1_000_000 and an event at 1_090_000, 90_000 is below 120_000,
        // so the event is ignored.
        if (currentTimeMillis - mLoggerStartTime < TimeUnit.MINUTES.toMillis(2)) {
            IaLog.f(LOG_TAG, "sensor event received when just registered, ignore")
            return
        }

        if (status == Status.SLEEP) {
            IaLog.d(LOG_TAG, "it's go to sleep")
            // delay is subtracted in seconds before scaling to millis, so the result has
            // whole-second precision. For example, now at 5_000 s with a delay of 600 gives
            // 4_400_000 ms.
            val bedTime = (TimeUtils.getCurrentTimeInSecond() - delay) * 1000
            val sleepTimeStats = SleepTimeStats(TimeUtils.getCurrentTimeInMillisecond(), true, bedTime, bedTime)
            // The saved bed time is the key that the later GETUP uses to find this record through
            // readSleepTimeStatsListByTime.
            PreferenceKeyManager.setSleepDetectorLstestSleepTimeToPreference(mContext,bedTime)
            SleepTimeDataBase.getInstance(mContext)
                    .insertSleepTimeStats(sleepTimeStats)
            IaLog.f(LOG_TAG,"bedTime: $bedTime")
            IaLog.f(LOG_TAG,"weekType: " + WeekType.getDayOfWeek(bedTime))
        } else if (status == Status.GETUP) {
            IaLog.d(LOG_TAG, "it's wakeup")
            val wakeupTime = (TimeUtils.getCurrentTimeInSecond() - delay) * 1000
            IaLog.f(LOG_TAG,"wakeupTime: $wakeupTime")
            val lastestSleepTime = PreferenceKeyManager.getSleepDetectorLstestSleepTimeFromPreference(mContext)
            val sleepTimeStats = SleepTimeDataBase.getInstance(mContext)
                    .readSleepTimeStatsListByTime(lastestSleepTime)
            // The record is completed only if it was found, is still flagged mIgnoreSleep, and the
            // wake time is under 14 hours after its start. For example, a wake 15 hours after
            // start leaves the record flagged and its end unchanged.
            if ((null != sleepTimeStats) && sleepTimeStats.mIgnoreSleep && (wakeupTime-sleepTimeStats.startTime) < TimeUnit.HOURS.toMillis(14)) {
                sleepTimeStats.endTime = wakeupTime
                sleepTimeStats.ignoreSleep = false
                sleepTimeStats.analyzedTime = TimeUtils.getCurrentTimeInMillisecond()
                SleepTimeDataBase.getInstance(mContext).updateSleepTimeStatsById(sleepTimeStats)
            }
            // The broadcast is sent whether or not a record was updated, and it stays within this
            // app's process.
            val intent = Intent("com.samsung.runestone.sleep.sensor.WAKEUP")
            val bundle = Bundle()
            bundle.putLong("Wakeup_Time", wakeupTime)
            intent.putExtras(bundle)
            // Under intent-filter matching, a receiver's filter must list this category, the
            // simple class name, in order to receive the intent.
            intent.addCategory(RunestoneSleepSensorManager::class.java.simpleName)
            LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
        } else {
            // Statuses other than SLEEP and GETUP are only logged.
            IaLog.e(LOG_TAG, "unknown status: $status")
        }
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALWAYS
    }
}

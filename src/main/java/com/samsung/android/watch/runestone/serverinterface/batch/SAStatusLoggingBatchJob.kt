/*
 * Keeps one shared instance that, once started, reacts to each screen-off broadcast by enqueueing
 * UpdateSALogTask work when no logging time is stored yet or the stored one is more than 7 days
 * old. start saves the context and registers the receiver, and stop unregisters it, guarded by
 * mIsRunning. The condition reads the preference with the broadcast's context, while the intent
 * and enqueueing use mContext.
 */
package com.samsung.android.watch.runestone.serverinterface.batch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.samsung.android.watch.runestone.serverinterface.batch.task.UpdateSALogTask
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.concurrent.TimeUnit

class SAStatusLoggingBatchJob {
    val LOG_TAG = "RUNESTONE-SA-LOGGING-STATUS-JOB"
    var mContext: Context? = null
    /**
     * One receiver object per instance, so stop unregisters the same object that start registered.
     */
    val mBroadcastReceiver = screenOffReceiver()

    /**
     * Keeps start and stop paired, so the receiver is neither registered twice nor unregistered
     * when it is not registered.
     */
    var mIsRunning = false
    private constructor() {}

    companion object {
        private var sInstance: SAStatusLoggingBatchJob? = null

        @Synchronized
        fun getInstance(): SAStatusLoggingBatchJob {
            // Lazily created; the lock ensures only one instance exists even if first calls race.
            sInstance = sInstance ?: SAStatusLoggingBatchJob()
            return sInstance!!
        }
    }

    fun start(context: Context) {
        IaLog.d(LOG_TAG, "SAStatusLoggingBatchJob start")
        if (mIsRunning) {
            IaLog.d(LOG_TAG, "SAStatusLoggingBatchJob already started")
            return
        }

        mIsRunning = true
        // Assigned before registering, so onReceive can rely on mContext being non-null; stop
        // keeps the old value.
        mContext = context
        registerBroadcastReceiver(context)
    }

    fun stop(context: Context) {
        IaLog.d(LOG_TAG, "SAStatusLoggingBatchJob stop")

        if (!mIsRunning) {
            IaLog.w(LOG_TAG, "SAStatusLoggingBatchJob not started yet")
            return
        }

        mIsRunning = false
        unregisterBroadcastReceiver(context)
    }

    fun registerBroadcastReceiver(context: Context) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        context.registerReceiver(mBroadcastReceiver, intentFilter)
    }

    fun unregisterBroadcastReceiver(context: Context) {
        context.unregisterReceiver(mBroadcastReceiver)
    }
    /**
     * screen off broadcast intent condition is
     * 1: first time
     * 2: after 7 day or more from last updateTime
     */
    fun isConditionSatisfied(context: Context): Boolean {
        val lastUpdateTimeInMillisecond =
            PreferenceKeyManager.getSAStatusLoggingTimeFromPreference(context)
        // Unlike the policy and status jobs, a missing time (-1) counts as due, so the first
        // screen-off after start enqueues work.
        if (lastUpdateTimeInMillisecond == -1L) {
            IaLog.d(LOG_TAG, "it's first time to do sa status logging")
            return true
        }
        val currentTime = TimeUtils.getCurrentTimeInMillisecond()
        // Negative if the clock moved back past the stored time.
        val diff = currentTime - lastUpdateTimeInMillisecond
        IaLog.d(
            LOG_TAG,
            "currentTime: $currentTime lastUpdateTime: $lastUpdateTimeInMillisecond diff: $diff"
        )
        // False only within 168 h (604,800,000 ms) inclusive with the clock not gone back. For
        // example, a diff of 604,800,000 returns false, and a diff of -1 returns true because
        // currentTime is below the stored time.
        if (diff <= TimeUnit.HOURS.toMillis(JobSchedulerConstants.PeriodInHour.JOB_SA_STATUS_LOGGING_TIME) &&
            currentTime >= lastUpdateTimeInMillisecond
        ) {
            IaLog.d(LOG_TAG, "isConditionSatisfied : FALSE")
            return false
        }
        IaLog.w(LOG_TAG, "isConditionSatisfied : TRUE")
        return true
    }

    inner class screenOffReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action == null) {
                return
            }
            IaLog.d(LOG_TAG, "Action = ${intent.action}}")

            // Reruns on every screen-off, so work is enqueued on each one while the condition
            // keeps holding.
            if (isConditionSatisfied(context!!)) {
                IaLog.d(LOG_TAG, "satisfy condition, enque sa status logging task")
                val broadcastIntent = Intent(mContext, UpdateSALogTask::class.java)
                UpdateSALogTask.enqueWork(mContext!!, broadcastIntent)
            } else {
                IaLog.d(LOG_TAG, "unsatisfied condition, do nothing")
                // Do nothing
            }
        }
    }
}

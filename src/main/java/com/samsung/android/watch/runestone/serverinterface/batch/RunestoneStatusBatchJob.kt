/*
 * Keeps one shared instance that, once started, checks on every screen-off broadcast whether the
 * stored status update time is more than 12 hours old, and if so enqueues
 * UpdateRunestoneStatusTask work. start records the context and registers the receiver, and stop
 * unregisters it, with mIsRunning keeping the two calls paired. The check reads the preference
 * through the broadcast's context, but the work is enqueued through the mContext kept by start.
 */
package com.samsung.android.watch.runestone.serverinterface.batch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.samsung.android.watch.runestone.serverinterface.batch.task.UpdateRunestoneStatusTask
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.concurrent.TimeUnit

class RunestoneStatusBatchJob {
    val LOG_TAG = "RUNESTONE-UPDATE-STATUS-JOB"
    var mContext: Context? = null
    val mUpdateStatusBroadcastReceiver = UpdateRunestoneStatusReceiver()

    /**
     * Stops a second start from registering again, and stops an unmatched stop from unregistering
     * a receiver that is not registered, which Android rejects.
     */
    var mIsRunning = false
    private constructor()

    companion object {
        private var sInstance: RunestoneStatusBatchJob? = null

        @Synchronized
        fun getInstance(): RunestoneStatusBatchJob {
            // Built on the first call; the lock keeps concurrent first callers on one instance.
            sInstance = sInstance ?: RunestoneStatusBatchJob()
            return sInstance!!
        }
    }

    fun start(context: Context) {
        IaLog.d(LOG_TAG, "RunestoneStatusBatchJob start")
        if (mIsRunning) {
            IaLog.d(LOG_TAG, "RunestoneStatusBatchJob already started")
            return
        }

        mIsRunning = true
        // Both flags are set before registration, so the receiver always finds mContext filled in;
        // stop does not clear it.
        mContext = context
        registerBroadcastReceiver(context)
    }

    fun stop(context: Context) {
        IaLog.d(LOG_TAG, "RunestoneStatusBatchJob stop")

        if (!mIsRunning) {
            IaLog.w(LOG_TAG, "RunestoneStatusBatchJob not started yet")
            return
        }

        mIsRunning = false
        unregisterBroadcastReceiver(context)
    }

    fun registerBroadcastReceiver(context: Context) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        context.registerReceiver(mUpdateStatusBroadcastReceiver, intentFilter)
    }

    fun unregisterBroadcastReceiver(context: Context) {
        context.unregisterReceiver(mUpdateStatusBroadcastReceiver)
    }
    /**
     * Update Status job condition is
     * 1: after 12 hour or more from last updateTime
     */
    fun isUpdateStatusCondition(context: Context): Boolean {
        val lastUpdateTimeInMillisecond =
            PreferenceKeyManager.getRunestoneStatusUpdateTimeFromPreference(context)
        // With no stored time, no status work is ever queued from here.
        if (lastUpdateTimeInMillisecond == -1L) {
            return false
        }

        val currentTime = TimeUtils.getCurrentTimeInMillisecond()
        // Goes negative if the clock now reads earlier than the stored time.
        val diff = currentTime - lastUpdateTimeInMillisecond
        IaLog.d(
            LOG_TAG,
            "currentTime: $currentTime lastUpdateTime: $lastUpdateTimeInMillisecond diff: $diff"
        )
        // False only within 12 h (43,200,000 ms) inclusive with the clock not gone back. For
        // example, a diff of 43,200,001 returns true, and a current time before the stored one
        // also returns true.
        if (diff <= TimeUnit.HOURS.toMillis(JobSchedulerConstants.PeriodInHour.JOB_UPDATE_STATUS_TIME) &&
            currentTime >= lastUpdateTimeInMillisecond
        ) {
            IaLog.d(LOG_TAG, "isUpdateStatusCondition : FALSE")
            return false
        }
        IaLog.w(LOG_TAG, "isUpdateStatusCondition : TRUE")
        return true
    }


    inner class UpdateRunestoneStatusReceiver: BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action == null) {
                return
            }
            IaLog.d(LOG_TAG, "Action = ${intent.action}}")

            // Uses the broadcast's context only for the preference read; the intent and enqueueing
            // use mContext from start.
            if (isUpdateStatusCondition(context!!)) {
                IaLog.d(LOG_TAG, "satisfy condition, enque update runestone status task")
                val broadcastIntent = Intent(mContext, UpdateRunestoneStatusTask::class.java)
                UpdateRunestoneStatusTask.enqueWork(mContext!!, broadcastIntent)
            } else {
                IaLog.d(LOG_TAG, "unsatisfied condition, do nothing")
                // Do nothing
            }
        }
    }
}

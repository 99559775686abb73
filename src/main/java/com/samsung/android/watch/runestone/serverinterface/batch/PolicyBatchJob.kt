/*
 * Keeps one shared instance that, once started, listens for screen-off broadcasts and, on each
 * one, enqueues UpdatePolicyTask work if the stored policy update time is more than 24 hours old.
 * start stores the context and registers the receiver, and stop unregisters it. The receiver
 * relies on mContext having been set by start, because it reads the preference and enqueues work
 * through mContext rather than the broadcast's own context.
 */
package com.samsung.android.watch.runestone.serverinterface.batch

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter

import com.samsung.android.watch.runestone.serverinterface.batch.task.UpdatePolicyTask
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.concurrent.TimeUnit

class PolicyBatchJob {
    val LOG_TAG = "RUNESTONE-POLICY-JOB"
    var mContext: Context? = null
    val mUpdatePolicyBroadcastReceiver = UpdatePolicyReceive()

    /**
     * Pairs start and stop so the receiver is not registered twice, and so stop never unregisters
     * a receiver that is not registered, which Android rejects with an exception.
     */
    var mIsRunning = false

    private constructor()

    companion object {
        private var sInstance: PolicyBatchJob? = null

        @Synchronized
        fun getInstance(): PolicyBatchJob {
            // Created lazily on the first call; the lock makes concurrent first calls share one
            // instance.
            sInstance = sInstance ?: PolicyBatchJob()
            return sInstance!!
        }
    }

    fun start(context: Context) {
        IaLog.d(LOG_TAG, "PolicyBatchJob start")

        if (mIsRunning) {
            IaLog.d(LOG_TAG, "PolicyBatchJob already started")
            return
        }

        // Set before the receiver is registered, so onReceive never sees a null mContext; stop
        // leaves it set.
        mContext = context
        mIsRunning = true
        registerBroadcastReceiver(context)
    }

    fun stop(context: Context) {
        IaLog.d(LOG_TAG, "PolicyBatchJob stop")

        if (!mIsRunning) {
            IaLog.w(LOG_TAG, "PolicyBatchJob not started yet")
            return
        }

        mIsRunning = false
        unregisterBroadcastReceiver(context)
    }

    fun registerBroadcastReceiver(context: Context) {
        val intentFilter = IntentFilter()
        intentFilter.addAction(Intent.ACTION_SCREEN_OFF)
        context.registerReceiver(mUpdatePolicyBroadcastReceiver, intentFilter)
    }

    fun unregisterBroadcastReceiver(context: Context) {
        context.unregisterReceiver(mUpdatePolicyBroadcastReceiver)
    }

    /**
     * Update policy job condition is
     * after 1 day or more from last updateTime (never when no update time is stored)
     */
    fun isUpdatePolicyCondition(): Boolean {
        val lastUpdateTimeInMillisecond =
            PreferenceKeyManager.getRunestonePolicyUpdateTimeFromPreference(mContext!!)
        if (lastUpdateTimeInMillisecond == -1L) {
            return false
        }
        val currentTime = TimeUtils.getCurrentTimeInMillisecond()
        // Negative when the clock reads earlier than the stored time.
        val diff = currentTime - lastUpdateTimeInMillisecond
        IaLog.d(
            LOG_TAG,
            "currentTime: $currentTime lastUpdateTime: $lastUpdateTimeInMillisecond diff: $diff"
        )

        // Returns false only when diff is within 24 h (86,400,000 ms) inclusive and the clock has
        // not gone back. For example, a diff of exactly 86,400,000 still returns false, while a
        // current time before the stored one returns true even though diff is negative.
        if (diff <= TimeUnit.HOURS.toMillis(JobSchedulerConstants.PeriodInHour.JOB_UPDATE_POLICY_TIME) &&
            currentTime >= lastUpdateTimeInMillisecond
        ) {
            IaLog.d(LOG_TAG, "isUpdatePolicyCondition : FALSE")
            return false
        }
        IaLog.w(LOG_TAG, "isUpdatePolicyCondition : TRUE")
        return true
    }

    inner class UpdatePolicyReceive : BroadcastReceiver() {
        override fun onReceive(context: Context?, intent: Intent?) {
            if (intent == null || intent.action == null) {
                return
            }
            IaLog.d(LOG_TAG, "Action = ${intent.action}}")

            // Each screen-off re-reads the stored time, so the task is enqueued again on every
            // screen-off for as long as that time stays old.
            if (isUpdatePolicyCondition()) {
                IaLog.d(LOG_TAG, "satisfy condition, enque update policy task")
                val broadcastIntent = Intent(mContext, UpdatePolicyTask::class.java)

                UpdatePolicyTask.enqueWork(mContext!!, broadcastIntent)
            } else {
                IaLog.d(LOG_TAG, "unsatisfied condition, do nothing")
                // Do nothing
            }
        }
    }
}

/*
 * Requests the current status from the server as a background job, using the stored access token,
 * id and domain host. Work is enqueued through the companion with its own job id; the base class
 * then calls doTask, which wraps the request in a runnable for the shared task scheduler. Missing
 * stored values stop the request before any server call, and the server reply is only logged.
 */
package com.samsung.android.watch.runestone.serverinterface.batch.task

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.samsung.android.watch.runestone.controller.RunestoneTaskSheduler
import com.samsung.android.watch.runestone.serverinterface.RunestoneServerError
import com.samsung.android.watch.runestone.serverinterface.RunestoneServerManager
import com.samsung.android.watch.runestone.serverinterface.batch.JobSchedulerConstants
import com.samsung.android.watch.runestone.serverinterface.runestoneServerManagerResponseCb
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager

class UpdateRunestoneStatusTask : AbstractServerTask() {
    val TAG = "RUNESTONE-UPDATE-STATUS-TASK"

    companion object {
        fun enqueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, UpdateRunestoneStatusTask::class.java,
                    JobSchedulerConstants.Ids.JOB_ID_UPDATE_STATUS_TASK, work)
        }
    }

    fun updateStatus(context: Context) {
        RunestoneTaskSheduler.instance!!.scheduleTask(Runnable {
            IaLog.d(TAG, "update runestone status")
            val accessToken = PreferenceKeyManager.getRunestoneSATokenFromPreference(context)
            val runestoneId = PreferenceKeyManager.getRunestoneIdFromPreference(context)
            val host = PreferenceKeyManager.getDomainUrlFromPreference(context)
            // All three values must be non-empty; for example, a stored token and id with an empty
            // host skip the call and log a warning instead.
            if (accessToken.isNotEmpty() &&  runestoneId.isNotEmpty() && host.isNotEmpty()) {
                // Arguments go in the order token, host, id, which differs from the order the
                // values are read in.
                RunestoneServerManager.getStatus(context, accessToken, host, runestoneId,
                object : runestoneServerManagerResponseCb() {
                    override fun rubinServerManagerResponse(errorCode: RunestoneServerError) {
                        // Every result, NONE_ERROR included, is just logged; nothing is retried or
                        // saved.
                        IaLog.d(TAG, "server error code: " + errorCode)
                    }
                })
            } else {
                IaLog.w(TAG, "updateStatus invalid param")
            }
        })
    }

    public override fun doTask(context: Context?) {
        IaLog.d(TAG, "begin do runestone status update task")
        // A null context throws here because of !!; the base class passes applicationContext.
        updateStatus(context!!);
    }
}

/*
 * Fetches the domain policy from the server as a background job. Callers enqueue work through the
 * companion with a fixed job id, the base class then calls doTask, and doTask wraps the request in
 * a runnable handed to the shared task scheduler. The server result is only logged; nothing is
 * stored or retried here.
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

class UpdatePolicyTask : AbstractServerTask() {
    val TAG = "RUNESTONE-UPDATE-POLICY-TASK"

    companion object {
        /**
         * Each enqueue uses the same job id, which JobIntentService needs to stay constant for
         * this service class.
         */
        fun enqueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, UpdatePolicyTask::class.java,
                    JobSchedulerConstants.Ids.JOB_ID_UPDATE_POLICY_TASK, work)
        }
    }

    fun updatePolicy(context: Context) {
        RunestoneTaskSheduler.instance!!.scheduleTask(Runnable {
            IaLog.d(TAG, "update policy")
            // The MCC is read inside the runnable, so it is the stored value at the time the
            // scheduler runs it, not at enqueue time.
            val mcc = PreferenceKeyManager.getMobileMccFromPreference(context)
            RunestoneServerManager.getDomainPolicy(context, mcc, object : runestoneServerManagerResponseCb() {
                override fun rubinServerManagerResponse(errorCode: RunestoneServerError) {
                    IaLog.d(TAG, "server error code: " + errorCode)
                    // Any code other than NONE_ERROR only adds a warning; the request is not
                    // repeated.
                    if (errorCode != RunestoneServerError.NONE_ERROR) {
                        IaLog.w(TAG,"get domain policy failed")
                    }
                }
            })
        })
    }

    public override fun doTask(context: Context?) {
        IaLog.d(TAG, "begin do policy update task")
        // A null context throws here because of !!; the base class passes applicationContext.
        updatePolicy(context!!);
    }

}

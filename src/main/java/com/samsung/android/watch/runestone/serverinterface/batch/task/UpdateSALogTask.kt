/*
 * Records a status snapshot to Samsung Analytics as a background job. After the base class calls
 * doTask, a runnable given to the shared task scheduler starts analytics, collects the customized
 * app list and the data management list from the settings service, logs each one, and finally
 * stores the current time as the last logging time. The timestamp is written only after both logs
 * are inserted, so it marks a run that reached its end.
 */
package com.samsung.android.watch.runestone.serverinterface.batch.task

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.samsung.android.watch.runestone.controller.RunestoneTaskSheduler
import com.samsung.android.watch.runestone.serverinterface.batch.JobSchedulerConstants
import com.samsung.android.watch.runestone.serverinterface.sensitiveInfo
import com.samsung.android.watch.runestone.serverinterface.supportedApp
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.SALogUtil
import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.ArrayList

class UpdateSALogTask : AbstractServerTask() {
    val TAG = "RUNESTONE-UPDATE-SA-LOG-TASK"

    companion object {
        fun enqueWork(context: Context, work: Intent) {
            JobIntentService.enqueueWork(context, UpdateSALogTask::class.java,
                    JobSchedulerConstants.Ids.JOB_ID_SA_STATUS_LOGGING_TASK, work)
        }
    }

    fun statusLogging(context: Context) {
        RunestoneTaskSheduler.instance!!.scheduleTask(Runnable {
            IaLog.f(TAG, "do SA status logging task")

            // Start Samsung Analytics
            SALogUtil.startSamsungAnalytics(application)

            // Get customized app list
            var supportedAppList = ArrayList<supportedApp>()
            // The empty list is handed to the settings service, and the same list object is then
            // passed to the log insert.
            RunestoneSettingService.getCustomizedApps(context.applicationContext, supportedAppList)
            SALogUtil.insertSACustomizedAppsStatusLog(supportedAppList)

            // Get sensitive info
            var sensitiveInfoList = ArrayList<sensitiveInfo>()
            // Same pattern as the app list: this list object goes to the settings service first,
            // then to the data management log.
            RunestoneSettingService.getDataManagement(context.applicationContext, sensitiveInfoList)
            SALogUtil.insertSADataManagementStatusLog(sensitiveInfoList)

            // Set SA status logging time to preference
            PreferenceKeyManager.setSAStatusLoggingTimeToPreference(context.applicationContext,
                    TimeUtils.getCurrentTimeInMillisecond())

            IaLog.f(TAG, "do SA status logging task done")
        })
    }

    public override fun doTask(context: Context?) {
        IaLog.d(TAG, "begin do SA status logging task")
        statusLogging(context!!)
    }
}

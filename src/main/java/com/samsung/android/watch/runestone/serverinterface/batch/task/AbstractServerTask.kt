/*
 * Base for background jobs: each delivered work intent is ignored, and the subclass's doTask
 * receives the application context and does the actual work.
 */
package com.samsung.android.watch.runestone.serverinterface.batch.task

import android.content.Context
import android.content.Intent

import androidx.core.app.JobIntentService

import com.samsung.android.watch.runestone.utils.IaLog

abstract class AbstractServerTask : JobIntentService() {
    val LOG_TAG = "RUNESTONE-ABSTRACT-SERVER-TASK"

    public abstract fun doTask(context: Context?)

    override fun onHandleWork(intent: Intent) {
        IaLog.d(LOG_TAG, "onHandleWork")
        doTask(applicationContext)
    }

    fun AbstractServerTask() {}
}

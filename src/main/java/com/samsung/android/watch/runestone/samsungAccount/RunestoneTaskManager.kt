/*
 * Runs queued account jobs one at a time in the order they were added. addJob enqueues a job and
 * starts it only when no job is running. The running job, or code it triggers, must call finishJob
 * to start the next job or mark the manager idle. Both methods hold the jobQueue lock, which also
 * guards isRunning.
 */
package com.samsung.android.watch.runestone.samsungAccount

import android.content.Context
import com.samsung.android.watch.runestone.utils.IaLog
import java.util.ArrayDeque
import java.util.Queue

class RunestoneTaskManager private constructor() {
    private var isRunning = false

    private val jobQueue: Queue<BasicJob>

    val LOG_TAG = "RUNESTONE-TASK-MANAGER"

    init {
        // Jobs run in the order they are added
        jobQueue = ArrayDeque<BasicJob>()
    }

    /**
     * Unknown types are logged and dropped, and known types require a non-null listener. runJob is
     * called while the queue lock is held; LoginJob's runJob only starts a thread, so the lock is
     * released quickly.
     */
    fun addJob(context: Context, type: String, listener: SAResult?) {
        synchronized(jobQueue) {
            IaLog.i(LOG_TAG, "type = $type")
            val job: BasicJob?

            when (type) {
                TYPE_AUTH -> job = AuthJob(context, listener!!)
                TYPE_LOGIN_STATUS -> job = LoginJob(context, listener!!)
                else -> {
                    IaLog.e(LOG_TAG, "error type")
                    job = null
                }
            }

            if (job != null) {
                jobQueue.add(job)

                if (!isRunning) {
                    IaLog.d(LOG_TAG, "Run job.")
                    isRunning = true
                    jobQueue.poll().runJob()
                }
            }
        }
    }

    /**
     * Runs the next job and leaves isRunning true. With an empty queue it marks the manager idle,
     * so the next addJob starts its job immediately.
     */
    fun finishJob() {
        synchronized(jobQueue) {
            IaLog.i(LOG_TAG, "finish")
            if (jobQueue.isEmpty()) {
                IaLog.d(LOG_TAG, "job queue is empty, so stop running.")
                isRunning = false
            } else {
                IaLog.d(LOG_TAG, "Run next job.")
                jobQueue.poll().runJob()
                IaLog.d(LOG_TAG, "queue size" + jobQueue.size)
            }
        }
    }

    companion object {
        const val TYPE_AUTH = "type_auth"
        const val TYPE_LOGIN_STATUS = "type_login_status"

        @Volatile
        var mInstance: RunestoneTaskManager? = null

        /**
         * Uses double-checked creation, and the volatile field makes the finished instance visible
         * to other threads.
         */
        val instance: RunestoneTaskManager?
            get() {

                if (mInstance == null) {
                    synchronized(RunestoneTaskManager::class.java) {
                        if (mInstance == null) {
                            mInstance = RunestoneTaskManager()
                        }
                    }
                }

                return mInstance
            }
    }
}

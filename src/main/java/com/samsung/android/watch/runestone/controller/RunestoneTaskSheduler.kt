/*
 * Provides one lazily created, shared cached thread pool for running tasks, either fire-and-forget
 * or with a bounded wait. The instance getter checks sInstance, then checks it again inside a lock
 * on the class object before creating it.
 */
package com.samsung.android.watch.runestone.controller

import java.util.concurrent.ExecutionException
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit
import java.util.concurrent.TimeoutException

/**
 * Sheduler to provide a cached thread pool for the Runestone.
 */
class RunestoneTaskSheduler private constructor() {
    /**
     * The cached pool creates threads on demand and reuses idle ones.
     */
    private val mExecutor: ExecutorService = Executors.newCachedThreadPool()

    fun scheduleTask(task: Runnable) {
        mExecutor.execute(task)
    }

    @Throws(
        InterruptedException::class, ExecutionException::class,
        TimeoutException::class
    )
    /**
     * Blocks the caller until the task finishes. get throws TimeoutException past the limit and
     * ExecutionException if the task threw, and a timeout does not cancel the task.
     */
    fun scheduleTaskWithTimeout(task: Runnable, timeout: Long, timeUnit: TimeUnit) {
        mExecutor.submit(task).get(timeout, timeUnit)
    }

    companion object {
        private var sInstance: RunestoneTaskSheduler? = null

        val instance: RunestoneTaskSheduler?
            get() {
                if (sInstance == null) {
                    synchronized(RunestoneTaskSheduler::class.java) {
                        if (sInstance == null) {
                            sInstance = RunestoneTaskSheduler()
                        }
                    }
                }
                return sInstance
            }
    }
}

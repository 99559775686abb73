/*
 * Callback that receives a TaskResult when a task finishes.
 */
package com.samsung.android.watch.runestone.samsungAccount

interface TaskResultListener {
    fun onFinished(result: TaskResult)
}

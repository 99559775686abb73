/*
 * Base lifecycle for context analyzers: subclasses override the hooks and guard start and stop
 * with confirmRunningStatus.
 */
package com.samsung.android.watch.runestone.contextEngine

abstract class ContextAnalyzer {
    var mIsRunning = false

    /**
     * Returns false when the analyzer is already in the requested state; otherwise it sets that
     * state and returns true.
     */
    fun confirmRunningStatus(runningStatus: Boolean): Boolean {
        if (mIsRunning == runningStatus) return false
        mIsRunning = runningStatus
        return true
    }

    open fun init() {}

    open fun start() {}

    open fun stop() {}

    open fun analyze() {}

    open fun getAnalyzerType(): ContextAnalyzerRunType? {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALL
    }
}

package com.samsung.android.watch.runestone.contextEngine

/**
 * Returned by ContextAnalyzer.getAnalyzerType(); the base class default is ALL.
 */
enum class ContextAnalyzerRunType {
    CONTEXT_ANALYZER_RUN_TYPE_ALL,      // analyze and monitor all context if enable
    CONTEXT_ANALYZER_RUN_TYPE_ANALYZING, // analyze all context if enable
    CONTEXT_ANALYZER_RUN_TYPE_MONITORING, // monitor all context if enable
    CONTEXT_ANALYZER_RUN_TYPE_ALWAYS // monitor system status
}

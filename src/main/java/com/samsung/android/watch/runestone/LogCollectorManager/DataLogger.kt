/*
 * Common lifecycle that the app-usage and sleep loggers both implement.
 */
package com.samsung.android.watch.runestone.LogCollectorManager

interface DataLogger {
    fun init()
    fun start()
    fun stop()
    fun flush()
}

/*
 * One-method contract for a queued unit of work; AuthJob implements it.
 */
package com.samsung.android.watch.runestone.samsungAccount

interface BasicJob {
    fun runJob()
}

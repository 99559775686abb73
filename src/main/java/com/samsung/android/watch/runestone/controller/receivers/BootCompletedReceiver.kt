/*
 * Broadcast receiver that, when it gets a context, enables the Runestone service through
 * RunestoneManager using the application context, and logs before and after doing so.
 */
package com.samsung.android.watch.runestone.controller.receivers

import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent

import com.samsung.android.watch.runestone.controller.RunestoneManager
import com.samsung.android.watch.runestone.utils.IaLog

class BootCompletedReceiver : BroadcastReceiver() {
    val TAG = "RUNESTONE-FRAMEWORK"

    override fun onReceive(context: Context?, intent: Intent?) {
        IaLog.i(TAG, "receive LAZY_BOOT_COMPLETE BR")
        // A null context skips enabling the service, so only the two log lines run.
        context?.let {
            RunestoneManager.enableRunestoneService(it.applicationContext)
        }
        IaLog.i(TAG, "receive LAZY_BOOT_COMPLETE BR END")
    }
}

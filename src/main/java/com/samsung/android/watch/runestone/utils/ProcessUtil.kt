package com.samsung.android.watch.runestone.utils

import android.app.ActivityManager
import android.content.Context
import android.os.Process

/**
 * Process Util
 */
object ProcessUtil {
    val LOG_TAG = "RUNESTONE-PROCESS-UTIL"
    /**
     * Check if this process is main process
     *
     * @param context is the current context for checking main process
     * @return true if the process with the current pid is named after the package, otherwise false.
     * If current process is not found, also return false.
     */
    fun isMainProcess(context: Context): Boolean {
        val am = context
                .getSystemService(Context.ACTIVITY_SERVICE) as ActivityManager
        // The list can be null or empty; either case falls through to false.
        val processInfos = am.runningAppProcesses
        if (processInfos != null && !processInfos.isEmpty()) {
            for (info in processInfos) {
                // The first entry with this pid decides the result; a process named anything other
                // than the package, such as a secondary process, gives false.
                if (info.pid == Process.myPid()) {
                    if (info.processName == context.packageName) {
                        IaLog.d(LOG_TAG, "processName : " + info.processName)
                        return true
                    }
                    return false
                }
            }
        }
        return false
    }
}

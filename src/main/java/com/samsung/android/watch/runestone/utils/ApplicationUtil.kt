/*
 * Reads package metadata through PackageManager: the version name, the version code and the
 * enabled state, either for the calling app or for a named package. Each query looks the package
 * up with flags 0. A NameNotFoundException becomes a neutral default instead of propagating, so a
 * missing package yields an empty string, 0 or false.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Context
import android.content.pm.PackageManager

object ApplicationUtil {
    val LOG_TAG = "RUNESTONE-APPLICATION-UTIL"

    fun getAppVersionName(context: Context): String {
        val packageName = context.packageName
        return getAppVersionName(context, packageName)
    }

    fun getAppVersionName(context: Context, packageName: String): String {
        var name: String
        try {
            val info = context.packageManager.getPackageInfo(packageName, 0)
            // versionName can be null in the package info; the elvis maps that to an empty string,
            // the same result as a missing package.
            name = info.versionName ?: ""
        } catch (e: PackageManager.NameNotFoundException) {
            IaLog.e(LOG_TAG, "$packageName is not exist")
            name = ""
        }
        return name
    }

    fun getAppVersionCode(context: Context): Int {
        val packageName = context.packageName
        return getAppVersionCode(context, packageName)
    }

    fun getAppVersionCode(context: Context, packageName: String): Int {
        var versionCode = 0
        try {
            val info = context.packageManager.getPackageInfo(packageName, 0)
            // This reads the int versionCode field of PackageInfo and not the long version code.
            versionCode = info.versionCode
        } catch (e: PackageManager.NameNotFoundException) {
            IaLog.e(LOG_TAG, "$packageName is not exist")
        }
        return versionCode
    }

    fun isPackageEnabled(context: Context, packageName: String?): Boolean {
        // A missing package leaves this false. Unlike the version lookups, this path logs nothing.
        var enabled = false
        try {
            val info = context.packageManager.getPackageInfo(packageName!!, 0)
            val application = info.applicationInfo
            enabled = application!!.enabled
        } catch (e: PackageManager.NameNotFoundException) {
        }
        return enabled
    }
}

/*
 * Answers one-off questions about device state from Android system services: whether the screen is
 * interactive, charger and low-battery flags from the sticky battery broadcast, which transport
 * the active network uses, and maps of installed applications built from the package manager.
 * Methods keep no state between calls and read fresh values each time. Several return false or an
 * empty map when a context, service or result is null. The package-name map can be passed as the
 * collection given to getInstalledAppTime to look up install times.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.ApplicationInfo
import android.content.pm.PackageManager
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.net.NetworkCapabilities.TRANSPORT_BLUETOOTH
import android.net.NetworkCapabilities.TRANSPORT_CELLULAR
import android.net.NetworkCapabilities.TRANSPORT_WIFI
import android.os.BatteryManager
import android.os.PowerManager
import java.util.Collections

@Suppress("unused")
object DeviceInfo {
    /**
     * Tag that getNetworkStatus passes to IaLog; callers can read it, but only this object can
     * reassign it.
     */
    var LOG_TAG = "RUNESTONE_DEVICE_INFO"
        private set


    fun isScreenOn(context: Context?): Boolean {
        if (context == null) return false
        // The safe cast yields null if the service is absent or has another type, and the next
        // line reports that as screen off.
        val powerManager = context.getSystemService(Context.POWER_SERVICE) as? PowerManager
        return powerManager != null && powerManager.isInteractive
    }


    fun isPowerConnected(context: Context?): Boolean {
        if (context == null) return false
        // With a null receiver, nothing is registered; the call only returns the last sticky
        // battery broadcast, or null if none has been sent yet.
        val batteryStatus: Intent? = context.registerReceiver(
            null,
            IntentFilter(Intent.ACTION_BATTERY_CHANGED)
        )
        batteryStatus?.let {
            // A missing extra reads as -1, which matches neither plug type; only AC and USB count,
            // so any other EXTRA_PLUGGED value returns false.
            val status: Int = it.getIntExtra(BatteryManager.EXTRA_PLUGGED, -1)
            return status == BatteryManager.BATTERY_PLUGGED_AC || status == BatteryManager.BATTERY_PLUGGED_USB
        }
        return false
    }


    fun isLowBattery(context: Context): Boolean {
        var isLow = false

        try {
            val batteryStatus: Intent? = context.registerReceiver(
                null,
                IntentFilter(Intent.ACTION_BATTERY_CHANGED)
            )
            // A null broadcast or an absent extra both read as not low; any exception is printed
            // and also leaves the result false.
            isLow = batteryStatus?.getBooleanExtra(BatteryManager.EXTRA_BATTERY_LOW, false) ?: false
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return isLow
    }

    /**
     * Keys are package names, so each installed application appears exactly once; a null list
     * gives an immutable empty map.
     */
    fun getInstalledAppsMap(context: Context): Map<String, ApplicationInfo> {
        val installedAppsMap: MutableMap<String, ApplicationInfo>
        val packageManager = context.packageManager
        val applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)

        if (applications != null) {
            installedAppsMap = HashMap()
            applications.forEach { app ->
                val packageName: String = app.packageName
                installedAppsMap[packageName] = app
            }
        } else {
            installedAppsMap = Collections.emptyMap()
        }
        return installedAppsMap
    }

    /**
     * Keys are display labels from loadLabel, and labels need not be unique: when two apps share
     * one, the app iterated later replaces the earlier, so the map can hold fewer entries than
     * there are installed apps.
     */
    fun getInstalledAppsLabelMap(context: Context): Map<String, ApplicationInfo> {
        val packageManager = context.packageManager
        val applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        return if (applications != null) {
            val installedAppsMap = HashMap<String, ApplicationInfo>()
            applications.forEach { app ->
                val label = app.loadLabel(packageManager)
                installedAppsMap[label.toString()] = app
            }
            installedAppsMap
        } else {
            emptyMap()
        }
    }


    /**
     * Maps the other way from getInstalledAppsLabelMap, package name to label text, so repeated
     * labels never collide.
     */
    fun getInstalledAppsLabelMapByPackage(context: Context): Map<String, String> {
        val packageManager = context.packageManager
        val applications = packageManager.getInstalledApplications(PackageManager.GET_META_DATA)
        return if (applications != null) {
            val installedAppsMap = HashMap<String, String>()
            applications.forEach { app ->
                val label = app.loadLabel(packageManager)
                installedAppsMap[app.packageName] = label.toString()
            }
            installedAppsMap
        } else {
            emptyMap()
        }
    }

    /**
     * Pairs each given package with its first install time in milliseconds since the epoch; a
     * package the manager no longer knows throws NameNotFoundException and is left out, so the
     * result can be smaller than the input.
     */
    fun getInstalledAppTime(context: Context, applicationInfoList: Collection<ApplicationInfo>): Map<String, Long> {
        val packageManager: PackageManager = context.packageManager
        val appsTimeMap = HashMap<String, Long>()

        applicationInfoList.forEach { app ->
            try {
                val packageInfo = packageManager.getPackageInfo(app.packageName, 0)
                packageInfo?.let {
                    appsTimeMap[app.packageName] = it.firstInstallTime
                }
            } catch (e: PackageManager.NameNotFoundException) {
                // ignore this
            }
        }

        return appsTimeMap
    }

    fun getPackageName(context: Context): String {
        return context.applicationInfo.packageName
    }

    fun getNetworkStatus(context: Context): Boolean {
        var isNetworkEnable = false
        val cm: ConnectivityManager = context.getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager
        // With no active network, the check ends at once with an error log and false.
        val activeNetwork = cm.activeNetwork ?: run {
            IaLog.e(LOG_TAG, "failed to get active network")
            return false
        }

        val networkCapabilities: NetworkCapabilities? = cm.getNetworkCapabilities(activeNetwork)
        networkCapabilities?.let { nc ->
            when {
                nc.hasTransport(TRANSPORT_WIFI) -> {
                    IaLog.i(LOG_TAG, "TRANSPORT_WIFI")
                    isNetworkEnable = true
                }
                nc.hasTransport(TRANSPORT_CELLULAR) -> {
                    IaLog.i(LOG_TAG, "TRANSPORT_CELLULAR")
                    isNetworkEnable = true
                }
                nc.hasTransport(TRANSPORT_BLUETOOTH) -> {
                    IaLog.i(LOG_TAG, "TRANSPORT_BLUETOOTH")
                    isNetworkEnable = true
                }
                else -> {
                    IaLog.e(LOG_TAG, "Network not enabled")
                }
            }
        } ?: kotlin.run {IaLog.e(LOG_TAG, "failed to get capabilities")}
        return isNetworkEnable
    }
}

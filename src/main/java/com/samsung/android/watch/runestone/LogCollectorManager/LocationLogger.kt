/*
 * Logs the device's location into LocationDataBase, combining passive fixes from the platform with
 * an active request made when no fix has arrived for a while. A passive LocationListener receives
 * fixes, and an alarm broadcast triggers a single current-location request (network first, then
 * GPS). mIsSearchingLocation decides whether the next fix counts as requested or passive.
 * Candidate fixes are checked for accuracy and plausible speed against mLastReceivedLocation,
 * buffered through putLog, flushed to the database and announced by local broadcast. start()
 * registers the listener, receiver and alarm in that order, and stop() undoes them; buffer and
 * database work runs on mMainHandler.
 */
package com.samsung.android.watch.runestone.LogCollectorManager

import android.app.AlarmManager
import android.app.PendingIntent
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.location.Location
import android.location.LocationListener
import android.location.LocationManager
import android.os.Build
import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler

import androidx.localbroadcastmanager.content.LocalBroadcastManager

import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzer
import com.samsung.android.watch.runestone.contextEngine.ContextAnalyzerRunType
import com.samsung.android.watch.runestone.dataModel.LocationLog
import com.samsung.android.watch.runestone.dataModel.LocationUtil
import com.samsung.android.watch.runestone.databaseManager.logging.LocationDataBase
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.SensitiveInfoType

import java.util.concurrent.TimeUnit

class LocationLogger(private val mContext: Context,
                     private val mMainHandler: Handler
) : ContextAnalyzer(), DataLogger {

    /**
     * Set true while an active single request is outstanding, so that the next fix from the
     * passive listener is treated as the requested one.
     */
    private var mIsSearchingLocation = false

    /**
     * Reference point for the speed check in isNewLocationValid; null means the next accurate fix
     * is accepted without comparison.
     */
    private var mLastReceivedLocation: Location? = null
    /**
     * Only touched from tasks posted to mMainHandler, and emptied by every flush.
     */
    private val mLocationLogBuffer = ArrayList<LocationLog>()
    private val mWifiFingerprintMap = HashMap<String, Long>()

    companion object {
        private var LOG_TAG = "RUNESTONE-LOCATION-LOGGER"
        // Retention cutoff used by init: 2,592,000,000 ms.
        private val MAX_LOG_KEEP_TIME = TimeUnit.DAYS.toMillis(30)  // 30 days

        private var BUFFER_SIZE = 1  // location log
        // Span between the oldest buffered log and a new one that forces a flush when the size
        // limit has not been reached.
        private val BUFFER_TIME_LIMIT = TimeUnit.MINUTES.toMillis(30)

        // To distinguish location request
        private var UPDATE_ALARM_TAG = "com.samsung.runestone.logCollectorManager.LOCATION_UPDATE"

        private val LOCATION_UPDATE_MINIMUM_DISTANCE = 0F
        // Minimum time between passive updates requested from the platform; a distance of 0 adds
        // no distance filter.
        private val LOCATION_UPDATE_MINIMUM_INTERVAL = TimeUnit.MINUTES.toMillis(1)

        // Kept in the companion object, so the signals are shared by every LocationLogger
        // instance; each is set to null once its request delivers a result.
        private var GPSLocationCancelSignal: CancellationSignal? = null
        private var NetworkLocationCancelSignal: CancellationSignal? = null

        // Limit Accurate/Maximum Speed under certain value
        private var MAXIMUM_SPEED: Double = 69.44     // m/s (250 km/h)
        private val MIN_UPDATE_INTERVAL = TimeUnit.MINUTES.toMillis(30)       // 30min

        private var MIN_LOCATION_ACCURACY = 150.0F 	// locations with a larger accuracy radius are rejected

        // Action sent through LocalBroadcastManager, so only receivers in this process see it; the
        // KEY_ constants below name its extras.
        var ACTION_NEW_LOCATION_LOG_INSERTED = "com.samsung.runestone.logCollectorManager.ACTION_NEW_LOCATION_LOG_INSERTED"

        var KEY_PROVIDER = "provider"
        var KEY_LATITUDE = "latitude"
        var KEY_LONGITUDE = "longitude"
        var KEY_ACCURACY = "accuracy"

        var PROVIDER_TYPE_UNKNOWN = "unknown"
        var PROVIDER_TYPE_LAST_KNOWN = "lastKnown_"
    }

    private val mLocationListener: LocationListener = object : LocationListener{
        override fun onLocationChanged(location: Location) {
            // reset the request alarm time to the minimum update interval whenever the location is updated
            IaLog.d(LOG_TAG, "lm onLocationChanged")
            // Every fix, passive or requested, pushes the active request 30 minutes further out,
            // so active requests only happen after 30 minutes without any fix.
            setLocationUpdateAlarm(MIN_UPDATE_INTERVAL)

            // The flag is captured before it is reset so that the posted handler still knows this
            // fix answered a request.
            val currentProviderIsUpdated = mIsSearchingLocation
            if(mIsSearchingLocation) {
                IaLog.i(LOG_TAG, "Requested location updated")
                IaLog.d(LOG_TAG, location.toString())

                mIsSearchingLocation = false
            } else {
                IaLog.i(LOG_TAG, "Passive location updated")
                IaLog.d(LOG_TAG, location.toString())
                // Passive fixes are tagged in the provider name so stored logs show how each fix
                // arrived.
                location.provider = "passive_" + location.provider
            }

            // The time is taken at delivery, not when the posted task runs, so the log time does
            // not include queueing delay.
            val currentTime = System.currentTimeMillis()
            mMainHandler.post {
                handleLocationUpdate(location, currentTime, currentProviderIsUpdated)
            }
        }

        override fun onProviderEnabled(provider: String) {
        }

        override fun onProviderDisabled(provider: String) {
        }

        override fun onStatusChanged(provider: String, status: Int, extras: Bundle) {
        }
    }

    /**
     * This receiver is triggered to request the current location.
     * It can be made periodically through the alarm manager service.
     */
    private val mRequestAlarmReceiver: BroadcastReceiver = object : BroadcastReceiver() {
        // Runs when the alarm set by setLocationUpdateAlarm fires, and only while the receiver is
        // registered between start and stop.
        override fun onReceive(context: Context?, intent: Intent?) {
            IaLog.i(LOG_TAG, "Location update alarm went off")

            mIsSearchingLocation = requestSingleLocationUpdate()
            if(!mIsSearchingLocation) {
                IaLog.e(LOG_TAG, "failed to request single location, set the new alarm to request")
                setLocationUpdateAlarm(MIN_UPDATE_INTERVAL)
                mIsSearchingLocation = false

                // get the time again (in case the request/get failed on location only)
                val failedTime = System.currentTimeMillis()
                // Records the failed attempt as a log with zero coordinates and provider
                // "request_failed", so gaps in the history can be told apart from no attempt.
                val log = LocationLog(0.0, 0.0, 0.0, "request_failed", 0.0, 0.0 , 0.0, failedTime)
                mMainHandler.post { putLog(log) }
            }
        }
    }

    override fun init() {
        IaLog.i(LOG_TAG, "init")

        // Deletes stored logs older than now minus 30 days; posted so the database work runs on
        // the handler's thread.
        mMainHandler.post {
            // Remove Obsolete Location Logs
            LocationDataBase.getInstance(mContext).clearLocationLog(System.currentTimeMillis() - MAX_LOG_KEEP_TIME)
        }
    }

    override fun start() {
        // 0. Sensitive Info Enabled Check
        if( !PreferenceKeyManager.getSensitiveInfoStatusFromPreference(mContext, SensitiveInfoType.LC) ) {
            IaLog.i(LOG_TAG, "location has been disagreed in setting")
            return
        }

        // 1. Check Runestone is Enabled
        if( !PreferenceKeyManager.getRunestoneStatusFromPreference(mContext) ) {
            IaLog.i(LOG_TAG, "runestone is not enabled!")
            return
        }

        // 2. Check Already Started
        if(!confirmRunningStatus(true)) {
            // A false result from confirmRunningStatus(true) is treated as already running, so
            // nothing is registered twice.
            IaLog.w(LOG_TAG, "[LocationLogger] already started")
            return
        }
        IaLog.i(LOG_TAG, "location logger start")

        // 3. Register Location Listener
        registerPassiveLocationListener()

        // 4. Register Request Alarm Receiver
        registerAlarmReceiver()

        // 5. Register alarm service
        setLocationUpdateAlarm(MIN_UPDATE_INTERVAL)

        // 6. Last Known Location
        mMainHandler.post {
            // Give 30 min of valid time to get Last Known Location
            val lastKnown = LocationUtil.getLastKnownLocation(mContext, MIN_UPDATE_INTERVAL, MIN_LOCATION_ACCURACY)
            val currentTime = System.currentTimeMillis()

            // The last-known location also becomes mLastReceivedLocation, so the first new fix is
            // speed-checked against it; it is logged with the current time and is not broadcast.
            if (LocationUtil.isValid(lastKnown)) {
                mLastReceivedLocation = lastKnown
                // The provider is prefixed only after the location is stored, but the stored
                // object is the same one, so mLastReceivedLocation sees the prefix as well.
                lastKnown!!.provider = PROVIDER_TYPE_LAST_KNOWN + lastKnown.provider
                putLog(LocationLog(lastKnown, currentTime))
            }
        }
    }

    override fun stop() {
        IaLog.i(LOG_TAG, "location logger stop")

        // A false result from confirmRunningStatus(false) means the logger is not running, so none
        // of the teardown below runs.
        if(!confirmRunningStatus(false)) {
            IaLog.w(LOG_TAG, "[LocationLogger] not started yet")
            return
        }

        // 1. Cancel the Current Location Request
        cancelLocationUpdate()

        // 2. Un-Register Location Listener
        unregisterPassiveLocationListener()

        // 3. Un-Register Request Alarm Receiver
        unregisterAlarmReceiver()

        // 4. Un-Register alarm service
        cancelLocationUpdateAlarm()

        mIsSearchingLocation = false

        // Posted so that any handleLocationUpdate or putLog tasks already queued run before the
        // final flush and the reset of the reference location.
        mMainHandler.post {
            flush()
            mLastReceivedLocation = null
        }
    }

    override fun flush() {
        IaLog.i(LOG_TAG, "location logger flush")
        // Writes the whole buffer in one call, then empties it; an empty buffer is still passed to
        // insertLocation.
        LocationDataBase.getInstance(mContext).insertLocation(mLocationLogBuffer)
        mLocationLogBuffer.clear()
    }

    override fun getAnalyzerType(): ContextAnalyzerRunType {
        return ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_MONITORING
    }

    /**
     * Adds a log and flushes when the buffer reaches BUFFER_SIZE, or when it holds at least two
     * logs and the new one is more than 30 minutes newer than the oldest. For example, a log at
     * 1,860,000 ms after the oldest exceeds the 1,800,000 ms limit and flushes.
     */
    internal fun putLog(log: LocationLog) {
        mLocationLogBuffer.add(log)

        val size = mLocationLogBuffer.size
        if(size >= BUFFER_SIZE) {
            IaLog.d(LOG_TAG, "Flush - reached size limit")
            flush()
        } else if(size >= 2) {
            val oldest = mLocationLogBuffer[0]
            if(log.timestamp - oldest.timestamp > BUFFER_TIME_LIMIT) {
                IaLog.d(LOG_TAG, "Flush - reached time limit")
                flush()
            }
        }
    }

    internal fun setLocationUpdateAlarm(minInterval: Long) {
        val intent = Intent()
        intent.action = UPDATE_ALARM_TAG
        // The same action and request code 0 are used in set and cancel, so both refer to one
        // PendingIntent and each new set replaces the pending alarm rather than adding another.
        val pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        val manager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        // AlarmManager.RTC does not wake the device, so while the device sleeps the request waits
        // until it wakes.
        manager.set(AlarmManager.RTC, System.currentTimeMillis() + minInterval, pendingIntent)
    }

    private fun cancelLocationUpdateAlarm() {
        val intent = Intent()
        intent.action = UPDATE_ALARM_TAG
        val pendingIntent = PendingIntent.getBroadcast(mContext, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);

        val manager = mContext.getSystemService(Context.ALARM_SERVICE) as AlarmManager
        manager.cancel(pendingIntent)
    }


    private fun registerAlarmReceiver() {
        val filter = IntentFilter(UPDATE_ALARM_TAG)
        mContext.registerReceiver(mRequestAlarmReceiver, filter)
    }

    private fun unregisterAlarmReceiver() {
        try {
            // unregisterReceiver throws IllegalArgumentException if the receiver was never
            // registered, for example when start returned early; that case is only logged.
            mContext.unregisterReceiver(mRequestAlarmReceiver)
        } catch (e: IllegalArgumentException) {
            IaLog.d(LOG_TAG, "Receiver is not registered.")
        }
    }

    private fun registerPassiveLocationListener() {
        val lm = getLocationManager()

        // Without the location manager or permission, nothing is registered and no error is
        // logged; the alarm-driven request still runs and fails its own permission check.
        if (lm != null && LocationUtil.checkPermission(mContext)) {
            if (lm.isProviderEnabled(LocationManager.PASSIVE_PROVIDER)) {
                lm.requestLocationUpdates(LocationManager.PASSIVE_PROVIDER, LOCATION_UPDATE_MINIMUM_INTERVAL,
                    LOCATION_UPDATE_MINIMUM_DISTANCE, mLocationListener)
                IaLog.d(LOG_TAG, "finished to register passive location")

            } else {
                IaLog.e(LOG_TAG, "provider not enabled")
            }

        }
    }

    private fun unregisterPassiveLocationListener() {
        val lm = getLocationManager()

        if (lm != null && LocationUtil.checkPermission(mContext)) {
            lm.removeUpdates(mLocationListener)
            IaLog.d(LOG_TAG, "unregister passive location")
        }
    }

    // Cancels any pending network/GPS single location request.
    private fun cancelLocationUpdate(){
        // Only requests still outstanding have a non-null signal, since each callback clears its
        // own signal when a result arrives.
        if(NetworkLocationCancelSignal != null) {
            if(!NetworkLocationCancelSignal!!.isCanceled) {
                NetworkLocationCancelSignal!!.cancel()
            }
        }

        if(GPSLocationCancelSignal != null) {
            if (!GPSLocationCancelSignal!!.isCanceled) {
                GPSLocationCancelSignal!!.cancel()
            }
        }
    }

    private fun requestNetworkLocation(lm : LocationManager): Boolean {
        var result = false
        IaLog.d(LOG_TAG, "to request network location")
        if (lm.isProviderEnabled(LocationManager.NETWORK_PROVIDER)) {
            try {
                NetworkLocationCancelSignal = CancellationSignal()
                // The callback runs on the main executor and then posts to mMainHandler; a
                // non-null fix is only logged here, and it is stored by onLocationChanged when the
                // passive listener delivers it.
                lm.getCurrentLocation(LocationManager.NETWORK_PROVIDER, NetworkLocationCancelSignal, mContext.mainExecutor) { location: Location? ->
                    NetworkLocationCancelSignal = null
                    mMainHandler.post {
                        if (location != null) {
                            IaLog.i(LOG_TAG, "got the network location: $location")
                        } else {
                            IaLog.e(LOG_TAG, "failed to get network location, continue to get gps location")
                            // A null network result falls back to GPS; if GPS cannot even be
                            // requested, the alarm is rescheduled so another attempt follows in 30
                            // minutes.
                            if(!requestGPSLocation(lm)) {
                                IaLog.e(LOG_TAG, "failed to request gps location")
                                setLocationUpdateAlarm(MIN_UPDATE_INTERVAL)
                            }
                        }
                    }
                }

                IaLog.i(LOG_TAG, "network location has been requested.")
                // True means only that the request was submitted; false comes from a disabled
                // provider or an exception thrown by getCurrentLocation.
                result = true
            } catch (e: Exception) {
                IaLog.e(LOG_TAG, e.toString())
            }
        }

        return result
    }

    internal fun requestGPSLocation(lm: LocationManager): Boolean {
        var result = false
        IaLog.d(LOG_TAG, "to request gps location")
        if (lm.isProviderEnabled(LocationManager.GPS_PROVIDER)) {
            try {
                GPSLocationCancelSignal = CancellationSignal()
                lm.getCurrentLocation(LocationManager.GPS_PROVIDER, GPSLocationCancelSignal, mContext.mainExecutor) { location: Location? ->
                    GPSLocationCancelSignal = null
                    mMainHandler.post {
                        if (location != null) {
                            IaLog.i(LOG_TAG, "got the gps location: $location")
                        } else {
                            IaLog.e(LOG_TAG, "failed to get gps location, reset the request alarm")
                            // A null GPS result ends this attempt; the next one comes from the
                            // rescheduled alarm.
                            setLocationUpdateAlarm(MIN_UPDATE_INTERVAL)
                        }
                    }
                }

                IaLog.i(LOG_TAG, "gps location has been requested.")
                result = true
            } catch (e: Exception) {
                IaLog.e(LOG_TAG, e.toString())
            }
        }

        return result
    }


    // Network -> GPS
    internal fun requestSingleLocationUpdate(): Boolean {
        IaLog.d(LOG_TAG, "Request location single update")

        val lm = getLocationManager()
        // Returning false here makes the alarm receiver log a "request_failed" record and
        // reschedule.
        if (!LocationUtil.checkPermission(mContext) || lm == null) {
            IaLog.e(LOG_TAG, "failed to get location manager handler or failed to check permission!")
            return false
        }

        // getCurrentLocation requires API 30
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R){
            IaLog.e(LOG_TAG, "the build version is too low!")
            return false
        }

        // GPS is tried only when the network request cannot be submitted; a submitted network
        // request that later returns null falls back to GPS in its callback.
        var isCurrentProviderRequested = requestNetworkLocation(lm)
        if(!isCurrentProviderRequested){
            IaLog.e(LOG_TAG, "failed to request network location, so to request gps location!")
            isCurrentProviderRequested = requestGPSLocation(lm)
        }

        return isCurrentProviderRequested
    }

    private fun broadcastLocationUpdated(location: Location) {
        IaLog.d(LOG_TAG, "broadcast that the new location added: $location")
        val intent: Intent = Intent(ACTION_NEW_LOCATION_LOG_INSERTED)
        intent.putExtra(KEY_PROVIDER, location.provider)
        intent.putExtra(KEY_LATITUDE, location.latitude)
        intent.putExtra(KEY_LONGITUDE, location.longitude)
        intent.putExtra(KEY_ACCURACY, location.accuracy)
        LocalBroadcastManager.getInstance(mContext).sendBroadcast(intent)
    }

    // A valid location is logged and broadcast; an invalid one is logged as unknown only when it was requested.
    internal fun handleLocationUpdate(location: Location, time: Long, isRequested: Boolean) {
        // Only accepted fixes replace mLastReceivedLocation, so a rejected jump does not become
        // the reference for the next check.
        if(isNewLocationValid(mLastReceivedLocation, location)) {
            // Deliver the new, valid candidate
            putLog(LocationLog(location, time))
            mLastReceivedLocation = location

            // notify that the new location candidate is inserted.
            broadcastLocationUpdated(location)
        } else if(isRequested) {
            // Written only for requested fixes, so a failed active attempt is still recorded while
            // rejected passive fixes leave no trace.
            val unknownLog = LocationLog(
                0.0,
                0.0,
                0.0,
                PROVIDER_TYPE_UNKNOWN,
                0.0,
                0.0,
                0.0,
                time
            )
            putLog((unknownLog))
        }
    }

    private fun getLocationManager(): LocationManager? {
        return mContext.getSystemService(Context.LOCATION_SERVICE) as LocationManager
    }

    private fun isNewLocationValid(previousLocation: Location?, newLocation: Location?): Boolean{
        // Larger accuracy values mean a wider error radius, so anything above 150 is rejected, and
        // a null location is rejected as well.
        if(newLocation == null || newLocation.accuracy > MIN_LOCATION_ACCURACY) {
            IaLog.d(LOG_TAG, "New Location is not valid : Low accuracy")
            return false
        }

        if(previousLocation == null){
            return true
        }

        // Location times are in milliseconds, so t is divided by 1000 below to get a speed per
        // second.
        val t = newLocation.time - previousLocation.time
        if( t < 0 ) {
            IaLog.d(LOG_TAG, "New Location is not valid : New location is older than the last received location.")
            return false
        }

        val d = LocationUtil.getDistance(previousLocation.latitude, previousLocation.longitude, newLocation.latitude, newLocation.longitude)
        // A zero time gap gives speed 0, so two fixes with the same timestamp pass whatever their
        // distance. For example, a distance of 1,000 over t = 10,000 ms gives 100, which exceeds
        // 69.44 and is rejected.
        val speed = if(t == 0L) 0.0  else d / (t.toDouble() / 1000)
        // Written as a negated "<=" so that a NaN speed also fails the check.
        if( !(speed <= MAXIMUM_SPEED) ) {
            IaLog.d(LOG_TAG, "New Location is not valid : Too far from the last received location. Speed is $speed m/s")
            return false
        }

        return true
    }

}

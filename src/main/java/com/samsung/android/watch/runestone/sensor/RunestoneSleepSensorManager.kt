/*
 * Wraps the platform sleep-detector sensor for one listener. The object looks up the sensor
 * manager when built. startSleepSensor checks that the manager exists, that the sensor is not
 * already running and that BODY_SENSORS is granted, then startSensor registers this object as the
 * sensor listener; stopSleepSensor unregisters it. Each sleep-detector event with a non-null
 * status goes to the listener set by addListener.
 */
package com.samsung.android.watch.runestone.sensor

import android.Manifest
import android.content.Context
import android.content.pm.PackageManager

import androidx.core.content.ContextCompat

import com.samsung.android.hardware.sensormanager.SemSensorEvent
import com.samsung.android.hardware.sensormanager.SemSensorListener
import com.samsung.android.hardware.sensormanager.SemSensorManager
import com.samsung.android.hardware.sensormanager.SemSleepDetectorSensorAttribute
import com.samsung.android.hardware.sensormanager.SemSleepDetectorSensorEvent
import com.samsung.android.watch.runestone.utils.IaLog

class RunestoneSleepSensorManager (context: Context) : SemSensorListener {

    private val mContext = context

    private var mIsSensorStarted = false
    private var mListener: sleepSensorEventListener? = null

    init {
        initSensorManager()
    }

    companion object {
        /**
         * Held in the companion, so all instances share it and each construction replaces it
         * through initSensorManager.
         */
        private var mSensorManager : SemSensorManager? = null
        var LOG_TAG = "RUNESTONE-SLEEP-SENSOR-MANAGER"

        // sensor type of the sleep detector
        private const val SLEEP_DETECTOR_SENSOR_TYPE = 30

        private var mInstance: RunestoneSleepSensorManager? = null

        fun getMInstance(): RunestoneSleepSensorManager? {
            return mInstance
        }

        fun setMInstance(sleepSensorManager: RunestoneSleepSensorManager?) {
            mInstance = sleepSensorManager
        }

        /**
         * Creates the instance on the first call and returns the same one afterwards; later
         * context arguments are ignored.
         */
        fun getInstance (context: Context): RunestoneSleepSensorManager {
            if (null == mInstance) {
                mInstance = RunestoneSleepSensorManager(context)
            }
            return mInstance!!
        }

        fun getInstance(): RunestoneSleepSensorManager? {
            return mInstance
        }
    }

    /**
     * Only one listener is kept; a new call replaces the previous one.
     */
    fun addListener(listener: sleepSensorEventListener) {
        mListener = listener
    }

    fun initSensorManager() {
        mSensorManager = mContext.getSystemService("sem_sensor") as? SemSensorManager
        if (mSensorManager == null) {
            IaLog.e(LOG_TAG, "failed to get the sensor manager")
        } else {
            IaLog.d(LOG_TAG, "got the sensor manager")
        }

    }

    fun startSensor() {
        IaLog.d(LOG_TAG, "startSensor")
        val attribute = SemSleepDetectorSensorAttribute()

        val ret = mSensorManager?.registerListener(this, SLEEP_DETECTOR_SENSOR_TYPE, attribute)
        IaLog.d(LOG_TAG, "registerListener ret: $ret")

        // The flag is set only when registerListener returns 0; a null result (no manager) or any
        // other code leaves it false, so startSleepSensor can try again.
        if (ret != null && ret == 0) {
            mIsSensorStarted = true
        }

        IaLog.f(LOG_TAG, "startSensor ret:$ret")
    }

    fun startSleepSensor() {
        IaLog.d(LOG_TAG, "startSleepSensor")
        // Check the sensor manager and whether the sensor is already running
        if (mSensorManager == null || mIsSensorStarted) {
            IaLog.e(LOG_TAG, "the sensor manager is empty or sensor is already started: $mIsSensorStarted")
            return
        }

        // Check the permission for getting sleep sensor data
        if (ContextCompat.checkSelfPermission(mContext, Manifest.permission.BODY_SENSORS)
            != PackageManager.PERMISSION_GRANTED) {
            IaLog.e(LOG_TAG, "permission denied!")
            return
        } else {
            startSensor()
        }
    }

    fun stopSleepSensor() {
        if (mSensorManager == null || !mIsSensorStarted) {
            IaLog.e(LOG_TAG, "the sensor manager is empty or sensor is not started: $mIsSensorStarted")
            return
        }

        IaLog.d(LOG_TAG, "stop sleep sensor")

        mSensorManager!!.unregisterListener(this, SLEEP_DETECTOR_SENSOR_TYPE)
        mIsSensorStarted = false
    }

    fun isSleepSensorStarted(): Boolean {
        return mIsSensorStarted
    }

    override fun onEventChanged(event: SemSensorEvent) {
        val type = event.type
        IaLog.d(LOG_TAG, "onSemSensorChanged sensor type: $type")

        if (event.type == SLEEP_DETECTOR_SENSOR_TYPE) {
            // The cast relies on the type check above.
            val sleepSensorEvent = event as SemSleepDetectorSensorEvent

            val status = sleepSensorEvent.status
            val delayedTime = sleepSensorEvent.delayedTime

            IaLog.f(LOG_TAG, "status:$status")
            IaLog.f(LOG_TAG, "delay:$delayedTime")

            // A null status is dropped before reaching the listener; delayedTime is forwarded as
            // received.
            if (status == null) {
                IaLog.f(LOG_TAG, "the status get from sleep sensor is null, so ignore")
                return
            }

            mListener?.sleepSensorEventChanged(status, delayedTime)
        }
    }

    override fun onStatusChanged(status: Int, extra: String?) {
        IaLog.d(LOG_TAG, "onStatusChanged")
    }
}

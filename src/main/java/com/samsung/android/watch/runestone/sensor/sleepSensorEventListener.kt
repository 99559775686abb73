/*
 * Callback contract through which a sleep detector sensor's status change and an accompanying
 * delay value are delivered to a listener.
 */
package com.samsung.android.watch.runestone.sensor

import com.samsung.android.hardware.sensormanager.SemSleepDetectorSensorParam

interface sleepSensorEventListener {
    fun sleepSensorEventChanged(status: SemSleepDetectorSensorParam.Status, delay: Long)
}

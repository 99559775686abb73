// Stand-in for the vendor sensor framework (com.samsung.android.hardware.sensormanager), which no registry serves.
package com.samsung.android.hardware.sensormanager;

/**
 * Receives the events and status changes of the sensors it is registered for.
 */
public interface SemSensorListener {
    void onEventChanged(SemSensorEvent event);

    void onStatusChanged(int status, String extra);
}

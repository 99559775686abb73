// Stand-in for the vendor sensor framework (com.samsung.android.hardware.sensormanager), which no registry serves.
package com.samsung.android.hardware.sensormanager;

/**
 * Enums of the activity tracker sensor. This app only names the types, so no values are declared.
 */
public class SemActivityTrackerSensorParam {
    public enum Activity {
    }
}

// Stand-in for the vendor sensor framework (com.samsung.android.hardware.sensormanager), which no registry serves.
package com.samsung.android.hardware.sensormanager;

/**
 * Enums of the exercise calorie sensor. This app only names the types, so no values are declared.
 */
public class SemExerciseCalorieSensorParam {
    public enum Control {
    }

    public enum Gender {
    }

    public enum EventType {
    }

    public enum CoachingType {
    }
}

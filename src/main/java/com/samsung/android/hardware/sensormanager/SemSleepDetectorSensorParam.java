/*
 * Maps each sleep state to the integer code it carries: GETUP is 0 and SLEEP is 1, and getArray
 * returns them in that order.
 */
package com.samsung.android.hardware.sensormanager;

public class SemSleepDetectorSensorParam {
    public enum Status {
        GETUP(0),
        SLEEP(1);

        private final int value;

        private Status(final int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        private static final Status[] array = Status.values();

        public static Status[] getArray() {
            return array;
        }
    }
}

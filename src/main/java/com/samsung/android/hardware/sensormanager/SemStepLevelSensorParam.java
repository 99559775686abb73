/*
 * Groups the enums that step-level events return, each pairing a constant with the integer code
 * from its constructor. getValue reads that code, and getArray returns a cached values() array in
 * declaration order.
 */
package com.samsung.android.hardware.sensormanager;

public class SemStepLevelSensorParam {
    public enum Mode {
        HEALTHY_PACE(0),
        HEALTHY_PACE_TIMER(1),
        /**
         * The codes skip 2, so a constant's position in getArray and its code differ:
         * REMAIN_TIME_TO_FINISH is at index 2 but has code 3.
         */
        REMAIN_TIME_TO_FINISH(3);

        private final int value;

        private Mode(final int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        /**
         * Built once per enum. getArray hands out this same array, so writing into it changes what
         * later callers get.
         */
        private static final Mode[] array = Mode.values();

        public static Mode[] getArray() {
            return array;
        }
    }

    public enum Status {
        /**
         * The codes start at 1, so START sits at index 0 but has value 1; PauseStatus follows the
         * same offset.
         */
        START(1),
        CONTINUE(2),
        END(3);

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

    public enum ActivityType {
        UNKNOWN(0),
        WALK(1),
        RUN(2);

        private final int value;

        private ActivityType(final int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        private static final ActivityType[] array = ActivityType.values();

        public static ActivityType[] getArray() {
            return array;
        }
    }

    public enum PauseStatus {
        PAUSE(1),
        RESUME(2);

        private final int value;

        private PauseStatus(final int v) {
            value = v;
        }

        public int getValue() {
            return value;
        }

        private static final PauseStatus[] array = PauseStatus.values();

        public static PauseStatus[] getArray() {
            return array;
        }
    }
}

/*
 * Maps the daily heart-rate event type, activity type and measurement status to fixed int codes
 * carried by each constant.
 */
package com.samsung.android.hardware.sensormanager;

/**
 * ----------------------------------------------
 * This class provides enums used in Daily Heart Rate Sensor event values.
 * ----------------------------------------------
 */

public class SemDailyHrSensorParam {
	public enum EventType {
		NORMAL(0),
		/**
		 * The value differs from the ordinal: FLUSH_END has ordinal 1 but value 6, so code that
		 * matches raw codes must use getValue, not ordinal().
		 */
		FLUSH_END(6);

		private final int value;

		public int getValue() {
			return value;
		}
		private EventType(final int value) {
			this.value = value;
		}
	}

	public enum ActivityType {
		RESTING(0),
		CONTINUOUS(6);

		private final int value;
		private static final ActivityType[] array = values();

		public int getValue() {
			return value;
		}
		public static ActivityType[] getArray() {
			return array;
		}
		private ActivityType(final int value) {
			this.value = value;
		}
	}

	public enum Status {
		/**
		 * Status codes run consecutively from 1000 for OK to 1010 for TIMEOVER.
		 */
		OK(1000),
		NONE(1001),
		MEASURED(1002),
		TIMEOUT(1003),
		RETRY(1004),
		NOT_STABLE(1005),
		NOT_MEASURED(1006),
		ATTACHED(1007),
		DETACHED(1008),
		NO_REQ(1009),
		TIMEOVER(1010);

		private final int value;
		private static final Status[] array = values();

		public int getValue() {
			return value;
		}
		public static Status[] getArray() {
			return array;
		}
		private Status(final int value) {
			this.value = value;
		}
	}
}

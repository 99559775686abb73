package com.samsung.android.hardware.sensormanager;

/**
 * ----------------------------------------------
 * This class provides enums used in Dynamic Body motion detection sensor event values.
 * ----------------------------------------------
 */

public class SemDynamicWorkoutSensorParam {
	public enum Status {
		/**
		 * END is 5, not 3, so getValue does not follow declaration order and cannot serve as an
		 * index.
		 */
		START(0x00000001),
		CONTINUE(0x00000002),
		END(0x00000005);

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

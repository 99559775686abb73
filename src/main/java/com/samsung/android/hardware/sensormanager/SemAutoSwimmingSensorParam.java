/*
 * Defines the pool/outdoor mode and start/continue/end status codes, and each constant carries an
 * int value that here equals its ordinal.
 */
package com.samsung.android.hardware.sensormanager;

/**
 * ----------------------------------------------
 * This class provides enums used in Auto Swimming Sensor event values.
 * ----------------------------------------------
 */

public class SemAutoSwimmingSensorParam {
	public enum Mode {
		POOL(0),
		OUTDOOR(1);

		private final int value;
		/**
		 * Built once from values() when the enum loads, so getArray returns the same array in
		 * declaration order on every call.
		 */
		private static final Mode[] array = values();

		public int getValue() {
			return value;
		}
		public static Mode[] getArray() {
			return array;
		}
		private Mode(final int value) {
			this.value = value;
		}
	}

	public enum Status {
		START(0),
		CONTINUE(1),
		END(2);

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

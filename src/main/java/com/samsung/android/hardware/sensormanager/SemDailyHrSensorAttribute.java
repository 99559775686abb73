/*
 * Builds attribute requests for one sensor under id 25, gathering commands in an enum set and
 * parameters in one reused Bundle that each call republishes through setAttribute.
 */
package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;

/**
 * ----------------------------------------------
 * This class provides methods to attribute sensor.
 * ----------------------------------------------
 */

public class SemDailyHrSensorAttribute extends SemSensorAttribute {

	/**
	 * The default of 30 never goes into the Bundle; the interval key appears only after
	 * setInterval succeeds.
	 */
	private short mInterval = 30;

	private EnumSet<Cmd> mCmd = EnumSet.noneOf(Cmd.class);
	private Bundle mAttribute = null;

	public enum Cmd {
		FLUSH,
		INTERVAL,
	}

	public SemDailyHrSensorAttribute() {
		super();
	}

	public SemDailyHrSensorAttribute(Parcel in) {
		super(in);
	}

	public boolean
	flush() {

		if (mAttribute == null) {
			mAttribute = new Bundle();
		}

		mCmd.add(Cmd.FLUSH);
		mAttribute.putSerializable("cmd", mCmd);

		super.setAttribute(25, mAttribute);

		return true;
	}

	public boolean
	setInterval(final int interval) {

		// Negative values are rejected before the Bundle or command set change, so a false return
		// leaves the request untouched.
		if (interval < 0) {
			return false;
		}

		if (mAttribute == null) {
			mAttribute = new Bundle();
		}

		// The cast keeps the low 16 bits: 70000 becomes 4464, and 40000 becomes -25536.
		mInterval = (short)interval;
		mCmd.add(Cmd.INTERVAL);
		mAttribute.putSerializable("cmd", mCmd);
		mAttribute.putShort("interval", mInterval);

		super.setAttribute(25, mAttribute);

		return true;
	}

	public static final Parcelable.Creator<SemDailyHrSensorAttribute> CREATOR = new Parcelable.Creator<SemDailyHrSensorAttribute>() {
		@Override
		public SemDailyHrSensorAttribute createFromParcel(Parcel source) {
			return new SemDailyHrSensorAttribute(source);
		}

		@Override
		public SemDailyHrSensorAttribute[] newArray(int size) {
			return new SemDailyHrSensorAttribute[size];
		}
	};

}

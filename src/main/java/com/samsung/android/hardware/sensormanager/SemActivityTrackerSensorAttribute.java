/*
 * Builds an attribute request for one sensor by collecting commands in an enum set and parameters
 * in a Bundle, then handing the Bundle to the superclass through setAttribute under id 8. flush,
 * add and remove each create the Bundle on first use, add their command to the shared set and
 * republish the whole Bundle, so earlier commands and the last activity type stay in it.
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

public class
SemActivityTrackerSensorAttribute extends SemSensorAttribute {


	/**
	 * Commands only accumulate: after flush then add, the set holds both FLUSH and ADD, and
	 * nothing here clears it.
	 */
	private EnumSet<Cmd> mCmd = EnumSet.noneOf(Cmd.class);
	private Bundle mAttribute = null;

	public enum Cmd {
		FLUSH,
		ADD,
		REMOVE,
	}

	public SemActivityTrackerSensorAttribute() {
		super();
	}

	/**
	 * Only the superclass reads the parcel, so this class's command set starts empty and its
	 * Bundle null.
	 */
	public SemActivityTrackerSensorAttribute(Parcel in) {
		super(in);
	}

	public boolean
	flush() {

		if (mAttribute == null) {
			mAttribute = new Bundle();
		}

		mCmd.add(Cmd.FLUSH);
		mAttribute.putSerializable("cmd", mCmd);

		super.setAttribute(8, mAttribute);

		return true;
	}

	public boolean
	add(SemActivityTrackerSensorParam.Activity type) {

		if (mAttribute == null) {
			mAttribute = new Bundle();
		}

		mCmd.add(Cmd.ADD);
		mAttribute.putSerializable("cmd", mCmd);
		mAttribute.putSerializable("type", type);

		super.setAttribute(8, mAttribute);

		return true;
	}

	public boolean
	remove(SemActivityTrackerSensorParam.Activity type) {

		if (mAttribute == null) {
			mAttribute = new Bundle();
		}

		mCmd.add(Cmd.REMOVE);
		mAttribute.putSerializable("cmd", mCmd);
		mAttribute.putSerializable("type", type);

		super.setAttribute(8, mAttribute);

		return true;
	}

	public static final Parcelable.Creator<SemActivityTrackerSensorAttribute> CREATOR = new Parcelable.Creator<SemActivityTrackerSensorAttribute>() {
		@Override
		public SemActivityTrackerSensorAttribute createFromParcel(Parcel source) {
			return new SemActivityTrackerSensorAttribute(source);
		}

		@Override
		public SemActivityTrackerSensorAttribute[] newArray(int size) {
			return new SemActivityTrackerSensorAttribute[size];
		}
	};

}

/*
 * Builds attribute requests for one sensor by adding commands to an enum set and parameters to one
 * Bundle created on first use, then passing that Bundle to setAttribute. Each setter checks its
 * inputs first and returns false without touching state when they fail; otherwise it returns true.
 * Because the set and the Bundle are shared, each call republishes every earlier command and key.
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

public class SemExerciseCalorieSensorAttribute extends SemSensorAttribute {


	private EnumSet<Cmd> mCmd = EnumSet.noneOf(Cmd.class);
	private Bundle mAttribute = null;

	public enum Cmd {
		FLUSH,
		CTRL,
		SET_CALORIE,
		SET_MAX_HR,
		PROFILE,
		COACHING_TRIGGER_PARAM,
		COACHING_TRIGGER_CTRL,
	}

	public SemExerciseCalorieSensorAttribute() {
		super();
	}

	/**
	 * Only the superclass reads the parcel, so the command set and Bundle start empty.
	 */
	public SemExerciseCalorieSensorAttribute(Parcel in) {
		super(in);
	}

	public boolean
	flush() {

		if (mAttribute == null) {
			mAttribute = new Bundle();
		}

		mCmd.add(Cmd.FLUSH);
		mAttribute.putSerializable("cmd", mCmd);

		super.setAttribute(3, mAttribute);

		return true;
	}

	public boolean
	setControl(SemExerciseCalorieSensorParam.Control ctrl, int state) {

		if (mAttribute == null) {
			mAttribute = new Bundle();
		}

		mCmd.add(Cmd.CTRL);
		mAttribute.putSerializable("cmd", mCmd);
		mAttribute.putSerializable("ctrl", ctrl);
		// The state is narrowed to a 16-bit char, so -1 is stored as 65535.
		mAttribute.putChar("type", (char)state);

		super.setAttribute(3, mAttribute);

		return true;
	}

	public boolean
	setTargetCalorie(int calorie) {

		if (calorie < 0) {
			return false;
		}

		if (mAttribute == null) {
			mAttribute = new Bundle();
		}

		mCmd.add(Cmd.SET_CALORIE);
		mAttribute.putSerializable("cmd", mCmd);
		// The cast keeps the low 16 bits, so a calorie of 40000 is stored as -25536.
		mAttribute.putShort("calorie", (short)calorie);

		super.setAttribute(3, mAttribute);

		return true;
	}

	public boolean
	setMaxHeartRate(int max_hr) {

		if (max_hr < 0) {
			return false;
		}

		if (mAttribute == null) {
			mAttribute = new Bundle();
		}

		mCmd.add(Cmd.SET_MAX_HR);
		mAttribute.putSerializable("cmd", mCmd);
		// Stored as an unsigned 16-bit char: 200 stays 200, while 65736 wraps to 200.
		mAttribute.putChar("max_hr", (char)max_hr);

		super.setAttribute(3, mAttribute);

		return true;
	}

	public boolean
	setProfile(int height, int weight, int age, SemExerciseCalorieSensorParam.Gender gender) {

		// Age must be at least 1, while a height or weight of 0 is accepted.
		if (height < 0 || weight < 0 || age <= 0) {
			return false;
		}

		if (mAttribute == null) {
			mAttribute = new Bundle();
		}

		mCmd.add(Cmd.PROFILE);
		mAttribute.putSerializable("cmd", mCmd);
		mAttribute.putInt("height", height);
		mAttribute.putInt("weight", weight);
		mAttribute.putInt("age", age);
		mAttribute.putSerializable("gender", gender);

		super.setAttribute(3, mAttribute);

		return true;
	}

	public boolean
	setCoachingTriggerParam(int calorie, int duration, boolean repeat) {

		if (calorie < 0 || duration < 0) {
			return false;
		}

		if (mAttribute == null) {
			mAttribute = new Bundle();
		}

		mCmd.add(Cmd.COACHING_TRIGGER_PARAM);
		mAttribute.putSerializable("cmd", mCmd);
		// Calories are scaled by 100 before storing, so 5 becomes 500; the int product wraps for a
		// calorie above 21474836.
		mAttribute.putInt("coaching_calorie", (calorie * 100));
		mAttribute.putInt("coaching_duration", duration);
		// Repeat is encoded as char 2 and a single trigger as char 1.
		mAttribute.putChar("coaching_repeat", (repeat ? (char)2 : (char)1));

		super.setAttribute(2, mAttribute);

		return true;
	}

	public static final Parcelable.Creator<SemExerciseCalorieSensorAttribute> CREATOR = new Parcelable.Creator<SemExerciseCalorieSensorAttribute>() {
		@Override
		public SemExerciseCalorieSensorAttribute createFromParcel(Parcel source) {
			return new SemExerciseCalorieSensorAttribute(source);
		}

		@Override
		public SemExerciseCalorieSensorAttribute[] newArray(int size) {
			return new SemExerciseCalorieSensorAttribute[size];
		}
	};

}

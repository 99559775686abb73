/*
 * Reads an exercise calorie event from a Bundle: the event type, a logging count, calorie and
 * timestamp lists, and single coaching fields for type, duration, calories and distance.
 */
package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;

/**
 * ----------------------------------------------
 * This class provides getter methods to get sensor event.
 * ----------------------------------------------
 */

public class SemExerciseCalorieSensorEvent extends SemSensorEvent {

	public SemExerciseCalorieSensorEvent(final int sensorId, final Bundle context) {
		mSensorId = sensorId;
		mContext = context;
	}

	public SemExerciseCalorieSensorParam.EventType
	getEventType() {
		SemExerciseCalorieSensorParam.EventType eventType = (SemExerciseCalorieSensorParam.EventType)(mContext.getSerializable("event_type"));
		return eventType;
	}

	public int
	getLoggingCount() {
		int count = mContext.getInt("count");
		return count;
	}

	public float[]
	getCalorieList() {
		// getFloatArray returns null when the key is absent.
		float[] calorie = mContext.getFloatArray("calorie");
		return calorie;
	}

	public long[]
	getTimestampList() {
		// The list reads the key timestamps, while getTimestamp below reads a single long under
		// timestamp.
		long[] timestamp = mContext.getLongArray("timestamps");
		return timestamp;
	}

	public long
	getTimestamp() {
		long timestamp = mContext.getLong("timestamp");
		return timestamp;
	}

	public SemExerciseCalorieSensorParam.CoachingType
	getCoachingType() {
		// A missing key yields null here, whereas the numeric getters return 0 or 0.0 for a
		// missing key.
		SemExerciseCalorieSensorParam.CoachingType coachingType = (SemExerciseCalorieSensorParam.CoachingType)(mContext.getSerializable("coaching_type"));
		return coachingType;
	}

	public int
	getDuration() {
		int duration = mContext.getInt("coaching_duration");
		return duration;
	}

	public float
	getCalorie() {
		float calorie = mContext.getFloat("coaching_calories");
		return calorie;
	}

	public int
	getDistance() {
		int distance = mContext.getInt("coaching_distance");
		return distance;
	}
}

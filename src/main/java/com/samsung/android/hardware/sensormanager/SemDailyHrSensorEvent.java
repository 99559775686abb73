/*
 * Reads a daily heart-rate event out of a Bundle: an event type, a logging count, and per-sample
 * arrays of activity type, status, rate, try count, reliability, duration and timestamp.
 */
package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;

/**
 * ----------------------------------------------
 * This class provides getter methods to get sensor event.
 * ----------------------------------------------
 */

public class SemDailyHrSensorEvent extends SemSensorEvent {

	public SemDailyHrSensorEvent(final int sensorId, final Bundle context) {
		mSensorId = sensorId;
		mContext = context;
	}

	public SemDailyHrSensorParam.EventType
	getEventType() {
		// The cast assumes the value under the key is an EventType; a missing key gives null, and
		// a value of another type throws ClassCastException.
		SemDailyHrSensorParam.EventType eventType = (SemDailyHrSensorParam.EventType)(mContext.getSerializable("event_type"));
		return eventType;
	}

	public int
	getLoggingCount() {
		int count = mContext.getInt("count");
		return count;
	}

	public SemDailyHrSensorParam.ActivityType[]
	getActivityTypeList() {
		// Enum arrays come back through getSerializable and a cast, whereas the numeric lists use
		// typed getters that return null when the key is absent.
		SemDailyHrSensorParam.ActivityType[] activity_type = (SemDailyHrSensorParam.ActivityType[])(mContext.getSerializable("activity_type"));
		return activity_type;
	}

	public SemDailyHrSensorParam.Status[]
	getHeartRateStatusList() {
		SemDailyHrSensorParam.Status[] hr_state = (SemDailyHrSensorParam.Status[])(mContext.getSerializable("hr_state"));
		return hr_state;
	}

	public int[]
	getHeartRateList() {
		int[] hr = mContext.getIntArray("hr");
		return hr;
	}

	public int[]
	getTryCountList() {
		int[] num_try = mContext.getIntArray("num_try");
		return num_try;
	}

	public int[]
	getReliabilityList() {
		int[] reliability = mContext.getIntArray("reliability");
		return reliability;
	}

	public int[]
	getDurationList() {
		int[] duration = mContext.getIntArray("duration");
		return duration;
	}

	public long[]
	getTimestampList() {
		long[] timestamp = mContext.getLongArray("timestamp");
		return timestamp;
	}
}

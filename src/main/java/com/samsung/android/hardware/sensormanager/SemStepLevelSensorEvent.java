package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;

public class SemStepLevelSensorEvent extends SemSensorEvent {

    /**
     * Creates an step level sensor event object.
     *
     * @param sensorId sensor id
     * @param bundle   bundle
     */
    public SemStepLevelSensorEvent(int sensorId, Bundle bundle) {
        // Keeps the given bundle itself, and every getter reads it on each call.
        mSensorId = sensorId;
        mContext = bundle;
    }

    /**
     * @return mode
     */
    public SemStepLevelSensorParam.Mode getMode() {
        // The enum getters return null when their key is absent. They throw ClassCastException if
        // the key holds another serializable type.
        return (SemStepLevelSensorParam.Mode) mContext.getSerializable("mode");
    }

    /**
     * @return status
     */
    public SemStepLevelSensorParam.Status getStatus() {
        return (SemStepLevelSensorParam.Status) mContext.getSerializable("status");
    }

    /**
     * @return timestamp
     */
    public long getTimestamp() {
        // The numeric getters return 0 or 0.0f for a missing key.
        return mContext.getLong("timestamp");
    }

    /**
     * @return duration
     */
    public int getDuration() {
        return mContext.getInt("duration");
    }

    /**
     * @return calorie
     */
    public float getCalorie() {
        return mContext.getFloat("calorie");
    }

    /**
     * @return step
     */
    public int getStep() {
        return mContext.getInt("step");
    }

    /**
     * @return distance
     */
    public float getDistance() {
        return mContext.getFloat("distance");
    }

    /**
     * @return type
     */
    public SemStepLevelSensorParam.ActivityType getActivityType() {
        return (SemStepLevelSensorParam.ActivityType) mContext.getSerializable("activity_type");
    }

    /**
     * @return status
     */
    public SemStepLevelSensorParam.PauseStatus getPauseStatus() {
        return (SemStepLevelSensorParam.PauseStatus) mContext.getSerializable("pause_status");
    }

    /**
     * @return remain time
     */
    public int getRemainTime() {
        return mContext.getInt("remain_time");
    }
}

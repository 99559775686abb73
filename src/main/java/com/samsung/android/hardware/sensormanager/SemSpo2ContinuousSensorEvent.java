package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;

/**
 * <p>
 * The values returned by this method are mostly dependent on the Sensor for
 * which a SemSensorEvent holds an return value.
 *
 */
public class SemSpo2ContinuousSensorEvent extends SemSensorEvent {

    /**
     * Creates an continuous spo2 sensor event object.
     *
     * @param sensorId sensor id
     * @param bundle   bundle
     */
    public SemSpo2ContinuousSensorEvent(int sensorId, Bundle bundle) {
        // Keeps the given bundle itself, and every getter reads it on each call.
        mSensorId = sensorId;
        mContext = bundle;
    }

    /**
     * @return logging count
     */
    public int getLoggingCount() {
        // Returns 0 when "logging_count" is absent.
        return mContext.getInt("logging_count");
    }

    /**
     * @return flag list
     */
    public int[] getFlagList() {
        // The list getters return null when their key is absent. Nothing here ties their lengths
        // to the logging count.
        return mContext.getIntArray("flag_list");
    }

    /**
     * @return spo2 list
     */
    public int[] getSpo2List() {
        return mContext.getIntArray("spo2_list");
    }

    /**
     *
     * @return SQI list
     */
    public int[] getSQIList() {
        return mContext.getIntArray("sqi_list");
    }

    /**
     *
     * @return HR list
     */
    public int[] getHrList() {
        return mContext.getIntArray("hr_list");
    }
}

package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;

/**
 * <p>
 * The values returned by this method are mostly dependent on the Sensor for
 * which a SemSensorEvent holds an return value.
 *
 */
public class SemSpo2ManualSensorEvent extends SemSensorEvent {

    /**
     * Creates an manual spo2 sensor event object.
     *
     * @param sensorId sensor id
     * @param bundle   bundle
     */
    public SemSpo2ManualSensorEvent(int sensorId, Bundle bundle) {
        // Keeps the given bundle itself, and each getter reads one int key from it.
        mSensorId = sensorId;
        mContext = bundle;
    }

    /**
     * @return count
     */
    public int getCount() {
        // Every getter here returns 0 when its key is absent, so a real 0 cannot be told apart
        // from a missing value.
        return mContext.getInt("count");
    }

    /**
     * @return IR Raw data
     */
    public int getIrRaw() {
        // Raw values are returned as stored, with no scaling.
        return mContext.getInt("ir_raw");
    }

    /**
     * @return Red Raw data
     */
    public int getRedRaw() {
        return mContext.getInt("red_raw");
    }

    /**
     * @return Accel X-axis Raw data
     */
    public int getAccX() {
        return mContext.getInt("acc_x");
    }

    /**
     * @return Accel Y-axis Raw data
     */
    public int getAccY() {
        return mContext.getInt("acc_y");
    }

    /**
     * @return Accel Z-axis Raw data
     */
    public int getAccZ() {
        return mContext.getInt("acc_z");
    }

    /**
     * @return Red L_OFFSET
     */
    public int getRedLOffset() {
        return mContext.getInt("red_loffset_setting");
    }

    /**
     * @return External HR
     */
    public int getExternalHr() {
        return mContext.getInt("external_hr");
    }
}

/*
 * Wraps a Bundle from one sensor event and reads single int fields from it by key: a green raw
 * sample, the AGC current, TIA and offset settings with a validity flag, and three acceleration
 * axes.
 */
package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;

/**
 * ----------------------------------------------
 * This class provides getter methods to get sensor event.
 * ----------------------------------------------
 */

public class SemBpManualSensorEvent extends SemSensorEvent {

    /**
     * The Bundle is kept as given and every getter reads it at call time, so an absent key yields
     * 0 from Bundle.getInt rather than an error.
     */
    public SemBpManualSensorEvent(int sensorId, Bundle context) {
        mSensorId = sensorId;
        mContext = context;
    }

    /**
     * @return green raw data values of events
     */
    public int getGreenRaw() {
        int GreenRaw = mContext.getInt("green_raw");
        return GreenRaw;
    }

    public int getAgcCurrent() {
        return mContext.getInt("agc_current_set_value");
    }

    public int getTia() {
        return mContext.getInt("agc_tia_set_value");
    }

    public int getIOffset() {
        return mContext.getInt("agc_ioffset_set_value");
    }

    public int getFlag() {
        return mContext.getInt("agc_valid_flag");
    }

    public int getAccX() {
        return mContext.getInt("acc_x");
    }

    public int getAccY() {
        return mContext.getInt("acc_y");
    }

    public int getAccZ() {
        return mContext.getInt("acc_z");
    }
}

package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;

/**
 * ----------------------------------------------
 * This class provides getter methods to get sensor event.
 * ----------------------------------------------
 */

public class SemBiaSensorEvent extends SemSensorEvent {

    public SemBiaSensorEvent(int sensorId, Bundle context) {
        mSensorId = sensorId;
        mContext = context;
    }

    /**
     * @return the raw data values of events
     */
    public int[] getRawValueList() {
        // This is null when the event has no int array under "value".
        int[] rawData = mContext.getIntArray("value");
        return rawData;
    }
}

// Stand-in for the vendor sensor framework (com.samsung.android.hardware.sensormanager), which no registry serves.
package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;

/**
 * A sensor event: the id of the sensor that sent it and the bundle of its values, which the
 * typed subclasses read.
 */
public class SemSensorEvent {
    protected int mSensorId;
    protected Bundle mContext;

    public SemSensorEvent() {
    }

    /**
     * @return the sensor type (id) the event comes from
     */
    public int getType() {
        return mSensorId;
    }
}

package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;

/**
 * <p>
 * The values returned by this method are mostly dependent on the Sensor for
 * which a SemSensorEvent holds an return value.
 */
public class SemSleepDetectorSensorEvent extends SemSensorEvent {

    /**
     * Creates an sleep detector sensor event object.
     *
     * @param sensorId sensor id
     * @param bundle   bundle
     */
    public SemSleepDetectorSensorEvent(int sensorId, Bundle bundle) {
        mSensorId = sensorId;
        mContext = bundle;
    }

    /**
     * @return status
     */
    public SemSleepDetectorSensorParam.Status getStatus() {
        // Null when "status" is absent. A different serializable type there makes the cast throw
        // ClassCastException.
        return (SemSleepDetectorSensorParam.Status) mContext.getSerializable("status");
    }

    /**
     * @return delayed time
     */
    public long getDelayedTime() {
        // Returns 0 when "delay" is absent.
        return mContext.getLong("delay");
    }
}

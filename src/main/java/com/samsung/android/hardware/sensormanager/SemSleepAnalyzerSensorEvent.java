package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;

public class SemSleepAnalyzerSensorEvent extends SemSensorEvent {
    /**
     * Creates an sleep analyzer sensor event object.
     *
     * @param sensorId sensor id
     * @param bundle   bundle
     */
    public SemSleepAnalyzerSensorEvent(int sensorId, Bundle bundle) {
        // Keeps the given bundle itself, and every getter reads it on each call.
        mSensorId = sensorId;
        mContext = bundle;
    }

    /**
     * @return accuracy
     */
    public int getAccuracy() {
        // Returns 0 when "accuracy" is absent or holds another type.
        return mContext.getInt("accuracy");
    }

    /**
     * @return epoch count
     */
    public int getEpochCount() {
        return mContext.getInt("num_epoch");
    }

    /**
     * @return accFeature list
     */
    public int[] getAccFeatureList() {
        // The array getters return null when their key is absent or holds another type.
        return mContext.getIntArray("acc");
    }

    /**
     * @return flags
     */
    public int[] getFlagList() {
        return mContext.getIntArray("flag");
    }

    /**
     * @return index
     */
    public int[] getIndexList() {
        return mContext.getIntArray("index");
    }

    /**
     * @return rri
     */
    public int[] getRriList() {
        return mContext.getIntArray("rri");
    }

    /**
     * @return timestamp
     */
    public long[] getTimestampList() {
        return mContext.getLongArray("timestamp");
    }
}

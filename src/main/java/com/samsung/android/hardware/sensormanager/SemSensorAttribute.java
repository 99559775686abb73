/*
 * Holds per-sensor settings as a Bundle of Bundles, keyed by the decimal string of a sensor id,
 * and carries them across a Parcel as one nested Bundle. Subclasses fill an entry through
 * setAttribute, and CREATOR rebuilds an instance by reading that Bundle back.
 */
package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

public class SemSensorAttribute implements Parcelable {

    private Bundle mAttribute = new Bundle();

    public SemSensorAttribute() {
    }

    public Bundle getAttribute(int sensorId) {
        final String key = Integer.toString(sensorId);
        // Sensor 30 is looked up under key "30", and null comes back when nothing was set for that
        // id.
        if (!mAttribute.containsKey(key)) {
            return null;
        }
        return mAttribute.getBundle(key);
    }

    public void setAttribute(int sensorId, Bundle attribute) {
        // Replaces any earlier Bundle stored for the same id.
        mAttribute.putBundle(Integer.toString(sensorId), attribute);
    }

    @Override
    public int describeContents() {
        return 0;
    }

    public void writeToParcel(Parcel out, int flags) {
        out.writeBundle(mAttribute);
    }

    public static final Parcelable.Creator<SemSensorAttribute> CREATOR = new Parcelable.Creator<SemSensorAttribute>() {
            public SemSensorAttribute createFromParcel(Parcel in) {
                return new SemSensorAttribute(in);
            }
            public SemSensorAttribute[] newArray(int size) {
                return new SemSensorAttribute[size];
            }
        };

    public SemSensorAttribute(Parcel in) {
        readFromParcel(in);
    }

    private void readFromParcel(Parcel in) {
        // Uses this class's loader so the nested Bundles can be unpacked.
        mAttribute = in.readBundle(this.getClass().getClassLoader());
    }
}

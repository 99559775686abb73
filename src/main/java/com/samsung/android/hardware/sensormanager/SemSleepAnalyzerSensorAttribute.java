/*
 * Builds a flush request for sensor id 31 on top of SemSensorAttribute. Each flush() call adds
 * FLUSH to an accumulated command set, stores that set under "cmd" in a Bundle, and registers the
 * Bundle as the parent's entry for id 31.
 */
package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;

public class SemSleepAnalyzerSensorAttribute extends SemSensorAttribute {

    // define cmd
    public enum Cmd {
        FLUSH,
    }

    private EnumSet<Cmd> mCmd = EnumSet.noneOf(Cmd.class);
    /**
     * Created on the first command. An instance built from a Parcel starts with null here and an
     * empty command set, since only the parent's map is read back.
     */
    private Bundle mAttribute = null;

    public SemSleepAnalyzerSensorAttribute() {
    }

    /**
     * Adds a flush command to this attribute.
     */
    public boolean flush() {
        if (mAttribute == null) {
            mAttribute = new Bundle();
        }
        mCmd.add(Cmd.FLUSH);
        mAttribute.putSerializable("cmd", mCmd);
        super.setAttribute(31, mAttribute);
        return true;
    }

    public static final Parcelable.Creator<SemSleepAnalyzerSensorAttribute> CREATOR = new Parcelable.Creator<SemSleepAnalyzerSensorAttribute>() {
        public SemSleepAnalyzerSensorAttribute createFromParcel(Parcel in) {
            return new SemSleepAnalyzerSensorAttribute(in);
        }

        public SemSleepAnalyzerSensorAttribute[] newArray(int size) {
            return new SemSleepAnalyzerSensorAttribute[size];
        }
    };

    public SemSleepAnalyzerSensorAttribute(Parcel in) {
        super(in);
    }
}

/*
 * Builds commands for sensor id 30, which the parent stores and parcels. flush() and setTestMode()
 * both add to one accumulated command set and write into the same lazily created Bundle, so
 * calling both leaves FLUSH and TEST_MODE in "cmd" alongside the test fields.
 */
package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;

public class SemSleepDetectorSensorAttribute extends SemSensorAttribute {
    /**
     * @see #setTestMode(int, boolean)
     */
    public static final int TEST_STAGE = 1;
    public static final int TEST_EFFICIENCY = 2;
    public static final int TEST_ONSET_DELAY = 3;

    // define cmd
    public enum Cmd {
        FLUSH,
        TEST_MODE,
    }

    private EnumSet<Cmd> mCmd = EnumSet.noneOf(Cmd.class);
    private Bundle mAttribute = null;

    public SemSleepDetectorSensorAttribute() {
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
        super.setAttribute(30, mAttribute);
        return true;
    }

    /**
     * @param attribute test type, one of TEST_STAGE, TEST_EFFICIENCY or TEST_ONSET_DELAY
     * @param idx       test flag
     * @return false if the test type is out of range
     */
    public boolean setTestMode(int attribute, boolean idx) {
        // Only 1 through 3 are accepted; 0 or 4 returns false and leaves the Bundle and command
        // set untouched.
        if (attribute < TEST_STAGE || attribute > TEST_ONSET_DELAY) {
            return false;
        } else {
            if (mAttribute == null) {
                mAttribute = new Bundle();
            }
            mCmd.add(Cmd.TEST_MODE);
            mAttribute.putSerializable("cmd", mCmd);
            // A later call overwrites the earlier test type and flag, since the keys are fixed.
            mAttribute.putInt("test_type", attribute);
            if (idx) {
                // The flag travels as a char 1 or 0 rather than a boolean.
                mAttribute.putChar("test_flag", (char) 1);
            } else {
                mAttribute.putChar("test_flag", (char) 0);
            }
            // Registering the same Bundle under id 30 again replaces the parent's entry with the
            // updated one.
            super.setAttribute(30, mAttribute);
            return true;
        }
    }

    public static final Parcelable.Creator<SemSleepDetectorSensorAttribute> CREATOR = new Parcelable.Creator<SemSleepDetectorSensorAttribute>() {
        public SemSleepDetectorSensorAttribute createFromParcel(Parcel in) {
            return new SemSleepDetectorSensorAttribute(in);
        }

        public SemSleepDetectorSensorAttribute[] newArray(int size) {
            return new SemSleepDetectorSensorAttribute[size];
        }
    };

    public SemSleepDetectorSensorAttribute(Parcel in) {
        super(in);
    }
}

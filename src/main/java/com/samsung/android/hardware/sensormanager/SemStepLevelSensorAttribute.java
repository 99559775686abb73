/*
 * Builds commands for sensor id 9 that the parent stores and parcels. Every setter adds its Cmd to
 * one accumulated set, rewrites that set under "cmd", puts its own value under a fixed key in a
 * shared, lazily created Bundle, and registers that Bundle for id 9 again. Calls can be chained in
 * any order and all land in one request, and each setter returns true.
 */
package com.samsung.android.hardware.sensormanager;

import android.os.Bundle;
import android.os.Parcel;
import android.os.Parcelable;

import java.util.EnumSet;

public class SemStepLevelSensorAttribute extends SemSensorAttribute {

    // define cmd
    public enum Cmd {
        FLUSH,
        POWER_WALK_DURATION,
        POWER_RUN_DURATION,
        HP_TIMER_CONTROL,
        HP_TIMER_DURATION
    }

    /**
     * Shared by every setter, so after setPowerWalkDuration and then flush the stored set holds
     * both POWER_WALK_DURATION and FLUSH.
     */
    private EnumSet<Cmd> mCmd = EnumSet.noneOf(Cmd.class);
    /**
     * Null until the first command. An instance rebuilt from a Parcel keeps it null, so its next
     * setter starts a new Bundle that replaces the parceled entry for id 9.
     */
    private Bundle mAttribute = null;

    public SemStepLevelSensorAttribute() {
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
        super.setAttribute(9, mAttribute);
        return true;
    }

    /**
     * power walk duration
     *
     * @param idx duration
     * @see SemStepLevelSensorEvent#getDuration()
     */
    public boolean setPowerWalkDuration(int idx) {
        if (mAttribute == null) {
            mAttribute = new Bundle();
        }
        mCmd.add(Cmd.POWER_WALK_DURATION);
        mAttribute.putSerializable("cmd", mCmd);
        // The duration is stored as given with no range check, and calling again overwrites it.
        mAttribute.putInt("power_walk_duration", idx);
        super.setAttribute(9, mAttribute);
        return true;
    }

    /**
     * power run duration
     *
     * @param idx duration
     * @see SemStepLevelSensorEvent#getDuration()
     */
    public boolean setPowerRunDuration(int idx) {
        if (mAttribute == null) {
            mAttribute = new Bundle();
        }
        mCmd.add(Cmd.POWER_RUN_DURATION);
        mAttribute.putSerializable("cmd", mCmd);
        mAttribute.putInt("power_run_duration", idx);
        super.setAttribute(9, mAttribute);
        return true;
    }

    /**
     * healthy pace timer control
     *
     * @param idx timer control flag, sent as 2 when true and 1 when false
     * @see SemStepLevelSensorEvent#getRemainTime()
     */
    public boolean setHealthyPaceTimerControl(boolean idx) {
        if (mAttribute == null) {
            mAttribute = new Bundle();
        }
        mCmd.add(Cmd.HP_TIMER_CONTROL);
        mAttribute.putSerializable("cmd", mCmd);
        if (idx) {
            mAttribute.putInt("hpt_control", 2);
        } else {
            mAttribute.putInt("hpt_control", 1);
        }
        super.setAttribute(9, mAttribute);
        return true;
    }

    /**
     * healthy pace timer duration
     *
     * @param idx duration
     * @see SemStepLevelSensorEvent#getRemainTime()
     */
    public boolean setHealthyPaceTimerDuration(int idx) {
        if (mAttribute == null) {
            mAttribute = new Bundle();
        }
        mCmd.add(Cmd.HP_TIMER_DURATION);
        mAttribute.putSerializable("cmd", mCmd);
        // As with the power durations, the value is stored without a range check.
        mAttribute.putInt("hpt_duration", idx);
        super.setAttribute(9, mAttribute);
        return true;
    }

    /**
     * Reads through the parent constructor, so only the Bundle map is restored, not the command
     * set.
     */
    public static final Parcelable.Creator<SemStepLevelSensorAttribute> CREATOR = new Parcelable.Creator<SemStepLevelSensorAttribute>() {
        public SemStepLevelSensorAttribute createFromParcel(Parcel in) {
            return new SemStepLevelSensorAttribute(in);
        }

        public SemStepLevelSensorAttribute[] newArray(int size) {
            return new SemStepLevelSensorAttribute[size];
        }
    };

    public SemStepLevelSensorAttribute(Parcel in) {
        super(in);
    }
}

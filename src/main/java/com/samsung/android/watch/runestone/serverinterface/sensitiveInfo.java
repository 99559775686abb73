package com.samsung.android.watch.runestone.serverinterface;

/**
 * One sensitive data item (for example "LC", location) and whether the wearer allows it. mLabel
 * is the string resource id the data management screen shows for the item.
 */
public class sensitiveInfo {
    public String mItem = "";
    public boolean mValue = false;
    public int mLabel = 0;

    public String getMItem() {
        return mItem;
    }

    public boolean getMValue() {
        return mValue;
    }

    public void setMValue(boolean value) {
        mValue = value;
    }
}

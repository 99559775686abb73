package com.samsung.android.watch.runestone.serverinterface;

/**
 * One app that may use the Runestone service, as the server lists it and the support_app table
 * keeps it. mType is "AA" or "AS" for apps that need a Runestone permission, "TMP" for entries
 * that are never sent back to the server. Callers use both the fields and the accessors.
 */
public class supportedApp {
    public String mpackageName = "";
    public String mUiPackageName = "";
    public String mType = "";
    public String mLabel = "";
    public boolean mIsInstalled = false;
    public boolean mIsSupported = false;

    public String getMpackageName() {
        return mpackageName;
    }

    public String getMUiPackageName() {
        return mUiPackageName;
    }

    public boolean getMIsInstalled() {
        return mIsInstalled;
    }

    public boolean getMIsSupported() {
        return mIsSupported;
    }

    public void setMIsSupported(boolean isSupported) {
        mIsSupported = isSupported;
    }
}

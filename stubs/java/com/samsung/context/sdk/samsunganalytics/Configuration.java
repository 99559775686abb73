// Stands in for the vendor analytics SDK (Samsung Analytics) that no registry serves: only the members the app calls.
package com.samsung.context.sdk.samsunganalytics;

/**
 * The analytics settings the app passes to SamsungAnalytics.setConfiguration.
 */
public class Configuration {
    private String trackingId;
    private boolean alwaysRunningApp;
    private boolean autoDeviceId;
    private String version;

    public Configuration setTrackingId(String trackingId) {
        this.trackingId = trackingId;
        return this;
    }

    public Configuration setAlwaysRunningApp(boolean alwaysRunningApp) {
        this.alwaysRunningApp = alwaysRunningApp;
        return this;
    }

    public Configuration enableAutoDeviceId() {
        this.autoDeviceId = true;
        return this;
    }

    public Configuration setVersion(String version) {
        this.version = version;
        return this;
    }
}

// Stands in for the vendor analytics SDK (Samsung Analytics) that no registry serves: only the members the app calls.
package com.samsung.context.sdk.samsunganalytics;

import android.app.Application;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Keeps, in memory and in order, every log it is sent and the setting preferences registered,
 * where the run can read the logs (getSentLogs); nothing leaves the process.
 */
public class SamsungAnalytics {
    private static SamsungAnalytics sInstance;

    private final List<Map<String, String>> sentLogs = Collections.synchronizedList(new ArrayList<>());
    private final Map<String, Set<String>> settingPrefs = Collections.synchronizedMap(new HashMap<>());

    public static synchronized SamsungAnalytics setConfiguration(Application application, Configuration configuration) {
        return getInstance();
    }

    public static synchronized SamsungAnalytics getInstance() {
        if (sInstance == null) {
            sInstance = new SamsungAnalytics();
        }
        return sInstance;
    }

    /**
     * Records the log and returns 0, as the SDK does for a log it accepted.
     */
    public int sendLog(Map<String, String> log) {
        sentLogs.add(log);
        return 0;
    }

    public void registerSettingPref(Map<String, Set<String>> prefs) {
        settingPrefs.putAll(prefs);
    }

    public List<Map<String, String>> getSentLogs() {
        synchronized (sentLogs) {
            return new ArrayList<>(sentLogs);
        }
    }
}

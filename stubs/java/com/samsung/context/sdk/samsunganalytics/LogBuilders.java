// Stands in for the vendor analytics SDK (Samsung Analytics) that no registry serves: only the members the app calls.
package com.samsung.context.sdk.samsunganalytics;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

/**
 * Builders of the logs handed to SamsungAnalytics. A log is a map of named fields: "type"
 * (screen, event or status), "screen", "event", "value", and "dimension.KEY" per dimension;
 * a status log holds its key/value pairs as they were set.
 */
public class LogBuilders {

    public static class ScreenViewBuilder {
        private final Map<String, String> log = new LinkedHashMap<>();

        public ScreenViewBuilder() {
            log.put("type", "screen");
        }

        public ScreenViewBuilder setScreenView(String screenId) {
            log.put("screen", screenId);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(log);
        }
    }

    public static class EventBuilder {
        private final Map<String, String> log = new LinkedHashMap<>();

        public EventBuilder() {
            log.put("type", "event");
        }

        public EventBuilder setScreenView(String screenId) {
            log.put("screen", screenId);
            return this;
        }

        public EventBuilder setEventName(String eventName) {
            log.put("event", eventName);
            return this;
        }

        public EventBuilder setEventValue(long value) {
            log.put("value", Long.toString(value));
            return this;
        }

        public EventBuilder setDimension(Map<String, String> dimension) {
            for (Map.Entry<String, String> entry : dimension.entrySet()) {
                log.put("dimension." + entry.getKey(), entry.getValue());
            }
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(log);
        }
    }

    public static class QuickSettingBuilder {
        private final Map<String, String> log = new LinkedHashMap<>();

        public QuickSettingBuilder() {
            log.put("type", "status");
        }

        public QuickSettingBuilder set(String key, String value) {
            log.put(key, value);
            return this;
        }

        public Map<String, String> build() {
            return new LinkedHashMap<>(log);
        }
    }

    public static class SettingPrefBuilder {
        private final Map<String, Set<String>> prefs = new HashMap<>();

        public SettingPrefBuilder addKeys(String prefName, Set<String> keys) {
            Set<String> known = prefs.get(prefName);
            if (known == null) {
                known = new LinkedHashSet<>();
                prefs.put(prefName, known);
            }
            known.addAll(keys);
            return this;
        }

        public Map<String, Set<String>> build() {
            return new HashMap<>(prefs);
        }
    }
}

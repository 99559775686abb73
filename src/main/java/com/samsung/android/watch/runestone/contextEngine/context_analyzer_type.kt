/*
 * Enumerates eighteen constants for analyzer, monitor and logger kinds of the context engine;
 * ordinal() follows declaration order, so inserting a constant mid-list shifts every later
 * ordinal.
 */
package com.samsung.android.watch.runestone.contextEngine

enum class context_analyzer_type {
    TRIGGER_EVENT_ANALYZER,
    TPO_ANALYZER,
    APP_PREFERENCE_ANALYZER,

    COUNTRY_MONITOR,

    NEAR_PLACE_MONITOR,
    ANALYZED_PLACE_MONITOR,
    COMMUTING_EVENT_MONITOR,
    SLEEP_TIME_EVENT_MONITOR,
    WAKEUP_EVENT_MONITOR,
    COMMUTING_TIME_EVENT_MONITOR,
    DAILY_LIVING_AREA_MONITOR,
    SLEEP_PATTERN_ANALYZER,
    CURRENT_PLACE_MONITOR,
    RUNESTONE_MODE_MONITOR,
    RUNESTONE_STATUS_MONITOR,
    APP_USAGE_LOGGER,
    LOCATION_LOGGER,
    SLEEP_STATS_LOGGER,
}

/*
 * Turns a stored geofence kind name into its constant, and returns UNKNOWN when the name matches
 * none.
 */
package com.samsung.android.watch.runestone.dataModel

enum class GeofenceType {
    GEO_POINT, WIFI, BLUETOOTH, UNKNOWN;

    companion object {
        /**
         * The match is case-sensitive, so "wifi" gives UNKNOWN rather than WIFI.
         */
        fun fromString(geoFenceData: String): GeofenceType {
            var value: GeofenceType
            try {
                value = GeofenceType.valueOf(geoFenceData)
            } catch (iae: IllegalArgumentException) {
                value = GeofenceType.UNKNOWN
            } catch (npe: NullPointerException) {
                value = GeofenceType.UNKNOWN
            }
            return value
        }
    }
}

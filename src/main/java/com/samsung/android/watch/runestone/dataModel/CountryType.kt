/*
 * Classifies a country as HOME, FOREIGN or UNKNOWN, and maps a stored name back to a constant,
 * falling back to UNKNOWN.
 */
package com.samsung.android.watch.runestone.dataModel

enum class CountryType {
    HOME,
    FOREIGN,
    UNKNOWN;

    companion object {
        // Unrecognized names map to UNKNOWN.
        fun fromString(data: String): CountryType {
            return try {
                valueOf(data)
            } catch (e: IllegalArgumentException) {
                UNKNOWN
            } catch (e: NullPointerException) {
                UNKNOWN
            }
        }
    }
}

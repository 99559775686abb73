/*
 * Holds an axis-aligned latitude/longitude box as two corner points and tests it for overlap with
 * other boxes.
 */
package com.samsung.android.watch.runestone.dataModel

class GeohashBound(val min: GeohashLatLng, val max: GeohashLatLng) {

    fun intersects(min: GeohashLatLng, max: GeohashLatLng): Boolean {
        // The comparisons are strict, so boxes that only share an edge do not overlap. For
        // example, latitudes 0..1 and 1..2 fail on 1 < 1.
        return min.lat < this.max.lat && this.min.lat < max.lat && min.lng < this.max.lng && this.min.lng < max.lng
    }

    fun intersects(bound: GeohashBound): Boolean {
        return intersects(bound.min, bound.max)
    }

    /**
     * The arguments come in min/max pairs per axis and are regrouped into a min corner and a max
     * corner.
     */
    constructor(minLat: Double, maxLat: Double, minLng: Double, maxLng: Double) : this(
        GeohashLatLng(
            minLat,
            minLng
        ), GeohashLatLng(maxLat, maxLng)
    ) {
    }

    override fun toString(): String {
        return "Bound [min=$min, max=$max]"
    }
}

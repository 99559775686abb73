/*
 * Holds a mutable latitude/longitude pair, with properties that read and write the same two
 * fields.
 */
package com.samsung.android.watch.runestone.dataModel

class GeohashLatLng {
    var mLat: Double = 0.0
    var mLng: Double = 0.0

    /**
     * With no arguments, the point stays at 0.0, 0.0.
     */
    constructor() {}

    constructor(lat: Double, lng: Double) {
        this.mLat = lat
        this.mLng = lng
    }

    override fun toString(): String {
        return "LatLng [lat=$mLat, lng=$mLng]"
    }

    var lat: Double get() {
        return mLat
    }

    set(lat) {
        mLat = lat
    }

    var lng: Double get() {
        return mLng
    }

    set(lng) {
        mLng = lng
    }
}

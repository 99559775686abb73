/*
 * Links a registered place, identified by registration type, category and place id, to a country
 * code, a position and a radius, with an update time. One constructor copies an existing mapping
 * field by field, and the other builds a fresh one whose id, country code and update time keep
 * their defaults until set. isMatched decides whether two mappings refer to the same place,
 * regardless of where or when each was recorded, and toString reports every field except the id.
 */
package com.samsung.android.watch.runestone.dataModel

class PlaceCountryMappingInfo {
    var mId: Long = 0
    var mRegisteredType: PlaceRegisteredType = PlaceRegisteredType.UNKNOWN
    var mPlaceCategory: PlaceCategory = PlaceCategory.UNKNOWN
    /**
     * A value of -1 in placeId, radius or updatedTime means the field has not been set yet.
     */
    var mPlaceId: Long = -1
    var mLatitude = 0.0
    var mLongitude = 0.0
    var mRadius: Int = -1
    var mCountryCode: String = ""
    var mUpdatedTime: Long = -1

    /**
     * All fields are copied, including mId, so the copy carries the same identity as the source;
     * mCountryCode is a String, so the copy needs no deeper duplication.
     */
    constructor(prevMappingInfo: PlaceCountryMappingInfo) {
        mId = prevMappingInfo.mId
        mRegisteredType = prevMappingInfo.mRegisteredType
        mPlaceCategory = prevMappingInfo.mPlaceCategory
        mPlaceId = prevMappingInfo.mPlaceId
        mLatitude = prevMappingInfo.mLatitude
        mLongitude = prevMappingInfo.mLongitude
        mRadius = prevMappingInfo.mRadius
        mCountryCode = prevMappingInfo.mCountryCode
        mUpdatedTime = prevMappingInfo.mUpdatedTime
    }

    /**
     * Leaves mId at 0, mCountryCode empty and mUpdatedTime at -1, so these must be filled in
     * before the mapping is complete.
     */
    constructor(
        registeredType: PlaceRegisteredType, placeCategory: PlaceCategory,
        placeId: Long, latitude: Double, longitude: Double, radius: Int
    ) {
        mRegisteredType = registeredType
        mPlaceCategory = placeCategory
        mPlaceId = placeId
        mLatitude = latitude
        mLongitude = longitude
        mRadius = radius
    }

    fun getId(): Long {
        return mId
    }

    fun setId(mId: Long) {
        this.mId = mId
    }

    var registeredType: PlaceRegisteredType get() {
        return mRegisteredType
    }

    set(registeredType) {
        mRegisteredType = registeredType!!
    }

    var placeCategory: PlaceCategory get() {
        return mPlaceCategory
    }

    set(placeCategory) {
        mPlaceCategory = placeCategory!!
    }

    var placeId: Long get() {
        return mPlaceId
    }

    set(placeId) {
        mPlaceId = placeId
    }

    var latitude: Double get() {
        return mLatitude
    }

    set(latitude) {
        mLatitude = latitude
    }

    var longitude: Double get() {
        return mLongitude
    }

    set(longitude) {
        mLongitude = longitude
    }

    var radius: Int get() {
        return mRadius
    }

    set(radius) {
        mRadius = radius
    }

    var countryCode: String get() {
        return mCountryCode
    }

    set(country) {
        mCountryCode = country
    }

    var updatedTime: Long get() {
        return mUpdatedTime
    }

    set(updatedTime) {
        mUpdatedTime = updatedTime
    }

    /**
     * A null argument never matches. Otherwise only registration type, category and place id are
     * compared, so mappings for one place with different coordinates, radius, country or time
     * still match, while the same coordinates under another place id do not.
     */
    fun isMatched(mappingInfo: PlaceCountryMappingInfo?): Boolean {
        return if (mappingInfo == null) {
            false
        } else mRegisteredType == mappingInfo.mRegisteredType && mPlaceCategory == mappingInfo.mPlaceCategory && mPlaceId == mappingInfo.mPlaceId
    }

    override fun toString(): String {
        return "PlaceCountryMappingInfo{" +
                "mRegisteredType=" + mRegisteredType +
                ", mPlaceCategory=" + mPlaceCategory +
                ", mPlaceId=" + mPlaceId +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mRadius=" + mRadius +
                ", mCountryCode='" + mCountryCode + '\'' +
                ", mUpdatedTime=" + mUpdatedTime +
                '}'
    }
}

package com.samsung.android.watch.runestone.dataModel

import android.text.TextUtils
import com.samsung.android.watch.runestone.utils.TimeUtils

/**
 * One geofence registered for a place. Unset IDs, times, state and radius hold -1 until assigned.
 */
class PlaceGeofenceInfo {
    /**
     * Place Category
     * if geofence types are wifi or bluetooth, place category can be HOME or WORK
     */
    var mPlaceCategory: PlaceCategory = PlaceCategory.UNKNOWN

    /**
     * Place (Home or Work) ID, unique per network and per each device
     */
    var mPlaceId: Long = -1L

    /**
     * Geofence ID, unique in one device
     */
    var mGeofenceId = -1

    /**
     * Geofence type, ref. GeofenceType
     */
    var mGeofenceType = GeofenceType.UNKNOWN

    /**
     * Geofence state, ref. GeofenceSystemState
     */
    var mGeofenceState = -1

    /**
     * The time in millisecond when the geofence is registered
     */
    var mGeofenceRegisteredTime = -1L

    /**
     * Time zone ID for local time, e.g. "Asia/Seoul"
     * Can be mapped to java.util.TimeZone
     */
    var mTimeZoneId = TimeUtils.getLocaleTimezone()

    /**
     * The latitude of the centre of the geofence
     * if geofence type is wifi or bluetooth, just fill in the place center latitude
     */
    var mLatitude = 0.0

    /**
     * The longitude of the centre of the geofence
     * if geofence type is wifi or bluetooth, just fill in the place center longitude
     */
    var mLongitude = 0.0

    /**
     * Kept apart from mWifiBssid. No constructor or factory sets it, so it stays null until
     * setBssids is called, and equalsGeofenceInfo never reads it.
     */
    var mBssids: Array<String>? = null

    /**
     * The radius of the geofence circle in meters
     */
    var mRadius = -1

    /**
     * The device name of the bluetooth
     */
    var mBluetoothName = ""

    /**
     * The device MAC address of the bluetooth
     */
    var mBluetoothAddress = ""

    /**
     * The SSID of the wifi
     */
    var mWifiName = ""

    /**
     * The BSSID of the wifi
     */
    var mWifiBssid = ""

    /**
     * LinkedHashSet keeps insertion order, which fixes the order of getWeekTypesAsString. The
     * factory methods may leave this null, so readers must check for null.
     */
    var mWeekTypes: MutableSet<WeekType>? = LinkedHashSet()

    /**
     * Confidence value of a place, 0.0~1.0
     */
    var mConfidence = 0.0f

    /**
     * Default constructor
     */
    constructor()

    /**
     * Constructor with all args
     *
     * @param placeCategory geofence place category HOME or WORK
     * @param placeId geofence place ID
     * @param geofenceId geofence ID
     * @param geofenceType geofence type
     * @param geofenceRegisteredTime geofence registered time
     * @param latitude latitude of geofence
     * @param longitude longitude of geofence
     * @param radius radius of geofence
     * @param bluetoothName bluetooth AP name of geofence
     * @param bluetoothAddress bluetooth AP address of geofence
     * @param wifiName WiFi AP name of geofence
     * @param wifiBssid WiFi AP BSSID of geofence
     * @param weekTypes week types placeId is valid for
     * @param confidence confidence of place
     */
    constructor(
        placeCategory: PlaceCategory,
        placeId: Long,
        geofenceId: Int,
        geofenceType: GeofenceType,
        geofenceRegisteredTime: Long,
        latitude: Double,
        longitude: Double,
        radius: Int,
        bluetoothName: String,
        bluetoothAddress: String,
        wifiName: String,
        wifiBssid: String,
        weekTypes: MutableSet<WeekType>?,
        confidence: Float
    ) : this() {
        // mGeofenceState, mTimeZoneId and mBssids are not parameters, so they keep their field
        // defaults.
        this.mPlaceCategory = placeCategory
        this.mPlaceId = placeId
        this.mGeofenceId = geofenceId
        this.mGeofenceType = geofenceType
        this.mGeofenceRegisteredTime = geofenceRegisteredTime
        this.mLatitude = latitude
        this.mLongitude = longitude
        this.mRadius = radius
        this.mBluetoothName = bluetoothName
        this.mBluetoothAddress = bluetoothAddress
        this.mWifiName = wifiName
        this.mWifiBssid = wifiBssid
        // The caller's set is stored by reference. setWeekTypesFromString later clears it in
        // place, so that clear also empties the caller's set.
        this.mWeekTypes = weekTypes
        this.mConfidence = confidence
    }

    var bssids: Array<String>? get() {
        return mBssids
    }

    set(bssids) {
        mBssids = bssids
    }

    var placeCategory: PlaceCategory get() {
        return mPlaceCategory
    }

    set(placeCategory) {
        mPlaceCategory = placeCategory
    }

    var placeId: Long get() {
        return mPlaceId
    }

    set(placeId) {
        mPlaceId = placeId
    }

    var geofenceId: Int get() {
        return mGeofenceId
    }

    set(geofenceId) {
        mGeofenceId = geofenceId
    }

    var geofenceType: GeofenceType get() {
        return mGeofenceType
    }

    set(geofenceType) {
        mGeofenceType = geofenceType
    }

    var geofenceState: Int get() {
        return mGeofenceState
    }

    set(geofenceState) {
        mGeofenceState = geofenceState
    }

    var geofenceRegisteredTime: Long get() {
        return mGeofenceRegisteredTime
    }

    set(geofenceRegisteredTime) {
        mGeofenceRegisteredTime = geofenceRegisteredTime
    }

    var timeZoneId: String get() {
        return mTimeZoneId
    }

    set(timeZoneId) {
        mTimeZoneId = timeZoneId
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

    var bluetoothName: String get() {
        return mBluetoothName
    }

    set(bluetoothName) {
        mBluetoothName = bluetoothName
    }

    var bluetoothAddress: String get() {
        return mBluetoothAddress
    }

    set(bluetoothAddress) {
        mBluetoothAddress = bluetoothAddress
    }

    var wifiName: String get() {
        return mWifiName
    }

    set(wifiName) {
        mWifiName = wifiName
    }

    var wifiBssid: String get() {
        return mWifiBssid
    }

    set(wifiBssid) {
        mWifiBssid = wifiBssid
    }

    var confidence: Float get() {
        return mConfidence
    }

    set(confidence) {
        mConfidence = confidence
    }

    /**
     * Equality check for geofence information
     * Compares placeId, placeCategory and geofenceType, then the location, WiFi BSSID or
     * bluetooth address depending on the geofence type
     * @param placeGeofenceInfo Geofence information to compare with
     */
    fun equalsGeofenceInfo(placeGeofenceInfo: PlaceGeofenceInfo): Boolean {
        // The ID, category and type must all match before the type-specific check. Geofence ID,
        // state, radius, names and confidence are never compared.
        if (placeId != placeGeofenceInfo.placeId
            || placeCategory != placeGeofenceInfo.placeCategory
            || geofenceType != placeGeofenceInfo.geofenceType) {
            return false
        }
        // Types with no branch here, such as UNKNOWN, always return false, even when the place ID,
        // category and type match.
        when (geofenceType) {
            // Points at most 100 apart, as measured by LocationUtil.getDistance, count as the same
            // place, so small coordinate drift still matches.
            GeofenceType.GEO_POINT -> if (LocationUtil.getDistance(latitude, longitude,
                    placeGeofenceInfo.latitude, placeGeofenceInfo.longitude) <= 100) {
                return true
            }
            // Only the single BSSID is compared; the SSID and mBssids are ignored. Two empty
            // BSSIDs compare equal.
            GeofenceType.WIFI -> if (wifiBssid == placeGeofenceInfo.wifiBssid) {
                return true
            }
            // Only the address is compared; two empty addresses compare equal.
            GeofenceType.BLUETOOTH -> if (bluetoothAddress == placeGeofenceInfo.bluetoothAddress) {
                return true
            }
            else -> {
            }
        }
        return false
    }

    /**
     * set week types with String
     * @param weekTypesAsString comma separated week types
     */
    fun setWeekTypesFromString(weekTypesAsString: String) {
        // This always starts from an empty set, so old entries never mix with parsed ones. A null
        // set is replaced with a fresh ordered one.
        if (mWeekTypes == null) {
            mWeekTypes = LinkedHashSet()
        } else {
            mWeekTypes!!.clear()
        }

        // An empty input leaves the set empty. Tokens are passed to WeekType.fromString without
        // trimming, and repeated tokens that map to the same value are stored once.
        if (!TextUtils.isEmpty(weekTypesAsString)) {
            val week_types = weekTypesAsString.split(",".toRegex()).toTypedArray()
            for (weekType in week_types) {
                mWeekTypes!!.add(WeekType.fromString(weekType))
            }
        }
    }

    /**
     * Joins each entry's name with commas in set order, with no trailing comma. For example, two
     * entries give "first,second". A null or empty set gives "".
     */
    val weekTypesAsString: String get() {
        var weekTypesString = ""
        if (mWeekTypes != null && !mWeekTypes!!.isEmpty()) {
            for (weekType in mWeekTypes!!) {
                // A comma goes before every name except the first.
                if (!TextUtils.isEmpty(weekTypesString)) {
                    weekTypesString += ","
                }
                weekTypesString += weekType.name
            }
        }
        return weekTypesString
    }

    /**
     * The registered time is formatted through TimeUtils rather than printed as raw milliseconds.
     * A null mBssids prints as "null".
     */
    override fun toString(): String {
        return ("PlaceGeofenceInfo{" +
                "mPlaceCategory=" + mPlaceCategory +
                ", mPlaceId=" + mPlaceId +
                ", mGeofenceId=" + mGeofenceId +
                ", mGeofenceType=" + mGeofenceType +
                ", mGeofenceState=" + mGeofenceState +
                ", mGeofenceRegisteredTime=" + TimeUtils.getLocalDateTimeStr(mGeofenceRegisteredTime) +
                ", mTimeZoneId=" + mTimeZoneId +
                ", mLatitude=" + mLatitude +
                ", mLongitude=" + mLongitude +
                ", mBssids=" + mBssids.contentToString() +
                ", mRadius=" + mRadius +
                ", mBluetoothName='" + mBluetoothName + '\'' +
                ", mBluetoothAddress='" + mBluetoothAddress + '\'' +
                ", mWifiName='" + mWifiName + '\'' +
                ", mWifiBssid='" + mWifiBssid + '\'' +
                ", mConfidence='" + mConfidence + '\'' +
                '}')
    }

    /**
     * Groups geofences by outcome: added, deleted or updated. The lists are val, so they are
     * filled in place and never replaced.
     */
    class MatchedGeofenceInfo {
        val mAddedGeofenceInfoList: ArrayList<PlaceGeofenceInfo> = ArrayList()
        val mDeletedGeofenceInfoList: ArrayList<PlaceGeofenceInfo> = ArrayList()
        val mUpdatedGeofenceInfoList: ArrayList<PlaceGeofenceInfo> = ArrayList()

        override fun toString(): String {
            return "MatchedGeofenceInfo{" +
                    "mAddedGeofenceInfoList=" + mAddedGeofenceInfoList +
                    ", mDeletedGeofenceInfoList=" + mDeletedGeofenceInfoList +
                    ", mUpdatedGeofenceInfoList=" + mUpdatedGeofenceInfoList +
                    '}'
        }
    }

    companion object {
        /**
         * Create a PlaceGeofenceInfo for a place based on GEO position
         * @param placeCategory geofence place category HOME or WORK
         * @param placeId geofence place ID
         * @param latitude latitude of geofence
         * @param longitude longitude of geofence
         * @param radius radius of geofence
         * @param confidence confidence of place
         * @return GeoPlaceGeofenceInfo PlaceGeofenceInfo for latitude, longitude and radius
         */
        fun createGeoLocation(placeCategory: PlaceCategory,
                              placeId: Long,
                              latitude: Double,
                              longitude: Double,
                              radius: Int,
                              confidence: Float): PlaceGeofenceInfo {
            // Geofence ID and registered time stay -1 and week types stay null; the Wi-Fi and
            // Bluetooth fields are empty.
            return PlaceGeofenceInfo(placeCategory, placeId,
                -1, GeofenceType.GEO_POINT, -1L,
                latitude, longitude, radius,
                "", "", "", "", null, confidence)
        }

        /**
         * Create a PlaceGeofenceInfo for a place based on GEO position with week types
         * @param placeCategory geofence place category HOME or WORK
         * @param placeId geofence place ID
         * @param latitude latitude of geofence
         * @param longitude longitude of geofence
         * @param radius radius of geofence
         * @param weekTypes week types placeId is valid for
         * @param confidence confidence of place
         * @return GeoPlaceGeofenceInfo PlaceGeofenceInfo for latitude, longitude and radius
         */
        fun createGeoLocation(placeCategory: PlaceCategory, placeId: Long,
                              latitude: Double, longitude: Double, radius: Int,
                              weekTypes: MutableSet<WeekType>?, confidence: Float): PlaceGeofenceInfo {
            // Same as the overload above, but stores the given week types set by reference.
            return PlaceGeofenceInfo(placeCategory, placeId,
                -1, GeofenceType.GEO_POINT, -1L,
                latitude, longitude, radius,
                "", "", "", "", weekTypes, confidence)
        }

        /**
         * Create a PlaceGeofenceInfo for a place based on WIFI AP
         * @param placeCategory geofence place category HOME or WORK
         * @param placeId geofence place ID
         * @param wifiName SSID of wifi
         * @param wifiBssid BSSID of wifi
         * @param confidence confidence of place
         * @return WifiPlaceGeofenceInfo PlaceGeofenceInfo for wifi name and wifi BSSID
         */
        fun createWifiAp(placeCategory: PlaceCategory,
                         placeId: Long,
                         wifiName: String,
                         wifiBssid: String,
                         confidence: Float): PlaceGeofenceInfo {
            // Latitude, longitude and radius are 0 here, not the -1 radius default. The WIFI
            // branch of equalsGeofenceInfo never reads them.
            return PlaceGeofenceInfo(placeCategory, placeId,
                -1, GeofenceType.WIFI, -1L,
                0.0, 0.0, 0,
                "", "", wifiName, wifiBssid, null, confidence)
        }

        /**
         * Create a PlaceGeofenceInfo for a place based on bluetooth AP
         * @param placeCategory geofence place category HOME or WORK
         * @param placeId geofence place ID
         * @param bluetoothName device name of bluetooth
         * @param bluetoothMacAddress device address of bluetooth
         * @param confidence confidence of place
         * @return BluetoothPlaceGeofenceInfo PlaceGeofenceInfo for bluetooth name and bluetooth MAC address
         */
        fun createBluetoothDevice(placeCategory: PlaceCategory,
                                  placeId: Long,
                                  bluetoothName: String,
                                  bluetoothMacAddress: String,
                                  confidence: Float): PlaceGeofenceInfo {
            // Location fields are 0 and the Wi-Fi fields are empty. Only the MAC address takes
            // part in equalsGeofenceInfo.
            return PlaceGeofenceInfo(placeCategory, placeId,
                -1, GeofenceType.BLUETOOTH, -1L,
                0.0, 0.0, 0,
                bluetoothName, bluetoothMacAddress, "", "", null, confidence)
        }
    }
}

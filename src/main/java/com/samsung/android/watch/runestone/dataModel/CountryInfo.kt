package com.samsung.android.watch.runestone.dataModel

/**
 * Result of a home-or-foreign check. The no-arg constructor leaves UNKNOWN, empty strings and -1
 * to mark fields as unset.
 */
class CountryInfo {
    var mCountryType = CountryType.UNKNOWN
    var mCurrentCountry = ""
    var mHomeCountry = ""
    /**
     * Free-form text. No set of allowed values is enforced here.
     */
    var mCheckType = ""
    var mTime = -1L

    constructor()

    constructor(countryType: CountryType, currentCountry: String, homeCountry: String, checkType: String, time: Long) {
        mCountryType = countryType
        mCurrentCountry = currentCountry
        mHomeCountry = homeCountry
        mCheckType = checkType
        mTime = time
    }

    fun getCountryType(): CountryType {
        return mCountryType
    }

    fun setCountryType(countryType: CountryType) {
        mCountryType = countryType
    }

    fun getCurrentCountry(): String {
        return mCurrentCountry
    }

    fun setCurrentCountry(currentCountry: String) {
        mCurrentCountry = currentCountry
    }

    fun getHomeCountry(): String {
        return mHomeCountry
    }

    fun setHomeCountry(homeCountry: String) {
        mHomeCountry = homeCountry
    }

    fun getCheckType(): String {
        return mCheckType
    }

    fun setCheckType(checkType: String) {
        mCheckType = checkType
    }

    fun getTime(): Long {
        return mTime
    }

    fun setTime(time: Long) {
        mTime = time
    }

    /**
     * String fields are quoted so that empty values show as '' in logs. mTime prints as a raw
     * number, not a formatted date.
     */
    override fun toString(): String {
        return "CountryInfo{" +
            "CountryType=" + mCountryType +
            ", CurrentCountry='" + mCurrentCountry + '\'' +
            ", HomeCountry='" + mHomeCountry + '\'' +
            ", CheckType='" + mCheckType + '\'' +
            ", Time=" + mTime +
            '}'
    }

}

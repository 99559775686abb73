/*
 * Records one country check: the classified CountryType, the current and home country strings, a
 * check-type string and a Long time. The no-argument constructor leaves UNKNOWN, empty strings and
 * -1, while the five-argument one fills every field. Each unprefixed property has no backing field
 * of its own and reads and writes the matching m-prefixed field, so both names always agree.
 */
package com.samsung.android.watch.runestone.dataModel

class CountryInfo {
    var mCountryType = CountryType.UNKNOWN
    var mCurrentCountry = ""
    var mHomeCountry = ""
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

    var countryType: CountryType get() {
        return mCountryType
    }

    set(countryType) {
        mCountryType = countryType
    }

    var currentCountry: String get() {
        return mCurrentCountry
    }

    set(currentCountry) {
        mCurrentCountry = currentCountry
    }

    var homeCountry: String get() {
        return mHomeCountry
    }

    set(homeCountry) {
        mHomeCountry = homeCountry
    }

    var checkType: String get() {
        return mCheckType
    }

    set(checkType) {
        mCheckType = checkType
    }

    var time: Long get() {
        return mTime
    }

    set(time) {
        mTime = time
    }

    override fun toString(): String {
        // String fields are wrapped in single quotes, so an empty country prints as a pair of
        // quotes.
        return "CountryInfo{" +
            "CountryType=" + mCountryType +
            ", CurrentCountry='" + mCurrentCountry + '\'' +
            ", HomeCountry='" + mHomeCountry + '\'' +
            ", CheckType='" + mCheckType + '\'' +
            ", Time=" + mTime +
            '}'
    }

}

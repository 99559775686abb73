/*
 * Payload subtype that also carries an expiry time in mExpiredTime.
 */
package com.samsung.android.watch.runestone.mobileSync

class DataLayerContextData(data: String, val mExpiredTime: Long) :
    DataLayerData(data) {
}

/*
 * Builds the JSON strings the watch sends to the phone. generateServiceStatusMessage reports the
 * version, the on/off service status and the mcc. generateWholeStatusMessage wraps that report
 * with a timestamp and a hashed device id.
 */
package com.samsung.android.watch.runestone.mobileSync

import android.content.Context

import com.samsung.android.watch.runestone.utils.DeviceUtil
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager

import org.json.JSONObject

object MobileDataGenerator {

    val LOG_TAG = "RUNESTONE-MOBILE-SYNC"

    fun generateServiceStatusMessage(context: Context): String {
        val ret = JSONObject()
        ret.put(MobileDataKeyItem.MOBILE_SYNC_VERSION_KEY,"1.0")
        // The stored boolean status becomes an integer: true gives 1 and false gives 0. For
        // example, {"version":"1.0","service_status":1,"mcc":""}.
        var serviceStatus = 0
        if (PreferenceKeyManager.getRunestoneStatusFromPreference(context)) {
            serviceStatus = 1
        }
        ret.put(MobileDataKeyItem.MOBILE_SYNC_SERVICE_STATUS_KEY, serviceStatus);
        ret.put(MobileDataKeyItem.MOBILE_SYNC_MCC_KEY, "")
        IaLog.d(LOG_TAG,"response to mobile configure data = $ret")
        return ret.toString()
    }

    fun generateWholeStatusMessage(context: Context): String {
        val ret = JSONObject()
        val androidId = DeviceUtil.getAndroidId(context)
        // secureId stays null when there is no Android id or when hashing throws. Either case
        // writes an empty device_id.
        var secureId: String? = null
        if (androidId != null) {
            try {
                secureId = DeviceUtil.generateStrongDeviceIDHash(androidId)
            } catch (e: Exception) {
                IaLog.e(LOG_TAG, e.localizedMessage)
            }
        }
        ret.put(MobileDataKeyItem.MOBILE_SYNC_TIMESTAMP_KEY, System.currentTimeMillis())
        if (secureId == null) {
            ret.put(MobileDataKeyItem.MOBILE_SYNC_DEVICE_ID_KEY, "")
        } else {
            IaLog.e(RunestoneDateLayerManager.LOG_TAG, "Device id is: $secureId")
            ret.put(MobileDataKeyItem.MOBILE_SYNC_DEVICE_ID_KEY, secureId)
        }

        val dataGenerated = generateServiceStatusMessage(context)
        // The status string is parsed back into a JSONObject so that "data" nests as an object
        // rather than an escaped string.
        ret.put(DataLayerConstant.Key.DATA, JSONObject(dataGenerated))
        IaLog.d(LOG_TAG,"response to mobile whole config data = $ret")
        return ret.toString()
    }
}

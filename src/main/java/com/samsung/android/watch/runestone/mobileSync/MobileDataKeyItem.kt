/*
 * JSON key names for sync messages. MobileDataGenerator uses version, service_status, mcc,
 * timestamp and device_id.
 */
package com.samsung.android.watch.runestone.mobileSync

object MobileDataKeyItem {
    val MOBILE_SYNC_DATA_TYPE_KEY = "data_type"
    val MOBILE_SYNC_DATA_NAME_KEY = "data_name"

    val MOBILE_SYNC_VERSION_KEY = "version"
    val MOBILE_SYNC_DATA_LIST_KEY = "data_list"
    val MOBILE_SYNC_SERVICE_STATUS_KEY = "service_status"
    val MOBILE_SYNC_MCC_KEY = "mcc"
    val MOBILE_SYNC_TIMESTAMP_KEY = "timestamp"
    val MOBILE_SYNC_DEVICE_ID_KEY = "device_id"
}

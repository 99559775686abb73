/*
 * Shared names for data-layer sync: the local broadcast action, message paths for the phone side
 * (c_runestone) and the watch side (w_runestone), and key names. The listener service accepts only
 * the mobile config, analytics and context paths.
 */
package com.samsung.android.watch.runestone.mobileSync

object DataLayerConstant {
    const val BROAD_CAST_NAME = "com.samsung.android.watch.runestone.SYNC_DATA_CHANGED"

    const val MOBILE_ANALYTICS_PATH = "/c_runestone/analytics"
    const val MOBILE_CAPABILITY = "/c_runestone/capability"
    const val MOBILE_CONTEXT_PATH = "/c_runestone/context"
    const val MOBILE_CONFIG_PATH = "/c_runestone/config"
    const val WATCH_ANALYTICS_PATH = "/w_runestone/analytics"
    const val WATCH_CONTEXT_PATH = "/w_runestone/context"
    const val WATCH_CONFIG_PATH = "/w_runestone/config"

    /**
     * DATA and PATH are the extras keys on the rebroadcast intent, and DATA is also the JSON key
     * for the nested status object.
     */
    object Key {
        const val DATA = "data"
        const val PATH = "path"
        const val DEVICE_ID = "device_id"
        const val TIME_STAMP = "timestamp"
    }


}

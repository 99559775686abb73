/*
 * Reads state from a content provider: all three API functions send the same GET_RUNESTONE_STATE
 * call and each reads a different key from the reply bundle. Only isEnabledInSupportedApps passes
 * an argument, the package name, so the provider can answer for that package.
 */
package com.samsung.android.watch.runestone.contracts

import android.content.Context
import android.net.Uri

class RunestoneStateConstract {
    companion object {
        val AUTHORITY = "com.samsung.android.watch.runestone.state"
        val CONTENT_URI = Uri.parse("content://$AUTHORITY")

        val PATH_SUPPORT_APP_ENABLE_STATUS = "support_app_enable_status"
    }

    object Key {
        val BUNDLE_CURRENT_RUNESTONE_STATE: String = "currentRunestoneState"
        val BUNDLE_IS_ENABLED_IN_SUPPORTED_APPS: String = "isEnabledInSupportedApps"
        val BUNDLE_RUNESTONE_ENABLE_CONDITION: String = "runestoneEnableCondition"
    }

    object Method {
        val GET_RUNESTONE_STATE: String = "getRunestoneState"
    }

    object API {
        /**
         * Each function makes its own call, so reading two values means two separate replies.
         */
        fun isEnabledState(context: Context?): Boolean {
            require(context != null) { "context is null" }
            val res = context.contentResolver.call(CONTENT_URI, Method.GET_RUNESTONE_STATE, null, null)
            return res?.getBoolean(Key.BUNDLE_CURRENT_RUNESTONE_STATE) ?: return false
        }

        fun isEnabledInSupportedApps(context: Context?, packageName: String?): Boolean {
            require(context != null) { "context is null" }
            // packageName goes in the arg parameter; a null name sends the same request as
            // isEnabledState.
            val res = context.contentResolver.call(CONTENT_URI, Method.GET_RUNESTONE_STATE, packageName, null)
            return res?.getBoolean(Key.BUNDLE_IS_ENABLED_IN_SUPPORTED_APPS) ?: return false
        }

        fun enableCondition(context: Context?): String? {
            require(context != null) { "context is null" }
            val res = context.contentResolver.call(CONTENT_URI, Method.GET_RUNESTONE_STATE, null, null)
            // getString gives null for a missing key, so null stands for no reply, no key or a
            // null value alike.
            return res?.getString(Key.BUNDLE_RUNESTONE_ENABLE_CONDITION) ?: return null
        }
    }
}

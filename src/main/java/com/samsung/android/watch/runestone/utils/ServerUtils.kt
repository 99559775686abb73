/*
 * Splits an operator code into its first three characters (country) and the rest (network),
 * reading the SIM operator first and falling back to the network operator. Both methods use the
 * same selection, and each returns an empty string when there is no TelephonyManager or neither
 * code is usable.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Context
import android.telephony.TelephonyManager

/**
 * ServerUtils provides utils for server related functionality.
 */
object ServerUtils {
    fun getMcc(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return if (tm != null) {
            val simOperator = tm.simOperator
            // Needs more than three characters, so a code such as 12345 gives 123 here and 45 in
            // getMnc, while a code of three or fewer falls through to the network operator.
            if (simOperator != null && simOperator.length > 3) {
                simOperator.substring(0, 3)
            } else {
                val networkOperator = tm.networkOperator
                if (networkOperator != null && networkOperator.length > 3) {
                    networkOperator.substring(0, 3)
                } else {
                    ""
                }
            }
        } else {
            ""
        }
    }

    fun getMnc(context: Context): String {
        val tm = context.getSystemService(Context.TELEPHONY_SERVICE) as? TelephonyManager
        return if (tm != null) {
            val simOperator = tm.simOperator
            if (simOperator != null && simOperator.length > 3) {
                simOperator.substring(3)
            } else {
                val networkOperator = tm.networkOperator
                if (networkOperator != null && networkOperator.length > 3) {
                    networkOperator.substring(3)
                } else {
                    ""
                }
            }
        } else {
            ""
        }
    }
}

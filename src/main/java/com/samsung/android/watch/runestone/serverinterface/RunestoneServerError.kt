/*
 * Outcome codes for a server exchange; NONE_ERROR is the default result code in
 * RunestoneServerData.
 */
package com.samsung.android.watch.runestone.serverinterface

enum class RunestoneServerError {
    NONE_ERROR,
    NETWORK_ERROR,
    RSC_5000_ERROR,
    RSC_4060_ERROR,
    RSC_4061_ERROR,
    RSC_4010_ERROR,
    UNKNOWN_ERROR
}

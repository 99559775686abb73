/*
 * Lists internal error kinds as plain constants with no fields, so callers compare them by
 * identity or name.
 */
package com.samsung.android.watch.runestone.utils

enum class RunestoneInternerError {
    NETWORK_ERROR,
    SAMSUNG_ACCOUNT_NOT_SIGNED,
    SAMSUNG_ACCOUNT_TNC_NOT_TRUN_ON,
    DUPLICATION_OPERATION_ERROR,
    SAMSUNG_ACCOUNT_TOKEN_EXPIRED,
    UNKNOWN_REASON_ERROR,
    NONE_ERROR,
    FAILED_ERROR;
}

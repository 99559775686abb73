/*
 * Enumerates the possible responses to an enable-condition check, ending with OK.
 */
package com.samsung.android.watch.runestone.context.providers

enum class RubinEnableConditionResponse {
    RUNESTONE_NOT_SUPPORTED_YET,
    ACCOUNT_NOT_SIGNED_IN,
    USER_NOT_CONSENT_TO_COLLECT_DATA,
    USER_NOT_ENABLE_RUNESTONE_IN_DEVICE,
    OK
}

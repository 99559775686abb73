/*
 * Key names for the bundles exchanged with the account service and handed to listeners. The four
 * top-level constants are result-code keys: AuthTokenTask stores a boolean under one of them and
 * passes its name to doPostTask.
 */
package com.samsung.android.watch.runestone.samsungAccount

object AuthTokenConstant {
    object Key {
        const val GUID = "guid"
        const val USER_ID = "user_id"
        const val ACCOUNT_ID = "account_id"
        const val LOGIN_ID = "login_id"
        const val MCC_CODE = "mcc"
        const val ACCESS_TOKEN = "access_token"
        const val REPRESENTATIVE = "representative"
        const val CUSTOM_SERVICE_COLLECTION = "custom_service_collection"
        const val ERROR_CODE = "error_code"
        const val ERROR_MESSAGE = "error_message"
        const val TOKEN_ISSUE_TIME = "token_issue_time"
        /**
         * The stored key is "token_expires_in", not the constant's name.
         */
        const val TOKEN_EXPIRES_TIME = "token_expires_in"
        const val IS_SIGNED_IN = "is_signed_in"
        const val TNC_ACCEPTANCE_REQUIRED = "tnc_acceptance_required"
        const val API_SERVER_URL = "api_server_url"
        const val COUNTRY_CODE = "cc"
        const val BIRTHDAY = "birthday"
    }

    /**
     * doPostTask reads the boolean under whichever of these it is given; a missing key counts as
     * failure.
     */
    const val AUTH_RESULT_CODE = "auth_result_code"
    const val TOKEN_RESULT_CODE = "token_result_code"
    const val GET_TNC_STATUS = "get_TNC_status_code"
    const val GET_LOGIN_STATUS = "get_login_status_code"
}

/*
 * Holds table and column name strings for three tables as nested objects, read as
 * AccessControlTableInfo.AccessControlTable.TABLE_NAME without any instance of the outer class.
 */
package com.samsung.android.watch.runestone.databaseManager

class AccessControlTableInfo {
    object AccessControlTable {
        const val TABLE_NAME = "access_control"
        /**
         * _id and created_at are declared again in each object as separate constants.
         */
        const val COL_ID = "_id"
        const val COL_PACKAGE_NAME = "package_name"
        const val COL_SIGNATURE_HEX = "signature_hex"
        const val COL_CREATED_AT = "created_at"
    }

    object SensitiveInfoTable {
        const val TABLE_NAME = "sensitive_info"
        const val COL_ID = "_id"
        const val COL_ITEM = "item"
        const val COL_VALUE = "value"
        const val COL_CREATED_AT = "created_at"
    }

    object SupportAppTable {
        /**
         * The stored table name is supported_app, not the object's name, so code that builds SQL
         * should use this constant.
         */
        const val TABLE_NAME = "supported_app"
        const val COL_ID = "_id"
        const val COL_APP_ID = "app_id"
        const val COL_PACKAGE_NAME = "package_name"
        const val COL_SIGNATURE_HEX = "signature_hex"
        const val COL_TYPE = "type"
        const val COL_INSTALL_STATUS = "install_status"
        const val COL_WHITELIST_STATUS = "whitelist_status"
        const val COL_CREATED_AT = "created_at"
    }
}

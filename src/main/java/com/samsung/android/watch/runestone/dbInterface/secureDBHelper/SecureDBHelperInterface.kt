package com.samsung.android.watch.runestone.dbInterface.secureDBHelper

import android.database.sqlite.SQLiteDatabase

/**
 * Callbacks DBOpenHelperWrapper runs while it opens a database, as SQLiteOpenHelper's onConfigure,
 * onCreate, onUpgrade and onDowngrade.
 */
interface SecureDBHelperInterface {
    interface SecureDBInterfaceCallback {
        /** Runs on every open, before create/upgrade/downgrade. Does nothing by default. */
        fun onDbConfigure(db: SQLiteDatabase?) {
        }

        fun onDbCreate(db: SQLiteDatabase?)

        fun onDbUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int)

        fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int)
    }
}

/*
 * Opens a database through DBOpenHelperWrapper, passing it a byte array taken once from
 * KeystoreUtil.getDBPassword. Construction registers a callback, opens the database for writing
 * once so that a new file gets its tables, and then closes it. The synchronized readable and
 * writable getters both pass the same byte array. convertToPlainDatabase reuses the wrapper to
 * write a copy of a database file.
 */
package com.samsung.android.watch.runestone.dbInterface

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import com.samsung.android.watch.runestone.databaseManager.AccessControlDbHelperUtils
import com.samsung.android.watch.runestone.dbInterface.secureDBHelper.DBOpenHelperWrapper
import com.samsung.android.watch.runestone.dbInterface.secureDBHelper.SecureDBHelperInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.KeystoreUtil

import java.io.File

class AccessControlHelper(context: Context, name: String, version: Int) {
    private val LOG_TAG = "RUNESTONE-ACCESS-CONTROL-HELPER"
    private val mPassword: ByteArray = KeystoreUtil.getDBPassword(context)
    private val mDbOpenHelperWrapper: DBOpenHelperWrapper = DBOpenHelperWrapper(context, name, null, version)
    /**
     * onDbCreate builds the tables through AccessControlDbHelperUtils; the upgrade and downgrade
     * hooks only log, so a version change leaves the schema as it is.
     */
    private class SecureDBCallback : SecureDBHelperInterface.SecureDBInterfaceCallback {
        private val LOG_TAG = "RUNESTONE-ACCESS-CONTROL-HELPER"
        override fun onDbConfigure(database: SQLiteDatabase?) {
            super.onDbConfigure(database)
        }
        override fun onDbCreate(db: SQLiteDatabase?) {
            AccessControlDbHelperUtils.createTables(db!!)
        }

        override fun onDbUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            IaLog.d(LOG_TAG,"upgrade table")
        }

        override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            IaLog.d(LOG_TAG, "onDowngrade")
        }
    }

    /**
     * The listener must be set before the first open so that onDbCreate runs on a new file;
     * reading writableDatabase forces that open, and close releases it afterwards.
     */
    init {
        val callButton = SecureDBCallback()
        mDbOpenHelperWrapper.setSecureDBListener(callButton)
        writableDatabase
        mDbOpenHelperWrapper.close()
    }

    /**
     * Synchronized getters make concurrent opens of the wrapper run one at a time.
     */
    @get:Synchronized
    @get:Throws(SQLiteException::class)
    val readableDatabase: SQLiteDatabase? get() {
        return mDbOpenHelperWrapper.getReadableDatabase(mPassword)
    }

    @get:Synchronized
    @get:Throws(SQLiteException::class)
    val writableDatabase: SQLiteDatabase? get() {
        return mDbOpenHelperWrapper.getWritableDatabase(mPassword)
    }

    /**
     * android_metadata is dropped and the helper is closed before conversion, so the wrapper works
     * on a closed database; any exception is logged and then rethrown to the caller.
     */
    fun convertToPlainDatabase(sourceDbFilePath: String, destDbFilePath: String) {
        IaLog.d(LOG_TAG, "convertToPlainDatabase")
        val src = File(sourceDbFilePath)
        val dest = File(destDbFilePath)
        writableDatabase!!.execSQL("drop table if exists android_metadata")
        mDbOpenHelperWrapper.close()
        try {
            mDbOpenHelperWrapper.convertToPlainDatabase(src, dest, mPassword)
        } catch (e: Exception) {
            IaLog.d(LOG_TAG,"convert error")
            throw e
        }
    }
}

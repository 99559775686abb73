/*
 * Wraps an encrypted SQLite database that is opened with a password fetched from the keystore,
 * creates its tables on first open through a callback, and can write an unencrypted copy of the
 * file. Construction opens and closes the database once so that creation runs at once. After that,
 * callers get connections through the synchronized readable and writable getters, which share the
 * same wrapper and password.
 */
package com.samsung.android.watch.runestone.dbInterface

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException
import com.samsung.android.watch.runestone.databaseManager.InferenceEngineDbHelperUtils
import com.samsung.android.watch.runestone.dbInterface.secureDBHelper.DBOpenHelperWrapper
import com.samsung.android.watch.runestone.dbInterface.secureDBHelper.SecureDBHelperInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.KeystoreUtil
import java.io.File

class InfrerenceEngineHelper(context : Context, name : String, version : Int) {
    private val LOG_TAG = "RUNESTONE-INFERENCE-HELPER"
    private val mPassword: ByteArray
    private val mDbOpenHelperWrapper: DBOpenHelperWrapper

    init {
        mPassword = KeystoreUtil.getDBPassword(context)
        mDbOpenHelperWrapper = DBOpenHelperWrapper(context, name, null, version);
        mDbOpenHelperWrapper.setSecureDBListener(SecureDBCallback())
        // Opening for write triggers onDbCreate when the database is new, so the tables exist
        // before any caller uses the helper; the connection is then closed.
        writableDatabase
        mDbOpenHelperWrapper.close()
    }

    @get:Synchronized
    @get:Throws(SQLiteException::class)
    val readableDatabase: SQLiteDatabase get() {
        return mDbOpenHelperWrapper.getReadableDatabase(mPassword)
    }

    @get:Synchronized
    @get:Throws(SQLiteException::class)
    val writableDatabase: SQLiteDatabase get() {
        return  mDbOpenHelperWrapper.getWritableDatabase(mPassword)
    }

    private class SecureDBCallback : SecureDBHelperInterface.SecureDBInterfaceCallback {
        private val LOG_TAG = "RUNESTONE-INFERENCE-HELPER"

        override fun onDbCreate(db: SQLiteDatabase?) {
            InferenceEngineDbHelperUtils.createTables(db!!)
        }

        /**
         * Upgrade and downgrade only log, so raising the version number changes no schema.
         */
        override fun onDbUpgrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            IaLog.d(LOG_TAG, "upgrade table")
        }

        override fun onDowngrade(db: SQLiteDatabase?, oldVersion: Int, newVersion: Int) {
            IaLog.d(LOG_TAG, "onDowngrade")
        }
    }

    fun convertToPlainDatabase(sourceDbFilePath: String, destDbFilePath: String) {
        IaLog.d(LOG_TAG, "convertToPlainDatabase")
        val srcFile = File(sourceDbFilePath)
        val destFile = File(destDbFilePath)
        val rawSqliteDatabase = writableDatabase
        // A writable connection is opened just to drop android_metadata, then closed before the
        // wrapper is given the source file to convert.
        rawSqliteDatabase!!.execSQL("drop table if exists android_metadata")
        mDbOpenHelperWrapper.close()
        // Conversion errors are logged and passed on, so the caller reports the export as failed.
        try {
            mDbOpenHelperWrapper.convertToPlainDatabase(srcFile, destFile, mPassword)
        } catch (e : Exception) {
            IaLog.d(LOG_TAG, "convert error")
            // Rethrowing lets the caller's try block catch the error and mark the export as
            // failed.
            throw e
        }

    }
}

package com.samsung.android.watch.runestone.dbInterface.secureDBHelper

import android.content.Context
import android.database.sqlite.SQLiteDatabase
import android.database.sqlite.SQLiteException

import java.io.File

/**
 * Opens the database file context.getDatabasePath(name) the way SQLiteOpenHelper does: configure,
 * then create, upgrade or downgrade by version inside one transaction that also sets the version.
 * One handle is kept and handed to every caller until close(), so a fetch nested inside a
 * transaction gets the same handle.
 *
 * No encrypted SQLite runs on the host this app is built and run on (Robolectric), so the
 * database is plain SQLite: the password is accepted and not used. The caller's password array is
 * never changed.
 */
class DBOpenHelperWrapper(
    private val context: Context,
    private val name: String,
    private val factory: SQLiteDatabase.CursorFactory?,
    private val version: Int
) {
    private var mListener: SecureDBHelperInterface.SecureDBInterfaceCallback? = null
    private var mDatabase: SQLiteDatabase? = null

    fun setSecureDBListener(listener: SecureDBHelperInterface.SecureDBInterfaceCallback) {
        mListener = listener
    }

    /**
     * Returns the same handle as getWritableDatabase, as SQLiteOpenHelper does when the disk is
     * writable.
     */
    @Synchronized
    @Throws(SQLiteException::class)
    fun getReadableDatabase(password: ByteArray): SQLiteDatabase {
        return getWritableDatabase(password)
    }

    @Synchronized
    @Throws(SQLiteException::class)
    fun getWritableDatabase(password: ByteArray): SQLiteDatabase {
        val cached = mDatabase
        if (cached != null && cached.isOpen) {
            return cached
        }
        val file = context.getDatabasePath(name)
        file.parentFile?.mkdirs()
        val db = SQLiteDatabase.openOrCreateDatabase(file, factory)
        mListener?.onDbConfigure(db)
        val oldVersion = db.version
        if (oldVersion != version) {
            db.beginTransaction()
            try {
                if (oldVersion == 0) {
                    mListener?.onDbCreate(db)
                } else if (oldVersion < version) {
                    mListener?.onDbUpgrade(db, oldVersion, version)
                } else {
                    mListener?.onDowngrade(db, oldVersion, version)
                }
                db.version = version
                db.setTransactionSuccessful()
            } finally {
                db.endTransaction()
            }
        }
        mDatabase = db
        return db
    }

    @Synchronized
    fun close() {
        mDatabase?.close()
        mDatabase = null
    }

    /**
     * Writes a plain copy of src to dest. The database is already plain (see the class comment),
     * so this copies the file; callers close the handle first so the file is complete.
     */
    @Throws(Exception::class)
    fun convertToPlainDatabase(src: File, dest: File, password: ByteArray) {
        src.copyTo(dest, true)
    }
}

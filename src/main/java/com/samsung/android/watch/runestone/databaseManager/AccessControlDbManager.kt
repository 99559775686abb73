/*
 * Keeps one process-wide holder for the database helper. The first getInstance call builds it with
 * the application context and a fixed file name and version, and every later call returns that
 * same holder.
 */
package com.samsung.android.watch.runestone.databaseManager

import android.content.Context

import com.samsung.android.watch.runestone.dbInterface.AccessControlHelper
import com.samsung.android.watch.runestone.utils.IaLog

class AccessControlDbManager private constructor(context: Context) {

    val LOG_TAG = "RUNESTONE-ACCESS-CONTROL-DB-MANAGER"
    var mContext: Context? = null
    var mDataBaseHelper: AccessControlHelper? = null

    val DATABASE_NAME: String = "com.samsung.watch.runestone.access_control.db"
    val DATABASE_VERSION: Int = 1

    companion object {
        private var sInstance: AccessControlDbManager? = null

        fun getInstance(context: Context?): AccessControlDbManager {
            if (sInstance == null) {
                // Only the first call reads context, which must then be non-null; later calls
                // ignore the argument.
                sInstance = AccessControlDbManager(context!!.applicationContext)
            }
            return sInstance!!
        }
    }

    init {
        IaLog.d(LOG_TAG, "constructor")
        mContext = context
        mDataBaseHelper = AccessControlHelper(mContext!!, DATABASE_NAME, DATABASE_VERSION)
    }

    /**
     * mDataBaseHelper is set once in init, so the !! here does not fail after construction.
     */
    val accessControlDbHelper: AccessControlHelper
        get() = mDataBaseHelper!!
}

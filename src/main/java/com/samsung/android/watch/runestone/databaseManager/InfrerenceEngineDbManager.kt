/*
 * Process-wide singleton that owns one InfrerenceEngineHelper, opened with a fixed database name
 * and version 1. Callers get the manager through getInstance, then read inferenceDbHelper.
 */
package com.samsung.android.watch.runestone.databaseManager

import android.content.Context

import com.samsung.android.watch.runestone.dbInterface.InfrerenceEngineHelper

class InfrerenceEngineDbManager private constructor(context: Context) {
    val LOG_TAG = "RUNESTONE-INFERENCE-DB-MANAGER"

    val DATABASE_NAME : String = "com.samsung.watch.runestone.inferenceengine.db"

    val DATABASE_VERSION: Int = 1
    var mContext: Context? = null
    var mDataBaseHelper: InfrerenceEngineHelper? = null

    init {
        mContext = context
        mDataBaseHelper = InfrerenceEngineHelper(
            mContext!!, DATABASE_NAME,
            DATABASE_VERSION
        )
    }

    /**
     * Never null, because init always assigns the helper.
     */
    val inferenceDbHelper: InfrerenceEngineHelper get() {
        return mDataBaseHelper!!
    }

    companion object {
        private var sInstance: InfrerenceEngineDbManager? = null

        /**
         * Synchronized so that concurrent first calls build only one instance. The context is read
         * only on the first call, where a null context throws.
         */
        @Synchronized
        fun getInstance(context: Context?): InfrerenceEngineDbManager {
            if (sInstance == null) {
                sInstance = InfrerenceEngineDbManager(context!!.applicationContext)
            }
            return sInstance!!
        }
    }
}

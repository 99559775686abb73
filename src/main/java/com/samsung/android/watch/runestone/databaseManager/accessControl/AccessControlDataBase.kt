/*
 * Stores and reads package-name and signature-hex pairs in the access_control table, through the
 * database helper held by AccessControlDbManager. getInstance builds one process-wide instance
 * that keeps the application context, and each method asks the manager for the helper again.
 * createAccessControlTable must have built the table on an open database before the other methods
 * are called.
 */
package com.samsung.android.watch.runestone.databaseManager.accessControl

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.AccessControl
import com.samsung.android.watch.runestone.databaseManager.AccessControlDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog

class AccessControlDataBase private constructor(context: Context) {
    val LOG_TAG = "RUNESTONE-ACCESS-CONTROL-DATA-BASE"
    var mContext: Context?

    init {
        mContext = context
    }

    fun clearAccessControlTable() {
        IaLog.d(LOG_TAG, "clearAccessControlTable")
        // Both !! assertions throw NullPointerException when the manager or its helper is null, so
        // the delete is never skipped silently.
        val dbHelper = AccessControlDbManager.getInstance(mContext)!!.accessControlDbHelper
        DBInterface.deleteByArgs(dbHelper!!.writableDatabase!!, "access_control", "", arrayOf())
    }

    /**
     * Rows are appended to the caller's list, which is not cleared first, so an empty table or a
     * null cursor leaves the list unchanged.
     */
    fun readDataInAccessControl(dataList: ArrayList<AccessControl>) {
        val ProjectionList = arrayOf("package_name", "signature_hex")

        IaLog.d(LOG_TAG, "readDataInAccessControl")
        val dbHelper = AccessControlDbManager.getInstance(mContext)!!.accessControlDbHelper

        val cursor: Cursor?
        cursor = DBInterface.queryByArgs(dbHelper!!.readableDatabase!!, "access_control", ProjectionList, "", arrayOf(), "", "", "", "")
        // moveToFirst returns false on an empty result, so the loop runs only when a first row
        // exists, and it stops after the row where isLast is true.
        if (cursor != null && cursor.moveToFirst()) {
            while (true) {
                // Indexes 0 and 1 follow the projection order: package_name, then signature_hex.
                val dataItem = AccessControl(cursor.getString(0), cursor.getString(1))
                dataList.add(dataItem)
                if (cursor.isLast) {
                    break
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    fun insertDataToAccessControl(dataList: ArrayList<AccessControl>) {
        if (dataList.isEmpty()) {
            IaLog.w(LOG_TAG, "[insertDataToAccessControl] empty insert data")
            return
        }
        val insertDataList = ArrayList<ContentValues>()

        for(dataItem in dataList) {
            val cvValue = ContentValues()
            cvValue.put("package_name", dataItem.mPackageName)
            cvValue.put("signature_hex", dataItem.mSignature)
            insertDataList.add(cvValue)
        }

        val dbHelper = AccessControlDbManager.getInstance(mContext)!!.accessControlDbHelper
        val db = dbHelper!!.writableDatabase!!

        // All rows go in one transaction: if any insert throws, the exception is printed, the
        // success mark is never set, and endTransaction rolls back every row of this call.
        try {
            db.beginTransaction()

            for (dataItem in insertDataList) {
                DBInterface.insertByArgs(db, "access_control", dataItem, "")
            }
            db.setTransactionSuccessful()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    companion object{
        fun createAccessControlTable(db: SQLiteDatabase) {
            // Because of the drop, the CREATE always builds an empty table and any stored pairs
            // are lost.
            db.execSQL("DROP TABLE IF EXISTS access_control")

            db.execSQL("CREATE TABLE IF NOT EXISTS access_control(" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "package_name TEXT," +
                "signature_hex TEXT" +
                ");"
            )
        }

        @Synchronized
        fun getInstance(context: Context): AccessControlDataBase {
            // Synchronized, so concurrent first calls cannot build two instances.
            if (mInstance == null) {
                mInstance = AccessControlDataBase(context.applicationContext)
            }
            return mInstance!!
        }
        var mInstance: AccessControlDataBase? = null
    }
}

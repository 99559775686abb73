/*
 * Keeps item flags with boolean values in the sensitive_info table, through
 * AccessControlDbManager's helper, and copies the LC flag into preferences. An insert first turns
 * the input into ContentValues and then writes them all in one transaction. Inside the same try
 * block, and after the success mark is set, it sends the LC value to PreferenceKeyManager. Reads
 * turn each stored integer back into a boolean. createSensitiveInfoTable must have built the table
 * before any of this runs.
 */
package com.samsung.android.watch.runestone.databaseManager.accessControl

import android.content.ContentValues
import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.databaseManager.AccessControlDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.serverinterface.sensitiveInfo
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.SensitiveInfoType

class SensitiveInfoDataBase private constructor(context: Context) {
    val LOG_TAG = "RUNESTONE-SENSITIVE-INFO-DATA-BASE"
    var mContext: Context?

    init {
        mContext = context
    }

    fun clearSensitiveInfo() {
        IaLog.d(LOG_TAG, "clearSensitiveInfo")
        val dbHelper = AccessControlDbManager.getInstance(mContext)!!.accessControlDbHelper
        DBInterface.deleteByArgs(dbHelper!!.writableDatabase!!, "sensitive_info", "", arrayOf())
    }

    /**
     * Empty input returns before the database is touched. With several LC entries in the list, the
     * last one wins, because lcItem is overwritten on each match.
     */
    fun insertSensitiveList(dataList: ArrayList<sensitiveInfo>) {
        if (dataList.isEmpty()) {
            IaLog.w(LOG_TAG, "insertSensitiveList empty input data")
            return
        }
        val insertDataList = ArrayList<ContentValues>()
        var lcItem: sensitiveInfo? = null

        for(dataItem in dataList) {
            val cvValue = ContentValues()
            cvValue.put("item", dataItem.mItem)
            cvValue.put("value", dataItem.mValue)

            // Only the "LC" item is copied to preferences. This happens only after the inserts
            // below succeed.
            if (dataItem.mItem == "LC") {
                lcItem = dataItem
            }
            insertDataList.add(cvValue)
        }

        IaLog.d(LOG_TAG, "insertSensitiveList")
        val dbHelper = AccessControlDbManager.getInstance(mContext)!!.accessControlDbHelper
        val db = dbHelper!!.writableDatabase!!

        try {
            db.beginTransaction()

            for (dataItem in insertDataList) {
                DBInterface.insertByArgs(db, "sensitive_info", dataItem, "")
            }
            db.setTransactionSuccessful()
            // setTransactionSuccessful only marks the transaction, and the commit happens in
            // endTransaction. The preference is therefore written just before the rows commit. If
            // this write throws, the exception is caught below, but the rows still commit because
            // the mark is already set.
            lcItem?.let {
                PreferenceKeyManager.setSensitiveInfoStatusToPreference(mContext!!, SensitiveInfoType.LC, it.mValue)
            }
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Rows are appended to the caller's list, which is not cleared first. An empty table or a null
     * cursor leaves the list unchanged.
     */
    fun readSensitiveInfoList(sensitiveList: ArrayList<sensitiveInfo>) {
        val ProjectionList = arrayOf("item", "value")

        IaLog.d(LOG_TAG, "readSupportedAppList")
        val dbHelper = AccessControlDbManager.getInstance(mContext)!!.accessControlDbHelper
        val cursor = DBInterface.queryByArgs(dbHelper!!.readableDatabase!!, "sensitive_info", ProjectionList, "", arrayOf(), "", "", "", "")

        if (cursor != null && cursor.moveToFirst()) {
            while (true) {
                val dataItem = sensitiveInfo()
                dataItem.mItem = cursor.getString(0)
                // The value reads as true only when the stored integer is exactly 1; 0 and any
                // other number read as false.
                dataItem.mValue = (cursor.getInt(1) == 1)

                sensitiveList.add(dataItem)
                if (cursor.isLast) {
                    break
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    companion object{
        fun createSensitiveInfoTable(db: SQLiteDatabase) {
            // Dropping the table first discards every stored flag. created_at defaults to the
            // insert time in epoch milliseconds, because strftime('%s') gives seconds and is
            // multiplied by 1000. SQLite does not enforce the VARCHAR (2) length.
            db.execSQL("DROP TABLE IF EXISTS sensitive_info")

            db.execSQL("CREATE TABLE IF NOT EXISTS sensitive_info(" +
                " _id INTEGER PRIMARY KEY AUTOINCREMENT," +
                "item VARCHAR (2)," +
                "value INTEGER," +
                "created_at INTEGER DEFAULT (strftime('%s', 'now') * 1000) NOT NULL" +
                " );"
            )
        }

        @Synchronized
        fun getInstance(context: Context): SensitiveInfoDataBase {
            if (mInstance == null) {
                mInstance = SensitiveInfoDataBase(context.applicationContext)
            }
            return mInstance!!
        }
        var mInstance: SensitiveInfoDataBase? = null
    }
}

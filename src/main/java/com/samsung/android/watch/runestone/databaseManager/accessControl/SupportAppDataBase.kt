/*
 * Keeps the supported_app table of apps with their install and whitelist flags, and reports
 * whitelist changes through RunestoneUtils.sendSupportAppStatus. Unlike the other table classes,
 * it holds no context: every method takes one and asks AccessControlDbManager for the helper.
 * updateSupportedAppList drives the flow. It reads the stored rows, works out which app_id values
 * changed status, replaces the table with the new list by clearing and then inserting, and sends
 * one status message per changed app. createSupportAppTable must have built the table first.
 */
package com.samsung.android.watch.runestone.databaseManager.accessControl

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.databaseManager.AccessControlDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.serverinterface.supportedApp
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.RunestoneUtils

import java.util.HashMap

class SupportAppDataBase private constructor() {
    val LOG_TAG = "RUNESTONE-SUPPORTED-APP-DATA-BASE"

    fun clearSupportedAppInfo(context: Context) {
        IaLog.d(LOG_TAG, "clearSupportedAppInfo")
        val dbHelper = AccessControlDbManager.getInstance(context)!!.accessControlDbHelper
        DBInterface.deleteByArgs(dbHelper!!.writableDatabase!!, "supported_app", "", arrayOf())
    }

    /**
     * Empty input returns before the database is touched. Otherwise all rows go in one
     * transaction, and an exception is printed and rolls back every row of this call.
     */
    fun insertSupportedAppList(context: Context, dataList: java.util.ArrayList<supportedApp>) {

        if (dataList.isEmpty()) {
            IaLog.w(LOG_TAG, "insertSupportedAppList empty input data")
            return
        }
        IaLog.d(LOG_TAG, "insertSupportedAppList")

        val insertDataList = ArrayList<ContentValues>()

        for(dataItem in dataList) {
            val cvValue = ContentValues()
            // package_name takes mpackageName and app_id takes mUiPackageName.
            // updateSupportedAppList matches apps only on mUiPackageName.
            cvValue.put("package_name", dataItem.mpackageName)
            cvValue.put("app_id", dataItem.mUiPackageName)
            cvValue.put("type", dataItem.mType)
            cvValue.put("install_status", dataItem.mIsInstalled)
            cvValue.put("whitelist_status", dataItem.mIsSupported)
            insertDataList.add(cvValue)
        }

        val dbHelper = AccessControlDbManager.getInstance(context)!!.accessControlDbHelper
        val db = dbHelper!!.writableDatabase!!

        try {
            db.beginTransaction()
            for (dataItem in insertDataList) {
                DBInterface.insertByArgs(db, "supported_app", dataItem, "")
            }
            db.setTransactionSuccessful()
        } catch (ex: Exception) {
            ex.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Example: stored A=true and B=true, with new A=false and C=true, give newStatusList A=false
     * (changed), C=true (new) and B=false (absent from the new list). The table then holds A and
     * C. A null or empty new list maps every stored app to false and clears the table.
     */
    fun updateSupportedAppList(context: Context, newDataList: ArrayList<supportedApp>?) {
        val newStatusList = HashMap<String, Boolean>()
        val originalList = ArrayList<supportedApp>()
        readSupportedAppList(context, originalList)

        if (newDataList != null && !newDataList.isEmpty()) {
            if (!originalList.isEmpty()) {
                for (dataItem in newDataList) {
                    var hasAppExist = false
                    for (dbItem in originalList) {
                        if (dataItem.mUiPackageName == dbItem.mUiPackageName) {
                            hasAppExist = true
                            // A stored app whose whitelist flag is unchanged gets no entry, so no
                            // message is sent for it.
                            if (dataItem.mIsSupported != dbItem.mIsSupported) {
                                newStatusList[dataItem.mUiPackageName] = dataItem.mIsSupported
                            }
                            break
                        }
                    }

                    if(!hasAppExist) {
                        newStatusList[dataItem.mUiPackageName] = dataItem.mIsSupported
                    }
                }

                // new list does not have this app
                for (dataItem in originalList) {
                    var isSupported = false
                    for (newName in newDataList) {
                        if (dataItem.mUiPackageName == newName.mUiPackageName) {
                            isSupported = true
                            break
                        }
                    }
                    if (!isSupported) {
                        newStatusList[dataItem.mUiPackageName] = false
                    }
                }
                // Clear and insert run as separate transactions, so if the insert rolls back, the
                // table stays empty while the status messages are still sent.
                clearSupportedAppInfo(context)
                insertSupportedAppList(context, newDataList)
            } else {
                // With no stored rows, every incoming app counts as new and is reported with its
                // own flag.
                for (dataItem in newDataList) {
                    newStatusList[dataItem.mUiPackageName] = dataItem.mIsSupported
                }
                insertSupportedAppList(context, newDataList)
            }
        } else { // if no data received then set all white list status to false
            for (dbItem in originalList) {
                newStatusList[dbItem.mUiPackageName] = false
            }
            clearSupportedAppInfo(context)
        }

        // HashMap iteration order is unspecified, so the messages go out in no fixed order, one
        // per distinct package.
        for ((packageName, validStatus) in newStatusList) {
            IaLog.d(LOG_TAG, "package: $packageName status changed to: $validStatus")
            RunestoneUtils.sendSupportAppStatus(context, packageName, validStatus)
        }
    }

    /**
     * Rows are appended to the caller's list. The integer flags read as true only when stored as
     * exactly 1, and the indexes follow the projection order.
     */
    fun  readSupportedAppList(context: Context, supportedApps: ArrayList<supportedApp>) {
        val ProjectionList = arrayOf("package_name", "app_id", "type", "install_status", "whitelist_status")

        IaLog.d(LOG_TAG, "readSupportedAppList")
        val dbHelper = AccessControlDbManager.getInstance(context)!!.accessControlDbHelper
        val cursor: Cursor?
        cursor = DBInterface.queryByArgs(dbHelper!!.readableDatabase!!, "supported_app", ProjectionList, "", arrayOf(), "", "", "", "")
        if (cursor != null && cursor.moveToFirst()) {
            while (true) {
                val dataItem = supportedApp()
                dataItem.mpackageName = cursor.getString(0)
                dataItem.mUiPackageName = cursor.getString(1)
                dataItem.mType = cursor.getString(2)
                dataItem.mIsInstalled = cursor.getInt(3) == 1
                dataItem.mIsSupported =  (cursor.getInt(4) == 1)
                IaLog.d(LOG_TAG, "dataItem.mUiPackageName: " + dataItem.mUiPackageName)
                IaLog.d(LOG_TAG, "dataItem.mIsSupported: " + dataItem.mIsSupported)

                supportedApps.add(dataItem)
                if (cursor.isLast) {
                    break
                }
                cursor.moveToNext()
            }
        }
        cursor?.close()
    }

    companion object {
        fun createSupportAppTable(db: SQLiteDatabase) {
            db.execSQL("DROP TABLE IF EXISTS supported_app")

            // Dropping the table first discards every stored app. TINY_INTEGER is not a built-in
            // SQLite type, but the name contains INT, so SQLite gives the column INTEGER affinity.
            // created_at defaults to the insert time in epoch milliseconds.
            db.execSQL("CREATE TABLE IF NOT EXISTS supported_app (" +
                "_id INTEGER PRIMARY KEY AUTOINCREMENT, " +
                "package_name TEXT NOT NULL, " +
                "app_id TEXT, " +
                "type TEXT, " +
                "signature_hex TEXT, " +
                "install_status TINY_INTEGER , " +
                "whitelist_status TINY_INTEGER, " +
                "created_at INTEGER default (strftime('%s','now')*1000) NOT NULL" +
                ");"
            )
        }

        @Synchronized
        fun getInstance(): SupportAppDataBase {
            // Synchronized, so concurrent first calls share one instance.
            if (mInstance == null) {
                mInstance = SupportAppDataBase()
            }
            return mInstance!!
        }
        var mInstance: SupportAppDataBase? = null
    }
}

/*
 * Lists and clears the tables of two SQLite databases. The inference and access-control helpers
 * each supply a readable database, getRunestoneAllTable collects table names from sqlite_master
 * into a caller's list, and the delete methods then call DBInterface.deleteByArgs on a writable
 * database once per name. deleteAllDataInDb runs the inference pass first, then the access-control
 * pass.
 */
package com.samsung.android.watch.runestone.databaseManager

import android.content.Context
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.accessControl.SupportAppDataBase
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog

object DBTableInfoRetrieve {
    val LOG_TAG = "RUNESTONE-DB-TABLE-OPERATION"

    fun getRunestoneAllTable(tableList: ArrayList<String>, db: SQLiteDatabase) {
        // Rows in sqlite_master begin with type and then name, so columns 0 and 1 below are those
        // two fields.
        val c = db.rawQuery("SELECT * FROM sqlite_master WHERE type='table';", null)
        if (c != null) {
            // An empty result skips the loop, and the cursor is still closed.
            if (c.moveToFirst()) {
                while (true) {
                    val type = c.getString(0)
                    WeekType.fromString(type)
                    val name = c.getString(1)
                    // android_metadata and sqlite_sequence are kept by Android and SQLite
                    // themselves, so they are left out of the list.
                    if ((name != "android_metadata") && (name != "sqlite_sequence")) {
                        // Appends without clearing the list, so a reused list collects duplicates.
                        tableList.add(name)
                    }
                    if (c.isLast) break
                    c.moveToNext()
                }
            }
            c.close()
        }
    }

    fun getInfrenceEngineTableInfo(context: Context, tableList: ArrayList<String>) {
        val db = InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper.readableDatabase
        getRunestoneAllTable(tableList, db!!)

    }

    fun getAcessContolTableInfo(context: Context, tableList: ArrayList<String>){
        val db = AccessControlDbManager.getInstance(context).accessControlDbHelper.readableDatabase
        getRunestoneAllTable(tableList, db!!)
    }

    fun deleteAllDataInDb(context: Context){
        deleteInferenceTableData(context)
        deleteAccessControlTableData(context)
    }

    fun deleteInferenceTableData(context: Context){
        val tableList : ArrayList<String> = ArrayList<String>()
        getInfrenceEngineTableInfo(context, tableList)
        if(tableList.isNotEmpty()){
            val db = InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper
            tableList.forEach {
                IaLog.d(LOG_TAG, "delete table data $it")
                // Each table gets an empty where string and no arguments; what that removes
                // depends on deleteByArgs.
                DBInterface.deleteByArgs(db.writableDatabase!!, it, "", arrayOf())
            }
        } else {
            IaLog.w(LOG_TAG, "no table name info in list")
        }
    }

    fun deleteAccessControlTableData(context: Context){
        // Runs before the tables are listed and cleared, with null as its list argument.
        SupportAppDataBase.getInstance().updateSupportedAppList(context,null)

        val tableList : ArrayList<String> = ArrayList<String>()
        getAcessContolTableInfo(context, tableList)
        if(tableList.isNotEmpty()){
            val db = AccessControlDbManager.getInstance(context).accessControlDbHelper
            tableList.forEach {
                IaLog.d(LOG_TAG, "delete table data $it")
                DBInterface.deleteByArgs(db.writableDatabase!!, it, "", arrayOf())
            }
        } else {
            IaLog.w(LOG_TAG, "no table name info in list")
        }
    }

}

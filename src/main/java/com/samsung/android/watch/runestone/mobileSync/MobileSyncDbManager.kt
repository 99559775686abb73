/*
 * Provides database helpers for mobile sync. clearTable deletes rows from a table.
 * isColumnInSchema checks whether a column exists, using a single-table cache kept in the
 * file-level FilteringTable and FilteringColumnsMap.
 */
package com.samsung.android.watch.runestone.mobileSync

import android.content.Context

import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.dbInterface.DBTools
import com.samsung.android.watch.runestone.utils.IaLog

object MobileSyncDbManager {
    val LOG_TAG = "RUNESTONE-MOBILE-SYNC-DB-MANAGER"

    fun clearTable(context: Context, tableName: String, whereExpr: String) {
        val sql = DBTools.dbHelperGetDeleteSql(tableName, whereExpr)
        // log sql
        IaLog.d(LOG_TAG, "[clearTable] sql = $sql")

        val dbHelper = InfrerenceEngineDbManager
            .getInstance(context).inferenceDbHelper
        // The double-bang operator throws if the helper returns no writable database.
        val db = dbHelper.writableDatabase!!
        // Deletes rows matching whereExpr with no arguments; the built sql is only logged.
        DBInterface.deleteByArgs(db, tableName, whereExpr, arrayOf())
    }

    fun isColumnInSchema(context: Context, tableName: String, columnName: String): Boolean {
        if (tableName.isEmpty() || columnName.isEmpty()) {
            IaLog.w(LOG_TAG, "isColumnInSchema input param is invalid")
            return false
        }

        // A cache hit needs the same table and a non-empty map. A table whose schema query returns
        // no rows is therefore queried again on every call.
        if (FilteringTable == tableName && FilteringColumnsMap.isNotEmpty()){
            return FilteringColumnsMap.containsKey(columnName)
        }

        // When the table changes, the cache is reset. For example, after ("t","a") loads t, a call
        // with ("t","b") is answered from the map, while ("u","x") clears the map and reloads it.
        FilteringTable = tableName
        FilteringColumnsMap.clear()

        val sql = "pragma table_info($tableName);"
        val dbHelper = InfrerenceEngineDbManager
            .getInstance(context).inferenceDbHelper
        val db = dbHelper.readableDatabase!!
        val cursor = db.rawQuery(sql, null)
        if (cursor != null && cursor.moveToFirst()) {
            do {
                FilteringColumnsMap[cursor.getString(1)] = cursor.getString(1).length
            } while (cursor.moveToNext())
        }
        cursor?.close()

        return FilteringColumnsMap.isNotEmpty() && FilteringColumnsMap.containsKey(columnName)
    }
}

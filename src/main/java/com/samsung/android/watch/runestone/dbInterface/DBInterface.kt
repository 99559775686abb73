/*
 * Passes update, insert, query and delete straight through to SQLiteDatabase with the same
 * arguments and results; only insert and delete log their results. update and delete return
 * affected row counts, insert returns the new row id, and query returns a cursor.
 */
package com.samsung.android.watch.runestone.dbInterface

import android.content.ContentValues
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.utils.IaLog

object DBInterface {
    val LOG_TAG = "RUNESTONE-DB-INTERFACE"

    fun updateByArgs(
        db: SQLiteDatabase,
        table: String,
        values: ContentValues,
        where: String,
        whereArgs: Array<String>
    ): Int {
        return db.update(table, values, where, whereArgs)
    }

    /**
     * SQLiteDatabase.insert reports failure by returning -1, not by throwing, so callers must
     * check the result.
     */
    fun insertByArgs(db: SQLiteDatabase, table: String, values: ContentValues,
                     nullColumnHack:String): Long {
        val ret = db.insert(table, nullColumnHack, values)
        IaLog.d(LOG_TAG, "[insertByArgs] table = $table ret = $ret")
        return ret
    }
    /**
     * The caller owns the returned cursor and must close it, as dbMonitorReadWakeupEventList does.
     */
    fun queryByArgs(
        db: SQLiteDatabase, table: String, columns: Array<String>,
        selection: String, selectionArgs: Array<String>, groupBy: String, having: String,
        orderBy: String, limit: String
    ): Cursor? {
        return db.query(table, columns, selection, selectionArgs, groupBy, having, orderBy, limit)
    }

    fun deleteByArgs(
        db: SQLiteDatabase, table: String, whereClause: String, whereArgs: Array<String>
    ): Int {
        val ret = db.delete(table, whereClause, whereArgs)
        IaLog.d(LOG_TAG, "delete ret = $ret")
        return ret
    }
}

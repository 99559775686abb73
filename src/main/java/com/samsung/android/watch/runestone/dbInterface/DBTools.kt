/*
 * Assembles SQLite statement text for select, insert, update and delete by plain string
 * concatenation, and writes unencrypted copies of the access-control and inference-engine
 * databases to a directory on external storage. The SQL builders are independent functions with no
 * shared state. Each clause argument, such as a where, order-by or limit expression, is appended
 * verbatim after a single space, so callers pass complete clauses with their keywords and any
 * quoting of values. The export gets each database's name and helper from its manager singleton
 * and has that helper write the plain copy.
 */
package com.samsung.android.watch.runestone.dbInterface

import android.content.Context
import com.samsung.android.watch.runestone.databaseManager.AccessControlDbManager
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.utils.DebugUtil
import com.samsung.android.watch.runestone.utils.IaLog
import java.io.File

object DBTools {

    private var LOG_TAG = "RUNESTONE-DB-TOOLS"
    /**
     * Resolved once, when DBTools is first accessed; because of the !!, a null external storage
     * path throws at that point.
     */
    private val BACKUP_DATABASE_PATH: String =
        DebugUtil.getExternalStoragePath()!!.absolutePath + DebugUtil.RUNESTONE_DATABASE_DIR

    /**
     * Example: table t, columns [a, b], where "where a=1" and empty order and limit give "select
     * a,b from t where a=1"; an empty column list selects *.
     */
    fun dbHelperGetSelectSql(
        tableName: String, colums: List<String>, whereExpr: String,
        orderByExpr: String, limitExpr: String
    ): String {

        // columns
        var columnsSet = ""
        if (!colums.isEmpty()) {
            // Joins names with commas and no spaces, so after [a, b] columnsSet is "a,b".
            for (column in colums) {
                var columnTmp = column
                if (columnsSet.isNotEmpty()) {
                    columnTmp = "$columnsSet,"
                    columnTmp += column
                }
                columnsSet = columnTmp
            }
        } else {
            columnsSet += "*"
        }

        var sql = "select $columnsSet"
        sql += " "
        sql += "from "
        sql += tableName

        if (whereExpr.isNotEmpty()) {
            sql += " "
            sql += whereExpr
        }

        if (orderByExpr.isNotEmpty()) {
            sql += " "
            sql += orderByExpr
        }

        if (limitExpr.isNotEmpty()) {
            sql += " "
            sql += limitExpr
        }
        return sql
    }

    /**
     * Values are laid out row by row, each row taking columns.size consecutive entries, and are
     * copied unquoted, so string literals must already carry their quotes. Example: columns [a, b]
     * and values ['1','2','3','4'] give "insert into t(a,b) values('1','2'),('3','4')".
     */
    fun dbHelperGetInsertSql(
        tableName: String, columns: List<String>, values: List<String>
    ): String {
        var sql = ""

        if (columns.isEmpty() || values.isEmpty()) {
            return sql
        }


        // An empty result means the input was rejected; for example, five values over two columns
        // cannot fill whole rows.
        if (values.size % columns.size != 0) {
            return sql
        }

        sql = "insert into "
        sql += tableName
        sql += "("
        var columnsSet = ""
        for (column in columns) {
            if (columnsSet.isEmpty()) {
                columnsSet = column
            } else {
                columnsSet += ","
                columnsSet += column
            }
        }
        sql += columnsSet
        sql += ")"

        sql += " "

        sql += "values"
        val colNum = columns.size
        val rowNum = values.size / colNum
        // One iterator walks the values across all rows, so the nested loops consume exactly
        // rowNum * colNum entries, and the modulo check above guarantees that many exist.
        val iterators = values.iterator()

        /*
         * format layers
         * ('1', '2'), ('3', '4')
         * each bracket is a row and 1, 2, 3 , 4 are
         * the values.
         */
        for (row in 0 until rowNum) {
            if (row != 0) {
                sql += ","
            }
            var rowSql = "("
            for (col in 0 until colNum) {
                if (col != 0) {
                    rowSql += ","
                }
                rowSql += iterators.next()
            }
            rowSql += ")"
            sql += rowSql
        }

        return sql
    }

    /**
     * Pairs columns and values by position and copies each value verbatim. Example: columns [a,
     * b], values [1, 'x'] and where "where id=3" give "update t set a=1, b='x' where id=3".
     */
    fun dbHelperGetUpdateSql(
        tableName: String,
        columns: List<String>,
        values: List<String>, whereExpr: String
    ): String {

        var sql = ""

        if (columns.isEmpty() || values.isEmpty()) {
            return sql
        }

        // Unequal lengths give an empty string rather than a partial statement.
        if (columns.size != values.size) {
            return sql
        }

        sql = "update "
        sql += tableName
        sql += " "
        sql += "set "

        var setSql = ""
        val valueIt = values.iterator()
        val colIt = columns.iterator()

        while (colIt.hasNext()) {

            // if 0 col then do not append ,
            if (setSql.isEmpty()) {
                setSql = "${colIt.next()}="
                setSql += valueIt.next()
                continue
            }

            setSql += ", "
            setSql += "${colIt.next()}="
            setSql += valueIt.next()
        }
        sql += setSql
        if (whereExpr.isNotEmpty()) {
            sql += " "
            sql += whereExpr
        }

        return sql
    }

    /**
     * With an empty whereExpr the statement has no where clause, and in SQL it then deletes every
     * row of the table.
     */
    fun dbHelperGetDeleteSql(tableName: String, whereExpr: String): String {
        var sql = ""
        sql += "delete from $tableName"

        if (whereExpr.isNotEmpty()) {
            sql += " "
            sql += whereExpr
        }
        return sql
    }

    /**
     * Returns "Successful" only when both conversions finish without an exception. Each database
     * is exported in its own try block, so a failure on the first still lets the second run, and a
     * failure on either yields "Failed".
     */
    fun exportSecureDatabaseAsPlain(context: Context): String {
        var exportStatus = "Successful"
        val infereceDatabaseName = InfrerenceEngineDbManager.getInstance(context).DATABASE_NAME
        val accessControlDatabaseName = AccessControlDbManager.getInstance(context).DATABASE_NAME

        IaLog.d(LOG_TAG, "access control name = $accessControlDatabaseName, inference engine name = $infereceDatabaseName")
        val infereceDbHelper = InfrerenceEngineDbManager.getInstance(context).inferenceDbHelper
        val accessControlDbHelper = AccessControlDbManager.getInstance(context).accessControlDbHelper

        val backUpDatabaseDir = File(BACKUP_DATABASE_PATH)
        if (!backUpDatabaseDir.exists()) {
            // File.mkdir creates only the final directory, not any missing parents.
            backUpDatabaseDir.mkdir()
        }

        try {
            var dbFilePath = context.getDatabasePath(accessControlDatabaseName).path
            IaLog.d(LOG_TAG, "dbFilePath:$dbFilePath")
            var destFile = File("$backUpDatabaseDir/$accessControlDatabaseName")
            // Any earlier export at the destination is removed first, so the conversion writes a
            // fresh file.
            if (destFile.exists()) {
                destFile.delete()
            }
            accessControlDbHelper.convertToPlainDatabase(dbFilePath, "$backUpDatabaseDir/$accessControlDatabaseName")
        } catch (e: Exception) {
            IaLog.d(LOG_TAG, "Failed to export $accessControlDatabaseName")
            exportStatus = "Failed"
        }

        try {
            var dbFilePath = context.getDatabasePath(infereceDatabaseName).path
            IaLog.d(LOG_TAG, "dbFilePath:$dbFilePath")
            var destFile = File("$backUpDatabaseDir/$infereceDatabaseName")
            if (destFile.exists()) {
                destFile.delete()
            }
            IaLog.d(LOG_TAG, "destFile:$destFile")
            infereceDbHelper.convertToPlainDatabase(dbFilePath, "$backUpDatabaseDir/$infereceDatabaseName")
        } catch (e: Exception) {
            IaLog.d(LOG_TAG, "Failed to export $infereceDatabaseName")
            exportStatus = "Failed"
        }

        return exportStatus
    }
}

/*
 * Builds the schema by passing one SQLiteDatabase to three table classes in turn, each of which
 * creates its own table; the object keeps no state.
 */
package com.samsung.android.watch.runestone.databaseManager

import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.databaseManager.accessControl.AccessControlDataBase
import com.samsung.android.watch.runestone.databaseManager.accessControl.SensitiveInfoDataBase
import com.samsung.android.watch.runestone.databaseManager.accessControl.SupportAppDataBase

object AccessControlDbHelperUtils {

    /**
     * Creates all required database tables.
     */
    fun createTables(db: SQLiteDatabase) {
        // All three calls share the same handle, so the database passed in must be open for
        // writing.
        AccessControlDataBase.createAccessControlTable(db)
        SensitiveInfoDataBase.createSensitiveInfoTable(db)
        SupportAppDataBase.createSupportAppTable(db)
    }
}

/*
 * Stores and reads country records in the country_info table of the inference engine database:
 * country type, current and home country, check type and time. It uses one shared instance from
 * getInstance. Reads return the newest rows first, deletes and updates pick rows by their time
 * column, and list inserts run inside one transaction. Every write also stores local date-time
 * text for time in time_string, which reads do not return. The table must already exist, built by
 * createCountryInfoMonitorTable.
 */
package com.samsung.android.watch.runestone.databaseManager.monitor

import android.content.ContentValues
import android.content.Context
import android.database.Cursor
import android.database.sqlite.SQLiteDatabase

import com.samsung.android.watch.runestone.dataModel.CountryInfo
import com.samsung.android.watch.runestone.dataModel.CountryType
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils

// This is designed for table which has country info of current and home.
class CountryInfoMonitorDataBase private constructor(cxt: Context) {
    var mContext = cxt
    val LOG_TAG = "RUNESTONE-COUNTRY-INFO-DATA-BASE"

    /**
     * Appends up to limit rows, newest time first, to lastCountryList without clearing it; with
     * limit 3 and stored times 10, 40, 20 and 30, the list gains the rows for 40, 30 and 20. A
     * null cursor or an empty table leaves the list unchanged.
     */
    fun readLastCountryInfo(
        lastCountryList: ArrayList<CountryInfo>,
        limit:Int
    ) {
        // Get Country Info Table Fields
        val columns =
            arrayOf(
                "country_type",
                "current_country",
                "home_country",
                "check_type",
                "time"
            )

        IaLog.i(LOG_TAG, "readLastCountryInfo")

        val db =
            InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.readableDatabase!!
        val cursor: Cursor? =
            DBInterface.queryByArgs(db, "country_info",
                columns,
                "",
                arrayOf(),
                "",
                "",
                "time DESC",
                limit.toString()
            )

        // Obtain data as per descending order of time
        if (cursor != null && cursor.moveToFirst()) {
            // The cursor indexes follow the order of the columns array above, and the loop ends
            // after the last row because isLast is checked before moveToNext.
            do {
                val countryInfo = CountryInfo()
                countryInfo.countryType = CountryType.fromString(cursor.getString(0))
                countryInfo.currentCountry = cursor.getString(1)
                countryInfo.homeCountry = cursor.getString(2)
                countryInfo.checkType = cursor.getString(3)
                countryInfo.time = cursor.getLong(4)

                lastCountryList.add(countryInfo)
            } while (!cursor.isLast() && cursor.moveToNext())
        }
        cursor?.close()
    }

    /**
     * Deletes every row whose time is at or before removeBeforeTime, with the bound itself
     * included.
     */
    fun deleteCountryInfo(removeBeforeTime: Long) {
        IaLog.i(LOG_TAG, "deleteCountryInfo")

        // Get Delete Parameters
        val whereClause = "time<=?"
        val whereArgs = arrayOf(removeBeforeTime.toString())
        val db =
            InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!
        DBInterface.deleteByArgs(db, "country_info", whereClause, whereArgs)
    }

    fun insertCountryInfoList(
        countryList: ArrayList<CountryInfo>) {
        IaLog.i(LOG_TAG, "insertCountryInfoList")
        // All ContentValues are built before the database is opened, so the TimeUtils formatting
        // runs outside the transaction.
        val valuesList = ArrayList<ContentValues>()
        for (item in countryList) {
            val values = ContentValues()

            // Store Data
            values.put("country_type", item.countryType.toString())
            values.put("current_country", item.currentCountry)
            values.put("home_country", item.homeCountry)
            values.put("check_type", item.checkType)
            values.put("time", item.time)
            values.put("time_string",
                TimeUtils.getLocalDateTimeStr(item.time))
            valuesList.add(values)
        }

        val db =
            InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!

        // If any insert throws, setTransactionSuccessful is skipped and endTransaction rolls back
        // every insert from this call, so the list is stored whole or not at all. The exception is
        // only printed, not passed to the caller. An empty list commits an empty transaction.
        try {
            db.beginTransaction()
            for (values in valuesList) {
                DBInterface.insertByArgs(db, "country_info", values, "")
            }
            db.setTransactionSuccessful()
        } catch (e: java.lang.Exception){
            e.printStackTrace()
        } finally {
            db.endTransaction()
        }
    }

    /**
     * Overwrites every row whose time equals destCountry.time with all fields of updatedCountry,
     * including its time. If two rows share that time, both get the same values; if none match,
     * nothing changes.
     */
    fun updateCountryInfo(
        destCountry: CountryInfo,
        updatedCountry: CountryInfo) {
        IaLog.i(LOG_TAG, "updateCountryInfo")
        val values = ContentValues()

        // Store Data
        values.put("country_type", updatedCountry.countryType.toString())
        values.put("current_country", updatedCountry.currentCountry)
        values.put("home_country", updatedCountry.homeCountry)
        values.put("check_type", updatedCountry.checkType)
        values.put("time", updatedCountry.time)
        values.put("time_string",
            TimeUtils.getLocalDateTimeStr(updatedCountry.time))

        // Get Update Parameters
        val whereClause = "time=?"
        val whereArgs = arrayOf(destCountry.time.toString())

        val db =
            InfrerenceEngineDbManager.getInstance(mContext).inferenceDbHelper.writableDatabase!!
        DBInterface.updateByArgs(
            db,
            "country_info",
            values,
            whereClause,
            whereArgs
        )
    }

    companion object {
        var mInstance: CountryInfoMonitorDataBase? = null

        /**
         * Synchronized so that racing first calls share one instance, which is built on the
         * application context.
         */
        @Synchronized
        fun getInstance(context: Context): CountryInfoMonitorDataBase {
            if (mInstance == null) {
                mInstance = CountryInfoMonitorDataBase(context.applicationContext)
            }
            return mInstance!!
        }

        /**
         * Drops country_info before creating it, so each call empties the table. created_at then
         * defaults to the insert time in whole seconds times 1000.
         */
        fun createCountryInfoMonitorTable(db: SQLiteDatabase) {
            val dropCurrentInfoTable = "DROP TABLE IF EXISTS country_info"
            db.execSQL(dropCurrentInfoTable)

            val createCurrentInfoTable =
                "CREATE TABLE IF NOT EXISTS " +
                        "country_info(" +
                        "_id INTEGER PRIMARY KEY AUTOINCREMENT," +
                        "country_type TEXT," +
                        "current_country TEXT," +
                        "home_country TEXT," +
                        "check_type TEXT," +
                        "time INTEGER," +
                        "time_string TEXT," +
                        "created_at INTEGER NOT NULL DEFAULT (strftime('%s','now')*1000)" +
                        ")"
            db.execSQL(createCurrentInfoTable)
        }
    }

}

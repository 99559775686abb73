/*
 * Receives structured JSON that a paired mobile sends on three sync paths and applies it on the
 * watch. `parseDataFromMobile` pulls the "data" member out of the envelope and hands it to one of
 * three handlers by path. Configuration updates preferences, may reset local data when the MCC
 * changes, and always answers with a fresh status message. Analytics tables are copied row by row
 * into the inference database. Context data is stored as TPO context events, which also update
 * place and wakeup state, after which apps are notified only while the stored service status is
 * enabled.
 */
package com.samsung.android.watch.runestone.mobileSync

import android.content.ContentValues
import android.content.Context
import android.net.Uri

import com.samsung.android.watch.runestone.contextEngine.AnalysisEventHelper
import com.samsung.android.watch.runestone.contextEngine.SleepPatternAnalyzer
import com.samsung.android.watch.runestone.contracts.persona.CommutingPatternContract
import com.samsung.android.watch.runestone.contracts.persona.ExercisePatternContract
import com.samsung.android.watch.runestone.contracts.persona.PlacePatternContract
import com.samsung.android.watch.runestone.contracts.persona.SleepPatternContract
import com.samsung.android.watch.runestone.controller.RunestoneManager
import com.samsung.android.watch.runestone.dataModel.CurrentPlaceLog
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceRegisteredType
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.databaseManager.DBTableInfoRetrieve
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.databaseManager.monitor.CurrentPlaceMonitorDataBase
import com.samsung.android.watch.runestone.databaseManager.monitor.TpoContextDataBase
import com.samsung.android.watch.runestone.dbInterface.DBInterface
import com.samsung.android.watch.runestone.serverinterface.RunestoneServerError
import com.samsung.android.watch.runestone.serverinterface.RunestoneServerManager
import com.samsung.android.watch.runestone.serverinterface.runestoneServerManagerResponseCb
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.RunestoneUtils
import com.samsung.android.watch.runestone.utils.TimeUtils

import org.json.JSONArray
import org.json.JSONObject

/**
 * Utils for parse all kinds of structured data from mobile
 */
object MobileDataParse {

    val LOG_TAG = "RUNESTONE-MOBILE-SYNC"

    /**
     * API to parse all kinds of data from mobile
     * @param context, current context
     * @param mobileSyncData, structured data from sync in json string format
     * @param path, data in different category filter with path
     */
    fun parseDataFromMobile(context: Context, mobileSyncData: String, path: String) {
        IaLog.d(LOG_TAG, "received path: $path")
        // Holds only the "data" member, serialized back to text for the handler to parse again;
        // config expects a JSON object there, the other two paths a JSON array, and a member of
        // the wrong type throws into the catch below.
        var parsedDataStr: String
        try {
            val rootObject = JSONObject(mobileSyncData)
            // Paths are matched exactly, so a path with any extra prefix or suffix falls into the
            // ignore branch and nothing is parsed.
            if (path == "/c_runestone/config") {
                parsedDataStr = rootObject.getJSONObject("data").toString()
            } else if (path == "/c_runestone/analytics" || path == "/c_runestone/context") {
                parsedDataStr = rootObject.getJSONArray("data").toString()
            } else {
                IaLog.w(LOG_TAG, "invalid data path ignore")
                return
            }
        } catch (e: Exception) {
            // Malformed JSON or a missing "data" member is only printed, and the method returns
            // without calling any handler.
            e.printStackTrace()
            return
        }
        // Needs no else branch, because an unknown path has already returned above.
        when (path) {
            "/c_runestone/analytics" -> parseAnalyticsOrMonitorData(context, parsedDataStr)
            "/c_runestone/config" -> parseConfigurationData(context, parsedDataStr)
            "/c_runestone/context" -> parseContextData(context, parsedDataStr)
        }
    }

    /**
     * API to parse the configuration data from mobile
     */
    fun parseConfigurationData(context: Context, configureData: String) {
        // One try wraps every configuration step, so an exception at any point skips the remaining
        // steps; the status message after the catch is still sent.
        try {
            val configJObj = JSONObject(configureData)
            IaLog.w(LOG_TAG, "Received configuration data from mobile")
            // The mobile's version is mirrored exactly: stored when present, and removed from
            // preferences when the key is absent.
            if (configJObj.has(MobileDataKeyItem.MOBILE_SYNC_VERSION_KEY)) {
                val serverVersion = configJObj.getString(MobileDataKeyItem.MOBILE_SYNC_VERSION_KEY)
                IaLog.w(LOG_TAG, "Received service version from mobile: $serverVersion")
                PreferenceKeyManager.setMobileServiceVersionToPreference(context, serverVersion)
            } else {
                IaLog.w(LOG_TAG, "mobile not sync service version so clear local preference of that")
                PreferenceKeyManager.removeMobileServiceVersionFromPreference(context)
            }
            // A missing MCC key and an empty MCC value both become the "empty_mcc" marker, so the
            // comparisons below treat them the same way.
            var mcc: String
            if (configJObj.has(MobileDataKeyItem.MOBILE_SYNC_MCC_KEY)) {
                mcc = configJObj.getString(MobileDataKeyItem.MOBILE_SYNC_MCC_KEY)
                IaLog.w(LOG_TAG, "MCC from mobile : $mcc")
                if (mcc.isEmpty()) {
                    mcc = "empty_mcc"
                }
            } else {
                IaLog.w(LOG_TAG, "No MCC from mobile")
                mcc = "empty_mcc"
            }
            // If no MCC has been stored yet, the incoming value is saved as is, even the
            // "empty_mcc" marker, and no server request is made.
            val storedMcc = PreferenceKeyManager.getMobileMccFromPreference(context)
            if (storedMcc.isEmpty()) {
                IaLog.d(LOG_TAG, "save mcc value to preference directly not get policy to server to avoid cpu high")
                PreferenceKeyManager.setMobileServiceMccToPreference(context, mcc)
            } else if (mcc != "empty_mcc") {
                if (storedMcc != mcc) {
                    IaLog.d(LOG_TAG, "mcc has been changed to: $mcc")
                    // The response arrives through a callback. Only on NONE_ERROR are the stored
                    // Runestone id cleared, all database data deleted and the service resumed; any
                    // other error code leaves local state as it was.
                    RunestoneServerManager.getDomainPolicy(context, mcc, object : runestoneServerManagerResponseCb() {
                        override fun rubinServerManagerResponse(errorCode: RunestoneServerError) {
                            if (errorCode == RunestoneServerError.NONE_ERROR) {
                                PreferenceKeyManager.setRunestoneIdToPreference(context, "")
                                DBTableInfoRetrieve.deleteAllDataInDb(context)
                                RunestoneSettingService.resumeRunestoneService(context)
                            }
                        }
                    })
                }
            }
            if (configJObj.has(MobileDataKeyItem.MOBILE_SYNC_SERVICE_STATUS_KEY)) {
                // `getInt` throws if the value is not numeric, and that skips the registration
                // check below.
                val runestoneStatus = configJObj.getInt(MobileDataKeyItem.MOBILE_SYNC_SERVICE_STATUS_KEY)
                IaLog.w(LOG_TAG, "service_status in mobile configuration $runestoneStatus")
                // The mode change is analyzed before the registration check, so it runs even when
                // the device is about to be enabled.
                RunestoneModeMonitor.analyzeModeChange(context, runestoneStatus)
                // The service is enabled only when no Runestone id is stored and the preference
                // says the mobile side is running.
                if (PreferenceKeyManager.getRunestoneIdFromPreference(context).isEmpty() &&
                        PreferenceKeyManager.getRunestoneIsMobileRunningFromPreference(context)) {
                    //Check if device is registered and enabled with service from mobile.
                    //If device is not registered then enable the service.
                    RunestoneManager.enableRunestoneService(context)
                }
            } else {
                IaLog.w(LOG_TAG, "Format error. No service_status in mobile configuration json")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

        //Regenerate status message when mobile message come
        val statusMessage = MobileDataGenerator.generateWholeStatusMessage(context)
        // The data layer instance may be null; in that case the status message is built but not
        // sent.
        val rubinDataLayerManager = RunestoneDateLayerManager.instance
        rubinDataLayerManager?.sendConfigure(context, statusMessage)
    }

    /**
     * API to parse the analytics data or monitor data from mobile
     */
    fun parseAnalyticsOrMonitorData(context: Context, data: String) {
        // A single try covers the whole array, so an exception in any table entry stops processing
        // of every later entry.
        try {
            val analyticsArray = JSONArray(data)
            val currentRunestoneStatus = PreferenceKeyManager.getRunestoneStatusFromPreference(context)
            // Only logs the state; the data below is stored whether or not the service is enabled.
            if(!currentRunestoneStatus) {
                IaLog.w(LOG_TAG, "Runestone gear service is not enable, save received <Analytics> data to db")
            }
            // The sync time is recorded before any table is processed, so it is updated even if a
            // later entry fails.
            PreferenceKeyManager.setLatestRunestoneSyncTimeToPreference(context,  TimeUtils.getCurrentTimeInMillisecond())
            IaLog.w(LOG_TAG, "Received analytics data from mobile")
            IaLog.d(LOG_TAG, "array obj size = " + analyticsArray.length())

            //list of table
            for (j in 0 until analyticsArray.length()) {
                val tableObj = analyticsArray.getJSONObject(j)
                // `getString` throws when the name key is missing, which ends the loop through the
                // outer catch instead of skipping just this entry.
                val tableName = tableObj.getString(MobileDataKeyItem.MOBILE_SYNC_DATA_NAME_KEY)

                if (tableName.isEmpty() || !tableObj.has(MobileDataKeyItem.MOBILE_SYNC_DATA_LIST_KEY)) {
                    continue
                }

                val dataArray = tableObj.getJSONArray(MobileDataKeyItem.MOBILE_SYNC_DATA_LIST_KEY)
                // An empty row list is skipped before the clear step, so a table keeps its
                // existing rows when the mobile sends no rows for it.
                if (dataArray.length() == 0) {
                    continue
                }

                // These five tables are replaced wholesale by each sync; rows for any other table
                // are added to what is already stored.
                if (tableName == "analyzed_place"
                        || tableName == "commuting_pattern_info"
                        || tableName == "sleep_pattern_info"
                        || tableName == "exercise_place_pattern_info"
                        || tableName == "place_country_mapping_table") {
                    IaLog.d(LOG_TAG, "clear previous data of table " + tableName)
                    // The clear happens outside the insert transaction below, so if the inserts
                    // then fail the table is left empty.
                    MobileSyncDbManager.clearTable(context, tableName, "")
                }

                // Holds one ContentValues per incoming row; all of them are inserted together
                // after the whole list is read.
                val valueArray = ArrayList<ContentValues>()
                for (k in 0 until dataArray.length()) {
                    val `object` = dataArray.getJSONObject(k)
                    val value = ContentValues()
                    val keysIterator = `object`.keys()
                    while (keysIterator.hasNext()) {
                        val name = keysIterator.next().toString()

                        //skip the primary key "_id"
                        //the column of the current retrieve value may not exist in current table
                        //need check before insert
                        if (name == "_id") {
                            continue
                        }

                        // Checked for every key of every row, so keys the local schema lacks are
                        // dropped one by one while the rest of the row is still kept.
                        if (!MobileSyncDbManager.isColumnInSchema(context, tableName, name)) {
                            IaLog.w(LOG_TAG, "Column " + name + " is not existing in table " + tableName + ", so ignore the column")
                            continue
                        }

                        // Only scalar JSON values are copied. JSONObject.NULL and nested objects
                        // or arrays do not reach the ContentValues, and a row with no usable keys
                        // is still added as an empty ContentValues.
                        val nameValue = `object`.get(name)
                        if (nameValue is Long) {
                            value.put(name, `object`.getLong(name))
                        } else if (nameValue is Int) {
                            value.put(name, `object`.getInt(name))
                        } else if (nameValue is String) {
                            value.put(name, `object`.getString(name))
                        } else if (nameValue is Boolean) {
                            value.put(name, `object`.getBoolean(name))
                        } else if (nameValue is Double) {
                            value.put(name, `object`.getDouble(name))
                        } else if (nameValue is JSONObject) {
                            IaLog.w(LOG_TAG, "json object data get name = $name")
                        } else if (nameValue is JSONArray) {
                            // Array values of these two tables are only logged; nothing is stored
                            // for them.
                            if (tableName == "exercise_place_pattern_info"
                                    || tableName == "exercise_type_list") {
                                IaLog.d(LOG_TAG, "need do process for this name = $name")
                            }
                        }
                    }
                    valueArray.add(value)
                }

                //then insert all together
                val inferDbManager = InfrerenceEngineDbManager.getInstance(context)
                val sqlDb = inferDbManager.inferenceDbHelper.writableDatabase

                // All rows of one table are inserted in one transaction. If any insert throws,
                // `setTransactionSuccessful` is skipped, so `endTransaction` rolls back this
                // table's inserts while the loop moves on to the next table.
                try {
                    sqlDb.beginTransaction()
                    for (contentValue in valueArray) {
                        DBInterface.insertByArgs(sqlDb, tableName, contentValue, "")
                    }
                    sqlDb.setTransactionSuccessful()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    sqlDb.endTransaction()
                }

                // The list is local to this iteration, so clearing it only releases the rows
                // early.
                valueArray.clear()
                //need broadcast to everywhere
                if (PreferenceKeyManager.getRunestoneStatusFromPreference(context)) {
                    if (tableName == "sleep_pattern_info") {
                        IaLog.w(LOG_TAG, "Sleep pattern updated from mobile.")
                        //notify to analysis dispatcher
                        AnalysisEventHelper.notifyContentChanged(context, SleepPatternAnalyzer::class.java)
                        IaLog.w(LOG_TAG, "send sleep pattern change event to app side table name = " + tableName)
                        RunestoneUtils.sendBroadCastToApps(context, SleepPatternContract.SleepPatternInfo.CONTENT_URI)
                    } else if (tableName == "commuting_pattern_info") {
                        RunestoneUtils.sendBroadCastToApps(context, CommutingPatternContract.CommutingPatternInfo.CONTENT_URI)
                    } else if (tableName == "exercise_place_pattern_info") {
                        RunestoneUtils.sendBroadCastToApps(context, ExercisePatternContract.ExercisePlacePatternInfo.CONTENT_URI)
                    } else if (tableName == "analyzed_place") {
                        RunestoneUtils.sendBroadCastToApps(context, PlacePatternContract.Place.CONTENT_URI)
                    }
                } else {
                    IaLog.w(LOG_TAG, "current runestone not enable, no need send event to apps")
                }
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }

    }

    /**
     * API to parse the context data from mobile
     */
    fun parseContextData(context: Context, data: String) {
        // The first try only parses the array and records the sync time; a parse failure returns
        // before any table is touched.
        var curAnalyticsArray: JSONArray
        try {
            curAnalyticsArray = JSONArray(data)

            val currentRunestoneStatus = PreferenceKeyManager.getRunestoneStatusFromPreference(context)
            // Only logs the state: the rows below are still stored, and only the app notifications
            // at the end depend on the status.
            if(!currentRunestoneStatus) {
                //If runestone service is not enable, just save context data into db and no need to do other actions
                IaLog.w(LOG_TAG, "Runestone gear service is not enable, save the received context data in db directly")
            }
            PreferenceKeyManager.setLatestRunestoneSyncTimeToPreference(context,  TimeUtils.getCurrentTimeInMillisecond())
            IaLog.w(LOG_TAG, "Received context data from mobile")
            IaLog.d(LOG_TAG, "array obj size = " + curAnalyticsArray.length())
        } catch (e: Exception) {
            e.printStackTrace()
            return
        }

        var tableName: String
        // Each entry has its own try, but its catch returns, so an exception in one entry also
        // stops every later entry.
        for (j in 0 until curAnalyticsArray.length()) {
            try {
                val next = curAnalyticsArray.getJSONObject(j)
                // `tableName` is declared outside the loop and is reused by the insert of this
                // same iteration.
                tableName = next.getString(MobileDataKeyItem.MOBILE_SYNC_DATA_NAME_KEY)
                if (tableName.isEmpty() || !next.has(MobileDataKeyItem.MOBILE_SYNC_DATA_LIST_KEY)) {
                    continue
                }
                val curDataArray = next.getJSONArray(MobileDataKeyItem.MOBILE_SYNC_DATA_LIST_KEY)

                if (curDataArray.length() == 0) {
                    continue
                }

                // Only the "tpo_context_event" table is accepted on this path; other names are
                // logged and skipped.
                if (tableName != "tpo_context_event") {
                    IaLog.w(LOG_TAG, "not tpo context event data ignore it $tableName")
                    continue
                }

                // Tracked per table entry; it decides below whether a country context fallback is
                // sent to apps.
                var hasReceivedCountryEvent = false

                // Rows for the database and events for app notification are kept in separate
                // lists, because only some rows become notification events.
                val tpoContextEventArray = ArrayList<ContentValues>()
                val tpoContextList = ArrayList<TpoContextEvent>()
                for (tempIndex in 0 until curDataArray.length()) {
                    val valueForDb = ContentValues()
                    val contextDataObj = curDataArray.getJSONObject(tempIndex)

                    val keysIterator = contextDataObj.keys()
                    while (keysIterator.hasNext()) {
                        val name = keysIterator.next().toString()
                        //skip the primary key "_id"
                        //the column of the current retrieve value may not exist in current table
                        //need check before insert
                        if (name == "_id") {
                            continue
                        }

                        // The same schema check as for analytics data, so unknown keys are dropped
                        // before the row is stored.
                        if (!MobileSyncDbManager.isColumnInSchema(context, tableName, name)) {
                            IaLog.w(LOG_TAG, "Column " + name + " is not existing in table " + tableName + ", so ignore the column")
                            continue
                        }

                        // Unlike the analytics path, nested objects and arrays are dropped here
                        // without a log line.
                        val nameValue = contextDataObj.get(name)
                        if (nameValue is Long) {
                            valueForDb.put(name, contextDataObj.getLong(name))
                        } else if (nameValue is Int) {
                            valueForDb.put(name, contextDataObj.getInt(name))
                        } else if (nameValue is String) {
                            valueForDb.put(name, contextDataObj.getString(name))
                        } else if (nameValue is Boolean) {
                            valueForDb.put(name, contextDataObj.getBoolean(name))
                        } else if (nameValue is Double) {
                            valueForDb.put(name, contextDataObj.getDouble(name))
                        }
                    }

                    // Each row is queued for the database, whether or not it carries a
                    // `tpo_context` value.
                    tpoContextEventArray.add(valueForDb)
                    //parse to tpo event for notification to apps
                    if (contextDataObj.has("tpo_context")) {
                        // Once `tpo_context` is present, `is_trigger_context` and `subcategory`
                        // are read with throwing getters; if either is missing, the outer catch
                        // ends the whole method.
                        val tpoContextStr = contextDataObj.getString("tpo_context")
                        val time = TpoContextEvent.TpoContext.fromString(tpoContextStr)
                        // Only the integer 1 counts as a trigger, so 0 or any other number marks
                        // the event as non-trigger.
                        val triggerContext = contextDataObj.getInt("is_trigger_context") == 1
                        val tpoContextSubcategory = contextDataObj.getString("subcategory")
                        val isCurrentPlace = tpoContextSubcategory == "CURRENT_PLACE"

                        if (!triggerContext) {
                            IaLog.d(LOG_TAG, "received non-trigger TPO context event from mobile: $tpoContextStr")
                        }

                        // An absent optional field leaves its default: -1 for times and
                        // confidence, false for sampling, and 0 for `base_time`.
                        var contextTime: Long = -1
                        if (contextDataObj.has("time")) {
                            contextTime = contextDataObj.getLong("time")
                        }

                        var expiredTime: Long = -1
                        if (contextDataObj.has("expired_time")) {
                            expiredTime = contextDataObj.getLong("expired_time")
                        }

                        var confidence = -1.0f
                        if (contextDataObj.has("confidence")) {
                            confidence = contextDataObj.getDouble("confidence").toFloat()
                        }

                        var isEnoughSampling = false
                        if (contextDataObj.has("is_enough_sampling")) {
                            isEnoughSampling = contextDataObj.getInt("is_enough_sampling") == 1
                        }

                        var utcTime: Long = 0
                        if (contextDataObj.has("base_time")) {
                            utcTime = contextDataObj.getLong("base_time")
                        }
                        val baseTime = LocalTime(utcTime)

                        var eventTime: Long = -1
                        if (contextDataObj.has("event_time")) {
                            eventTime = contextDataObj.getLong("event_time")
                        }

                        //get reference_uri item
                        var referenceUri = ""
                        if (contextDataObj.has("reference_uri")) {
                            referenceUri = contextDataObj.getString("reference_uri")
                        }

                        //get extra info
                        var extraInformation = ""
                        if (contextDataObj.has("extra_information")) {
                            extraInformation = contextDataObj.getString("extra_information")
                            // The escaped text goes only into the notification event; the database
                            // row already holds the raw string. Example: a"b becomes a\"b.
                            extraInformation = jsonAddEscapeCharacter(extraInformation)
                        }

                        // With no `reference_uri` this parses an empty string rather than passing
                        // null.
                        val referenceUriWithId = Uri.parse(referenceUri)

                        val tpoContextEvent = TpoContextEvent(time, triggerContext, contextTime,
                                expiredTime, confidence, isEnoughSampling, baseTime, eventTime,
                                referenceUriWithId, -1, extraInformation, -1.0, -1.0)

                        if (contextDataObj.has("timezone_id")) {
                            val timezoneID = contextDataObj.getString("timezone_id")
                            tpoContextEvent.mTimeZoneId = timezoneID
                        }

                        IaLog.d(LOG_TAG, "received TPO context event from mobile: " + tpoContextEvent.toString())

                        // A current place log is written only for trigger events whose subcategory
                        // is CURRENT_PLACE; the category comes from the `tpo_context` text and the
                        // registered type is always UNKNOWN.
                        if (isCurrentPlace && triggerContext) {
                            val currentCategory = PlaceCategory.fromString(tpoContextStr)
                            val currentRegisteredType = PlaceRegisteredType.UNKNOWN
                            val currentLog = CurrentPlaceLog(currentCategory,
                                    currentRegisteredType, -1, contextTime, confidence)

                            IaLog.w(LOG_TAG, "Current place changed, insert into DB, current place: " + currentLog.toString())
                            //now save data to database anyway
                            CurrentPlaceMonitorDataBase.getInstance(context).insertCurrentPlaceLog(currentLog)
                        }

                        // Only trigger events are queued for apps; a COUNTRY_INFO trigger also
                        // sets the preference flag and suppresses the country fallback for this
                        // entry.
                        if (triggerContext) {
                            tpoContextList.add(tpoContextEvent)

                            if (tpoContextSubcategory == "COUNTRY_INFO") {
                                hasReceivedCountryEvent = true
                                PreferenceKeyManager.setRunestSendCountryEventStatus(context, true)
                            }
                        }

                        //Add the wakeup time as last of wakeup context event.
                        if (time === TpoContextEvent.TpoContext.WAKEUP) {
                            var wakeupReceivedTime = TimeUtils.getCurrentTimeInMillisecond()
                            if (contextDataObj.has("time")) {
                                wakeupReceivedTime = contextDataObj.getLong("time")
                            }
                            PreferenceKeyManager.setReceivedWakeupTimeToPreference(context, wakeupReceivedTime)
                        }
                    }
                }//end for all rows in one table

                //then insert all together
                val inferDbManager = InfrerenceEngineDbManager.getInstance(context)
                val sqlDb = inferDbManager.inferenceDbHelper.writableDatabase
                try {
                    sqlDb.beginTransaction()
                    for (contentValue in tpoContextEventArray) {
                        // The expiry filter needs both `tpo_context` and `event_time` in the row;
                        // if either is missing the row is inserted without the check.
                        val triggerContext = contentValue.getAsBoolean("is_trigger_context")
                        val tpoContextStr = contentValue.getAsString("tpo_context")
                        val currentContextTime = contentValue.getAsLong("event_time")

                        //check whether the previous context event is still not expired
                        if (tpoContextStr != null && currentContextTime != null &&
                                filterExpiredContextByTime(context, tpoContextStr, currentContextTime)) {
                            continue
                        }
                        DBInterface.insertByArgs(sqlDb, tableName, contentValue, "")
                    }
                    // As on the analytics path, any insert exception skips this call, so the
                    // rollback drops every row of this entry.
                    sqlDb.setTransactionSuccessful()
                } catch (e: Exception) {
                    e.printStackTrace()
                } finally {
                    sqlDb.endTransaction()
                }

                tpoContextEventArray.clear()

                // The status is read again after storing, so only the notifications depend on
                // whether the service is enabled.
                if (PreferenceKeyManager.getRunestoneStatusFromPreference(context)) {
                    //send to third party apps
                    if (!tpoContextList.isEmpty()) {
                        IaLog.w(LOG_TAG, "need notify apps about trigger context event change")
                        RunestoneUtils.sendTriggerContextEventToApp(context, tpoContextList)
                    }

                    // When this entry brought no COUNTRY_INFO trigger, apps are sent the country
                    // context through `sendCountryContextToApps` instead.
                    if (!hasReceivedCountryEvent) {
                        RunestoneUtils.sendCountryContextToApps(context)
                    }
                } else {
                    IaLog.w(LOG_TAG, "runestone not enable, no need notify context event to app")
                }
            } catch (e: Exception) {
                e.printStackTrace()
                return
            }

        }
    }

    // Escape JSON reserves characters in a string.

    // Adds a backslash immediately before any occurrence of a JSON reserved character.
    fun jsonAddEscapeCharacter(jsonData: String): String {
        // Builds a new string one character at a time, putting a backslash before each double
        // quote and each backslash; all other characters, control characters included, are copied
        // unchanged.
        var escapedString = ""
        for (chr in 0 until jsonData.length) {
            val character = jsonData[chr]
            // Example: the input a\b"c yields a\\b\"c, where every reserved character gains
            // exactly one backslash.
            if (character == '\"' || character == '\\') {
                escapedString += "\\"
            }
            escapedString += character
        }
        return escapedString
    }

    /**
     * Checks whether the latest stored event of the same context
     * (BEFORE_WAKEUP_TIME/BEFORE_BEDTIME/WAKEUP) is still within 2 hours.
     */
    fun filterExpiredContext(ctx: Context, tpoContextEvent: TpoContextEvent): Boolean {
        // Reads the event's context name and `time` field and applies the same two-hour check used
        // for synced rows, which pass their `event_time` column instead.
        val curTpoContextStr = tpoContextEvent.tpoContext.toString()
        val curContextTime = tpoContextEvent.time
        return filterExpiredContextByTime(ctx, curTpoContextStr, curContextTime)
    }

    /**
     * Checks whether the latest stored event of the same context
     * (BEFORE_WAKEUP_TIME/BEFORE_BEDTIME/WAKEUP) is still within 2 hours.
     */
    fun filterExpiredContextByTime(ctx: Context, contextName: String, eventTime: Long): Boolean {
        // Maps the name to its enum value, which is used only to build the lookup event below.
        val thisTime = TpoContextEvent.TpoContext.fromString(contextName)
        //only BEFORE_WAKEUP_TIME/BEFORE_BEDTIME/WAKEUP will check
        if (contextName != "BEFORE_WAKEUP_TIME" && contextName != "BEFORE_BEDTIME" && contextName != "WAKEUP") {
            // Any context other than these three is never filtered, so the caller always stores
            // it.
            return false
        }
        // A placeholder event of the same context, which `readLatestTpoContextEvent` fills with
        // the most recently stored event of that kind.
        val prevContext = TpoContextEvent(thisTime, -1, -1, 0.0f, -1)
        TpoContextDataBase.getInstance(ctx).readLatestTpoContextEvent(prevContext)
        IaLog.w(LOG_TAG, "Current context event time: $eventTime, latest context event time: ${prevContext.time}")
        // The window is 2 * 3600 * 1000 = 7,200,000 ms. Example: 5,400,000 ms (1.5 h) after the
        // stored event is inside the window, so the new event is filtered; 7,200,001 ms is past
        // it, so the event is kept.
        if (eventTime - prevContext.time > 2 * 3600 * 1000) {
            //over 2 hours, means previous context has been expired
            return false
        }

        IaLog.w(LOG_TAG, "need filter current context, because the previous context " + contextName + " not expired")

        // True tells the caller to skip storing the event, because a same-context event is still
        // within its two-hour window.
        return true
    }
}

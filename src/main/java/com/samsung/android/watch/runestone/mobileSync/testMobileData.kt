/*
 * Supplies canned JSON payloads and small driver methods that push them through the mobile-sync
 * parsing path without a connected phone. The string fields hold sample config, analytics and
 * context messages. The driver methods hand them to MobileDataParse along with a channel path such
 * as "/c_runestone/analytics" or "/c_runestone/config". Two drivers call
 * DBTableInfoRetrieve.deleteInferenceTableData before parsing. A second group builds, reads and
 * walks JSON with org.json alone and reports what it finds through IaLog, touching no database.
 * None of the methods catch exceptions, so anything thrown by the parser or the JSON calls reaches
 * the caller.
 */
package com.samsung.android.watch.runestone.mobileSync

import android.content.Context

import com.samsung.android.watch.runestone.databaseManager.DBTableInfoRetrieve
import com.samsung.android.watch.runestone.utils.IaLog

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * Declared as a Kotlin object, so the payload strings are built once, on first access, and every
 * caller shares them.
 */
object testMobileData {
    /**
     * Only testParseCfg and testNewAnalytic log under this tag; the other helpers use
     * MobileDataParse.LOG_TAG, so filtering on this tag shows just those two.
     */
    val LOG_TAG: String = "RUNESTONE-TEST-MOBILE-DATA"

    /**
     * A single flat object with mcc, service_status and version; testConfig sends it on the config
     * path, and its keys match the "data" part of newConfig below.
     */
    val configData =
        "{\"mcc\":\"460\",\"service_status\":1,\"version\":\"1.0\"}"

    /**
     * Pretty-printed array of four groups: analyzed_place, commuting_pattern_info,
     * sleep_pattern_info and exercise_place_pattern_info. Each group has data_name, version and a
     * data_list of records, and the tabs and newlines are only whitespace to a JSON parser. The
     * analyzed_place _id values are beyond the Int range, so a reader must take them as Long.
     * Exercise records nest an exercise_type_list whose type values match the comma string in
     * exercise_types, so types 1001 and 1002 give "1001,1002".
     */
    val analyticData =
        "[{\n" +
                "\t\"data_list\": [{\n" +
                "\t\t\"_id\": 5969040120279605035,\n" +
                "\t\t\"confidence\": 0.800000011920929,\n" +
                "\t\t\"created_at\": 0,\n" +
                "\t\t\"is_confident\": 1,\n" +
                "\t\t\"latitude\": 37.4842245838535,\n" +
                "\t\t\"longitude\": 127.041054559387,\n" +
                "\t\t\"place_category\": \"HOME\"\n" +
                "\t}, {\n" +
                "\t\t\"_id\": 5969040120279605036,\n" +
                "\t\t\"confidence\": 0.6600000262260437,\n" +
                "\t\t\"created_at\": 0,\n" +
                "\t\t\"is_confident\": 1,\n" +
                "\t\t\"latitude\": 37.2571353253656,\n" +
                "\t\t\"longitude\": 127.053121545699,\n" +
                "\t\t\"place_category\": \"WORK\"\n" +
                "\t}],\n" +
                "\t\"data_name\": \"analyzed_place\",\n" +
                "\t\"version\": \"1.0\"\n" +
                "}, {\n" +
                "\t\"data_list\": [{\n" +
                "\t\t\"_id\": 47,\n" +
                "\t\t\"confidence\": 0.800000011920929,\n" +
                "\t\t\"created_at\": 1612252932000,\n" +
                "\t\t\"home_in_time\": 68400000,\n" +
                "\t\t\"home_out_time\": 28800000,\n" +
                "\t\t\"is_confident\": 1,\n" +
                "\t\t\"week_type\": \"WEEKDAY\",\n" +
                "\t\t\"work_in_time\": 32400000,\n" +
                "\t\t\"work_out_time\": 64800000\n" +
                "\t}, {\n" +
                "\t\t\"_id\": 48,\n" +
                "\t\t\"confidence\": 0.8500000238418579,\n" +
                "\t\t\"created_at\": 1612252932000,\n" +
                "\t\t\"home_in_time\": 64800000,\n" +
                "\t\t\"home_out_time\": 21600000,\n" +
                "\t\t\"is_confident\": 1,\n" +
                "\t\t\"week_type\": \"FRIDAY\",\n" +
                "\t\t\"work_in_time\": 28800000,\n" +
                "\t\t\"work_out_time\": 50400000\n" +
                "\t}],\n" +
                "\t\"data_name\": \"commuting_pattern_info\",\n" +
                "\t\"version\": \"1.0\"\n" +
                "}, {\n" +
                "\t\"data_list\": [{\n" +
                "\t\t\"_id\": 70,\n" +
                "\t\t\"bedtime\": 65700000,\n" +
                "\t\t\"confidence\": 0.699999988079071,\n" +
                "\t\t\"created_at\": 1612252932000,\n" +
                "\t\t\"is_confident\": 1,\n" +
                "\t\t\"wakeup_time\": 68400000,\n" +
                "\t\t\"week_type\": \"ALL\"\n" +
                "\t}, {\n" +
                "\t\t\"_id\": 71,\n" +
                "\t\t\"bedtime\": 65700000,\n" +
                "\t\t\"confidence\": 0.800000011920929,\n" +
                "\t\t\"created_at\": 1612252932000,\n" +
                "\t\t\"is_confident\": 1,\n" +
                "\t\t\"wakeup_time\": 68400000,\n" +
                "\t\t\"week_type\": \"WEEKDAY\"\n" +
                "\t}, {\n" +
                "\t\t\"_id\": 72,\n" +
                "\t\t\"bedtime\": 65700000,\n" +
                "\t\t\"confidence\": 0.8500000238418579,\n" +
                "\t\t\"created_at\": 1612252932000,\n" +
                "\t\t\"is_confident\": 1,\n" +
                "\t\t\"wakeup_time\": 68400000,\n" +
                "\t\t\"week_type\": \"THURSDAY\"\n" +
                "\t}],\n" +
                "\t\"data_name\": \"sleep_pattern_info\",\n" +
                "\t\"version\": \"1.0\"\n" +
                "}, {\n" +
                "\t\"data_list\": [{\n" +
                "\t\t\"_id\": 35,\n" +
                "\t\t\"confidence\": 0.800000011920929,\n" +
                "\t\t\"created_at\": 1612252932000,\n" +
                "\t\t\"end_time\": 32400000,\n" +
                "\t\t\"end_time_confidence\": 0.0,\n" +
                "\t\t\"exercise_type_list\": [{\n" +
                "\t\t\t\"hit_count\": 3,\n" +
                "\t\t\t\"total_duration\": 60000,\n" +
                "\t\t\t\"type\": 1001\n" +
                "\t\t}, {\n" +
                "\t\t\t\"hit_count\": 2,\n" +
                "\t\t\t\"total_duration\": 50000,\n" +
                "\t\t\t\"type\": 1002\n" +
                "\t\t}],\n" +
                "\t\t\"exercise_types\": \"1001,1002\",\n" +
                "\t\t\"is_confident\": 1,\n" +
                "\t\t\"latitude\": 37.257259368896484,\n" +
                "\t\t\"longitude\": 127.0528793334961,\n" +
                "\t\t\"place_id\": 18,\n" +
                "\t\t\"start_time\": 28800000,\n" +
                "\t\t\"start_time_confidence\": 0.699999988079071,\n" +
                "\t\t\"visit_count\": 0,\n" +
                "\t\t\"week_type\": \"WEEKDAY\"\n" +
                "\t}, {\n" +
                "\t\t\"_id\": 36,\n" +
                "\t\t\"confidence\": 0.800000011920929,\n" +
                "\t\t\"created_at\": 1612252932000,\n" +
                "\t\t\"end_time\": 32400000,\n" +
                "\t\t\"end_time_confidence\": 0.0,\n" +
                "\t\t\"exercise_type_list\": [{\n" +
                "\t\t\t\"hit_count\": 3,\n" +
                "\t\t\t\"total_duration\": 60000,\n" +
                "\t\t\t\"type\": 1001\n" +
                "\t\t}, {\n" +
                "\t\t\t\"hit_count\": 2,\n" +
                "\t\t\t\"total_duration\": 50000,\n" +
                "\t\t\t\"type\": 1002\n" +
                "\t\t}],\n" +
                "\t\t\"exercise_types\": \"1001,1002\",\n" +
                "\t\t\"is_confident\": 1,\n" +
                "\t\t\"latitude\": 37.257259368896484,\n" +
                "\t\t\"longitude\": 127.0528793334961,\n" +
                "\t\t\"place_id\": 18,\n" +
                "\t\t\"start_time\": 28800000,\n" +
                "\t\t\"start_time_confidence\": 0.699999988079071,\n" +
                "\t\t\"visit_count\": 0,\n" +
                "\t\t\"week_type\": \"MONDAY\"\n" +
                "\t}],\n" +
                "\t\"data_name\": \"exercise_place_pattern_info\",\n" +
                "\t\"version\": \"1.0\"\n" +
                "}]"


    /**
     * The same four groups and field layout as analyticData, written on one line but with
     * different _id, created_at and place_id values; this is the payload testAnalyzeData sends.
     */
    val patternData =
        "[{\"data_list\":[{\"_id\":5969040120279605055,\"confidence\":0.800000011920929,\"created_at\":0,\"is_confident\":1,\"latitude\":37.4842245838535,\"longitude\":127.041054559387,\"place_category\":\"HOME\"},{\"_id\":5969040120279605056,\"confidence\":0.6600000262260437,\"created_at\":0,\"is_confident\":1,\"latitude\":37.2571353253656,\"longitude\":127.053121545699,\"place_category\":\"WORK\"}],\"data_name\":\"analyzed_place\",\"version\":\"1.0\"},{\"data_list\":[{\"_id\":73,\"confidence\":0.800000011920929,\"created_at\":1614238655000,\"home_in_time\":68400000,\"home_out_time\":28800000,\"is_confident\":1,\"week_type\":\"WEEKDAY\",\"work_in_time\":32400000,\"work_out_time\":64800000},{\"_id\":74,\"confidence\":0.8500000238418579,\"created_at\":1614238655000,\"home_in_time\":64800000,\"home_out_time\":21600000,\"is_confident\":1,\"week_type\":\"FRIDAY\",\"work_in_time\":28800000,\"work_out_time\":50400000}],\"data_name\":\"commuting_pattern_info\",\"version\":\"1.0\"},{\"data_list\":[{\"_id\":128,\"bedtime\":65700000,\"confidence\":0.699999988079071,\"created_at\":1614238655000,\"is_confident\":1,\"wakeup_time\":68400000,\"week_type\":\"ALL\"},{\"_id\":129,\"bedtime\":65700000,\"confidence\":0.800000011920929,\"created_at\":1614238655000,\"is_confident\":1,\"wakeup_time\":68400000,\"week_type\":\"WEEKDAY\"},{\"_id\":130,\"bedtime\":65700000,\"confidence\":0.8500000238418579,\"created_at\":1614238655000,\"is_confident\":1,\"wakeup_time\":68400000,\"week_type\":\"THURSDAY\"}],\"data_name\":\"sleep_pattern_info\",\"version\":\"1.0\"},{\"data_list\":[{\"_id\":55,\"confidence\":0.800000011920929,\"created_at\":1614238655000,\"end_time\":32400000,\"end_time_confidence\":0.0,\"exercise_type_list\":[{\"hit_count\":3,\"total_duration\":60000,\"type\":1001},{\"hit_count\":2,\"total_duration\":50000,\"type\":1002}],\"exercise_types\":\"1001,1002\",\"is_confident\":1,\"latitude\":37.257259368896484,\"longitude\":127.0528793334961,\"place_id\":28,\"start_time\":28800000,\"start_time_confidence\":0.699999988079071,\"visit_count\":0,\"week_type\":\"WEEKDAY\"},{\"_id\":56,\"confidence\":0.800000011920929,\"created_at\":1614238655000,\"end_time\":32400000,\"end_time_confidence\":0.0,\"exercise_type_list\":[{\"hit_count\":3,\"total_duration\":60000,\"type\":1001},{\"hit_count\":2,\"total_duration\":50000,\"type\":1002}],\"exercise_types\":\"1001,1002\",\"is_confident\":1,\"latitude\":37.257259368896484,\"longitude\":127.0528793334961,\"place_id\":28,\"start_time\":28800000,\"start_time_confidence\":0.699999988079071,\"visit_count\":0,\"week_type\":\"MONDAY\"}],\"data_name\":\"exercise_place_pattern_info\",\"version\":\"1.0\"}]"


    /**
     * One tpo_context_event group with two records: a TIME record with is_trigger_context 1 and a
     * PLACE record with 0, both with event_time and expired_time set to -1.
     */
    val contextData =
        "[{\n" +
                "\t\"data_list\": [{\n" +
                "\t\t\"_id\": 44,\n" +
                "\t\t\"base_time\": 61333156,\n" +
                "\t\t\"category\": \"TIME\",\n" +
                "\t\t\"confidence\": 0.800000011920929,\n" +
                "\t\t\"created_at\": 1612252933000,\n" +
                "\t\t\"event_time\": -1,\n" +
                "\t\t\"expired_time\": -1,\n" +
                "\t\t\"is_trigger_context\": 1,\n" +
                "\t\t\"subcategory\": \"SLEEP_TIME\",\n" +
                "\t\t\"time\": 1612252933156,\n" +
                "\t\t\"timezone_id\": \"Asia/Shanghai\",\n" +
                "\t\t\"tpo_context\": \"BEFORE_BEDTIME\"\n" +
                "\t}, {\n" +
                "\t\t\"_id\": 45,\n" +
                "\t\t\"base_time\": 0,\n" +
                "\t\t\"category\": \"PLACE\",\n" +
                "\t\t\"confidence\": 0.800000011920929,\n" +
                "\t\t\"created_at\": 1612252933000,\n" +
                "\t\t\"event_time\": -1,\n" +
                "\t\t\"expired_time\": -1,\n" +
                "\t\t\"is_trigger_context\": 0,\n" +
                "\t\t\"subcategory\": \"CURRENT_PLACE\",\n" +
                "\t\t\"time\": 1612252933156,\n" +
                "\t\t\"timezone_id\": \"Asia/Shanghai\",\n" +
                "\t\t\"tpo_context\": \"HOME\"\n" +
                "\t}],\n" +
                "\t\"data_name\": \"tpo_context_event\",\n" +
                "\t\"version\": \"1.0\"\n" +
                "} ]"


    /**
     * Extends contextData with a third PLACE record whose subcategory is COUNTRY_INFO and whose
     * tpo_context is HOME_COUNTRY; this three-record form is what testParseContextData sends.
     */
    val contextDataNew =
        "[{\n" +
                "\t\"data_list\": [{\n" +
                "\t\t\"_id\": 44,\n" +
                "\t\t\"base_time\": 61333156,\n" +
                "\t\t\"category\": \"TIME\",\n" +
                "\t\t\"confidence\": 0.800000011920929,\n" +
                "\t\t\"created_at\": 1612252933000,\n" +
                "\t\t\"event_time\": -1,\n" +
                "\t\t\"expired_time\": -1,\n" +
                "\t\t\"is_trigger_context\": 1,\n" +
                "\t\t\"subcategory\": \"SLEEP_TIME\",\n" +
                "\t\t\"time\": 1612252933156,\n" +
                "\t\t\"timezone_id\": \"Asia/Shanghai\",\n" +
                "\t\t\"tpo_context\": \"BEFORE_BEDTIME\"\n" +
                "\t}, {\n" +
                "\t\t\"_id\": 45,\n" +
                "\t\t\"base_time\": 0,\n" +
                "\t\t\"category\": \"PLACE\",\n" +
                "\t\t\"confidence\": 0.800000011920929,\n" +
                "\t\t\"created_at\": 1612252933000,\n" +
                "\t\t\"event_time\": -1,\n" +
                "\t\t\"expired_time\": -1,\n" +
                "\t\t\"is_trigger_context\": 0,\n" +
                "\t\t\"subcategory\": \"CURRENT_PLACE\",\n" +
                "\t\t\"time\": 1612252933156,\n" +
                "\t\t\"timezone_id\": \"Asia/Shanghai\",\n" +
                "\t\t\"tpo_context\": \"HOME\"\n" +
                "\t}, {\n" +
                "\t\t\"_id\": 45,\n" +
                "\t\t\"base_time\": 0,\n" +
                "\t\t\"category\": \"PLACE\",\n" +
                "\t\t\"confidence\": 0.800000011920929,\n" +
                "\t\t\"created_at\": 1612252933000,\n" +
                "\t\t\"event_time\": -1,\n" +
                "\t\t\"expired_time\": -1,\n" +
                "\t\t\"is_trigger_context\": 0,\n" +
                "\t\t\"subcategory\": \"COUNTRY_INFO\",\n" +
                "\t\t\"time\": 1612252933156,\n" +
                "\t\t\"timezone_id\": \"Asia/Shanghai\",\n" +
                "\t\t\"tpo_context\": \"HOME_COUNTRY\"\n" +
                "\t}],\n" +
                "\t\"data_name\": \"tpo_context_event\",\n" +
                "\t\"version\": \"1.0\"\n" +
                "} ]"

    /**
     * The four analytics groups of patternData plus a fifth, place_country_mapping_table. Its
     * single record pairs a country_code with the same latitude and longitude as the HOME
     * analyzed_place record and uses -1 for place_id and radius.
     */
    val analyticDataWithCountryMapingInfo =
        "[{\"data_list\":[{\"_id\":5969040120279606465,\"confidence\":0.800000011920929,\"created_at\":1617182882000,\"is_confident\":1,\"latitude\":37.4842245838535,\"longitude\":127.041054559387,\"place_category\":\"HOME\"},{\"_id\":5969040120279606466,\"confidence\":0.6600000262260437,\"created_at\":1617182882000,\"is_confident\":1,\"latitude\":37.2571353253656,\"longitude\":127.053121545699,\"place_category\":\"WORK\"}],\"data_name\":\"analyzed_place\",\"version\":\"1.0\"},{\"data_list\":[{\"_id\":1505,\"confidence\":0.800000011920929,\"created_at\":1617182882000,\"home_in_time\":68400000,\"home_out_time\":28800000,\"is_confident\":1,\"week_type\":\"WEEKDAY\",\"work_in_time\":32400000,\"work_out_time\":64800000},{\"_id\":1506,\"confidence\":0.8500000238418579,\"created_at\":1617182882000,\"home_in_time\":64800000,\"home_out_time\":21600000,\"is_confident\":1,\"week_type\":\"FRIDAY\",\"work_in_time\":28800000,\"work_out_time\":50400000}],\"data_name\":\"commuting_pattern_info\",\"version\":\"1.0\"},{\"data_list\":[{\"_id\":2300,\"bedtime\":65700000,\"confidence\":0.699999988079071,\"created_at\":1617182882000,\"is_confident\":1,\"wakeup_time\":68400000,\"week_type\":\"ALL\"},{\"_id\":2301,\"bedtime\":65700000,\"confidence\":0.800000011920929,\"created_at\":1617182882000,\"is_confident\":1,\"wakeup_time\":68400000,\"week_type\":\"WEEKDAY\"},{\"_id\":2302,\"bedtime\":65700000,\"confidence\":0.8500000238418579,\"created_at\":1617182882000,\"is_confident\":1,\"wakeup_time\":68400000,\"week_type\":\"THURSDAY\"}],\"data_name\":\"sleep_pattern_info\",\"version\":\"1.0\"},{\"data_list\":[{\"_id\":1465,\"confidence\":0.800000011920929,\"created_at\":1617182882000,\"end_time\":32400000,\"end_time_confidence\":0.0,\"exercise_type_list\":[{\"hit_count\":3,\"total_duration\":60000,\"type\":1001},{\"hit_count\":2,\"total_duration\":50000,\"type\":1002}],\"exercise_types\":\"1001,1002\",\"is_confident\":1,\"latitude\":37.257259368896484,\"longitude\":127.0528793334961,\"place_id\":733,\"start_time\":28800000,\"start_time_confidence\":0.699999988079071,\"visit_count\":0,\"week_type\":\"WEEKDAY\"},{\"_id\":1466,\"confidence\":0.800000011920929,\"created_at\":1617182882000,\"end_time\":32400000,\"end_time_confidence\":0.0,\"exercise_type_list\":[{\"hit_count\":3,\"total_duration\":60000,\"type\":1001},{\"hit_count\":2,\"total_duration\":50000,\"type\":1002}],\"exercise_types\":\"1001,1002\",\"is_confident\":1,\"latitude\":37.257259368896484,\"longitude\":127.0528793334961,\"place_id\":733,\"start_time\":28800000,\"start_time_confidence\":0.699999988079071,\"visit_count\":0,\"week_type\":\"MONDAY\"}],\"data_name\":\"exercise_place_pattern_info\",\"version\":\"1.0\"},{\"data_list\":[{\"_id\":24,\"country_code\":\"KR\",\"created_at\":1617182883000,\"latitude\":37.4842245838535,\"longitude\":127.041054559387,\"place_category\":\"HOME\",\"place_id\":-1,\"radius\":-1,\"registered_type\":\"UNKNOWN\"}],\"data_name\":\"place_country_mapping_table\",\"version\":\"1.0\"}]"


    /**
     * Feeds configData to the general entry point; the path argument is what separates this call
     * from the analytics drivers, which call the same method with a different payload.
     */
    fun testConfig(context: Context) {
        MobileDataParse.parseDataFromMobile(context, configData, "/c_runestone/config")
    }

    /**
     * Sends patternData rather than analyticData on the analytics path, and unlike the two drivers
     * below it does not call deleteInferenceTableData first.
     */
    fun testAnalyzeData(context: Context) {
        MobileDataParse.parseDataFromMobile(context, patternData, "/c_runestone/analytics")
    }

    /**
     * Calls parseContextData directly, with no path argument, instead of the path-based entry
     * point the other drivers use.
     */
    fun testParseContextData(context: Context) {
        //simulate for initial insert data
        DBTableInfoRetrieve.deleteInferenceTableData(context)
        // Passes contextDataNew, the three-record variant with the COUNTRY_INFO entry, not the
        // two-record contextData.
        MobileDataParse.parseContextData(context, contextDataNew)
    }

	/**
	 * Uses the same delete-then-parse order as testParseContextData. Here the parse goes through
	 * parseDataFromMobile on the analytics path, so the payload carrying the extra
	 * place_country_mapping_table group arrives through the same call as testAnalyzeData.
	 */
	fun testParseAnalyticDataWithCountryMappingInfo(context: Context) {
        //simulate for initial insert data
       	DBTableInfoRetrieve.deleteInferenceTableData(context)
		MobileDataParse.parseDataFromMobile(context, analyticDataWithCountryMapingInfo, "/c_runestone/analytics")
     }

    /*
       resolve all data in this method
     */
    @Throws(JSONException::class)
    fun parseData(jsonData: String) {
        // Reads exactly the shape constructJson produces: top-level name and home strings plus a
        // list array. The list entries must be one-key objects holding shengao, weight, age and
        // title, in that order, since each is read by a fixed index. A missing key, a shorter
        // array or a reordered list makes a get call throw JSONException, which this method
        // declares rather than catches. With constructJson's output it logs shengao = 178, weight
        // = 150, age = 32, title = reading book and home = testtown.
        val obj = JSONObject(jsonData)
        val name = obj.getString("name")
        val arr = obj.getJSONArray("list")
        val shengao = arr.getJSONObject(0).getInt("shengao")
        val weight = arr.getJSONObject(1).getInt("weight")
        val age = arr.getJSONObject(2).getInt("age")
        val title = arr.getJSONObject(3).getString("title")
        val home = obj.getString("home")
        // Only the presence of tt is checked, never its value; constructJson never adds tt, so its
        // output takes the warning branch.
        if (obj.has("tt")) {
            IaLog.d(MobileDataParse.LOG_TAG, "have key tt")
        } else {
            IaLog.w(MobileDataParse.LOG_TAG, "not have key tt")
        }
        IaLog.d(
            MobileDataParse.LOG_TAG,
            "parse data name = " + name + " shengao = " + shengao + " weight = " + weight + " age = " + age + " title = " + title + " home = " + home
        )
    }

    /**
     * Attaches a four-element array to obj under "list", one single-key object per element, in the
     * order parseData later reads by index; put replaces any list value obj already had.
     */
    @Throws(JSONException::class)
    fun addArr(obj: JSONObject) {
        val arr = JSONArray()
        val ob1 = JSONObject()
        ob1.put("shengao", 178)
        arr.put(ob1)
        val ob2 = JSONObject()
        ob2.put("weight", 150)
        arr.put(ob2)
        val ob3 = JSONObject()
        ob3.put("age", 32)
        arr.put(ob3)
        val ob4 = JSONObject()
        ob4.put("title", "reading book")
        arr.put(ob4)
        obj.put("list", arr)
    }

    /**
     * Combines name, the list from addArr and home into one object and returns its serialized
     * text, which parseData can read back; the full string is also logged under
     * MobileDataParse.LOG_TAG.
     */
    @Throws(JSONException::class)
    fun constructJson(): String {
        val obj = JSONObject()
        obj.put("name", "testuser")
        addArr(obj)
        obj.put("home", "testtown")
        val res = obj.toString()
        IaLog.d(MobileDataParse.LOG_TAG, "construct json test data = " + res)
        return res
    }

    /*
       search each data
     */
    @Throws(JSONException::class)
    fun searchEachItem(jsonData: String) {
        // Walks only the top-level keys and sorts each value by its runtime type; a string whose
        // top-level value is an array or a plain string makes the JSONObject constructor throw
        // JSONException.
        val obj = JSONObject(jsonData)
        val keys = obj.keys()
        while (keys.hasNext()) {
            val key = keys.next().toString()
            IaLog.d(MobileDataParse.LOG_TAG, key)
            val value = obj.get(key)
            // Arrays, booleans, Double and Int values match none of the branches and log only
            // their key name.
            if (value is Long) {
                IaLog.d(MobileDataParse.LOG_TAG, "find long type data")
            } else if (value is String) {
                IaLog.d(MobileDataParse.LOG_TAG, "find string type data")
            } else if (value is JSONObject) {
                //handle json
                IaLog.d(MobileDataParse.LOG_TAG, "find json object data")
                // For a nested object, each of its keys is logged with the concrete Java class of
                // its value, and only Int values get the extra "find int element" line.
                val v = value as JSONObject
                val vSet = v.keys()
                while (vSet.hasNext()) {
                    val vKey = vSet.next().toString()
                    IaLog.d(MobileDataParse.LOG_TAG, vKey)
                    val valueType = v.get(vKey)
                    val type1 = valueType.javaClass
                    IaLog.d(MobileDataParse.LOG_TAG, "this type ==> $type1")
                    if (valueType is Int) {
                        IaLog.d(MobileDataParse.LOG_TAG, "find int element")
                    }
                }

                //try to resolve the json array data
                val arr = v.getJSONArray("configured_place_list")
                // getJSONArray throws JSONException when the nested object lacks
                // configured_place_list, so one object value without that array ends the whole
                // walk, skipping any top-level keys not yet visited.
                IaLog.d(MobileDataParse.LOG_TAG, "arr size = " + arr.length())
                // Each element must be an object with place_category, latitude and longitude, or
                // the loop throws on that element after the earlier elements have already been
                // logged.
                for (index in 0 until arr.length()) {
                    val placeObj = arr.getJSONObject(index)
                    IaLog.d(MobileDataParse.LOG_TAG, "enter into loop")
                    IaLog.d(
                        MobileDataParse.LOG_TAG,
                        "place_category = " + placeObj.getString("place_category") +
                                "latitude = " + placeObj.getDouble("latitude") +
                                "longitude" + placeObj.getDouble("longitude")
                    )
                }
            }
        }
    }


    /**
     * An envelope of timestamp and device_id strings around a data object that carries the same
     * three keys as configData; the trailing newline is whitespace the parser skips.
     */
    val newConfig =
        "{\"timestamp\" : \"1234567890\",\"device_id\" : \"abc\",\"data\" : {\"version\": \"1.0\",\"service_status\": 1,\"mcc\": \"450\"}}\n"

    @Throws(JSONException::class)
    fun testParseCfg() {
        // A missing timestamp, device_id or data key makes the matching get call throw
        // JSONException; timestamp is read with getString and stays a string, as it is quoted in
        // the payload.
        val obj = JSONObject(newConfig)
        val print_time = obj.getString("timestamp")
        val device_id = obj.getString("device_id")
        val dataObj = obj.getJSONObject("data")
        IaLog.d(LOG_TAG, "time = " + print_time)
        IaLog.d(LOG_TAG, "deviceId = " + device_id)
        //search data field
        IaLog.d(LOG_TAG, "obj = " + dataObj.toString())

        //test for construct json data
        val newJ = dataObj.toString()
        // Serializing dataObj and parsing the text again yields a separate JSONObject, so ob can
        // go under "tu" without sharing the instance held by obj.
        val ob = JSONObject(newJ)

        val test = JSONObject()
        // The logged result nests the data object one level down, as {"tu":{...}}, keeping the
        // same version, service_status and mcc values.
        test.put("tu", ob)
        IaLog.d(LOG_TAG, "construct new data = " + test.toString())
    }

    /**
     * Envelope with timestamp, device_id and a data array holding one sleep_time_stats group of
     * two records; unlike patternData, the group list sits under "data" inside an object instead
     * of being the top-level value.
     */
    val analyticNewData ="{\"timestamp\":\"1234567890\",\"device_id\":\"xxxx\",\"data\":[{\"data_name\":\"sleep_time_stats\",\"version\":\"1.0\",\"data_list\":[{\"_id\":1,\"start_time\":1517324432000,\"end_time\":1517352583000,\"timezone_id\":\"Asia/Seoul\",\"ignore_sleep\":0,\"analyzed_time\":1517356183000,\"created_at\":1517356183000},{\"_id\":2,\"start_time\":1517324432000,\"end_time\":1517352583000,\"timezone_id\":\"Asia/Seoul\",\"ignore_sleep\":0,\"analyzed_time\":1517356183000,\"created_at\":1517356183000}]}]}"

    @Throws(JSONException::class)
    fun testNewAnalytic() {
        // Only checks that "data" holds a JSON array and logs it; getJSONArray throws
        // JSONException if the key is missing or holds anything other than an array.
        val obj = JSONObject(analyticNewData)
        val data = obj.getJSONArray("data")
        IaLog.d(LOG_TAG, "data = " + data.toString())
    }

    /**
     * Sends the whole envelope string, not just its data array, to parseDataFromMobile on the
     * analytics path, so that call receives an object where testAnalyzeData gives it a bare array.
     */
    fun pasrseNewAnalyticData(context: Context) {
        MobileDataParse.parseDataFromMobile(context, analyticNewData, "/c_runestone/analytics")
    }
}

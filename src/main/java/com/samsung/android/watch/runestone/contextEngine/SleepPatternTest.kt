/*
 * Seeds the sleep time database with fixed SleepTimeStats rows and drives the sleep components
 * against them, logging what comes back. Every seeding method first clears the stats list, then
 * inserts rows built from literal values, each tagged with the Asia/Shanghai zone, so results
 * depend only on those rows. startTest feeds nineteen rows to SleepTimeEventMonitor and
 * SleepPatternAnalyzer and then reads the stored pattern map, while startGenerateSleepStatsData
 * syncs three rows to the mobile side. Each method that needs a Handler starts its own
 * HandlerThread and builds the Handler on its looper. testSendWakeUpevent sends one built
 * WakeupEvent without touching the database.
 */
package com.samsung.android.watch.runestone.contextEngine

import android.content.Context
import android.os.Handler
import android.os.HandlerThread
import com.samsung.android.watch.runestone.dataModel.SleepPatternInfo
import com.samsung.android.watch.runestone.dataModel.SleepTimeStats
import com.samsung.android.watch.runestone.dataModel.WakeupEvent
import com.samsung.android.watch.runestone.dataModel.WakeupEventState
import com.samsung.android.watch.runestone.dataModel.WeekType
import com.samsung.android.watch.runestone.databaseManager.analytics.SleepTimeDataBase
import com.samsung.android.watch.runestone.monitors.SleepTimeEventMonitor
import com.samsung.android.watch.runestone.monitors.WakeupEventMonitor
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.TimeUtils
import java.util.concurrent.TimeUnit

class SleepPatternTest {
    /**
     * Tag passed to every IaLog.d call in this class.
     */
    val LOG_TAG = "RUNESTONE-TEST-SLEEP-PATTERN"

    /**
     * Round-trip check: after clearing, inserts three rows, reads them back, then logs the count
     * and each row so the output can be compared with what was inserted.
     */
    fun testNewInsert(context: Context) {
        // Clearing first keeps rows from earlier runs out of the read below.
        SleepTimeDataBase.getInstance(context).clearSleepTimeStatsList()

        // All rows share the same first argument and differ in the Boolean and the last two
        // values; timeZoneId is set after construction and before insert so the row carries it
        // when inserted.
        val sleepTimeStats = SleepTimeStats(1603347420000, false, 1593622606000, 1593642648000)
        sleepTimeStats.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats)

        val sleepTimeStats1 = SleepTimeStats(1603347420000, false, 1593683025000, 1593690885000)
        sleepTimeStats1.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats1)

        val sleepTimeStats2 = SleepTimeStats(1603347420000, false, 1593766342000, 1593778461000)
        sleepTimeStats2.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats2)

        val sleepTimeStatsList = ArrayList<SleepTimeStats>()
        // The call fills the list in place instead of returning one, so an empty list must be
        // created just above; 0 is passed as the time argument.
        SleepTimeDataBase.getInstance(context).readSleepTimeStatsListByTime(sleepTimeStatsList, 0)
        IaLog.d(LOG_TAG, "read data size = " + sleepTimeStatsList.size)

        for (stats in sleepTimeStatsList) {
            IaLog.d(LOG_TAG, stats.toString())
        }
    }

    /**
     * Seeds the same three rows as testNewInsert after clearing, but does no read or logging.
     */
    fun insert3SleepTimeStats(context: Context) {
        SleepTimeDataBase.getInstance(context).clearSleepTimeStatsList()

        val sleepTimeStats = SleepTimeStats(1603347420000, false, 1593622606000, 1593642648000)
        sleepTimeStats.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats)

        val sleepTimeStats1 = SleepTimeStats(1603347420000, false, 1593683025000, 1593690885000)
        sleepTimeStats1.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats1)

        val sleepTimeStats2 = SleepTimeStats(1603347420000, false, 1593766342000, 1593778461000)
        sleepTimeStats2.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats2)
    }

    /**
     * Seeds nineteen rows, the first three matching the other methods, starts the monitor and runs
     * the analyzer on a fresh handler, then logs every SleepPatternInfo stored per WeekType.
     */
    fun startTest(context: Context) {
        SleepTimeDataBase.getInstance(context).clearSleepTimeStatsList()

        val sleepTimeStats = SleepTimeStats(1603347420000, false, 1593622606000, 1593642648000)
        sleepTimeStats.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats)

        val sleepTimeStats1 = SleepTimeStats(1603347420000, false, 1593683025000, 1593690885000)
        sleepTimeStats1.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats1)

        val sleepTimeStats2 = SleepTimeStats(1603347420000, false, 1593766342000, 1593778461000)
        sleepTimeStats2.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats2)

        val sleepTimeStats3 = SleepTimeStats(1603347420000, false, 1593829939000, 1593857118000)
        sleepTimeStats3.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats3)

        val sleepTimeStats4 = SleepTimeStats(1603347420000, false, 1593877581000, 1593903978000)
        sleepTimeStats4.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats4)

        // Rows 5, 6, 10 and 12 pass true as the Boolean argument and the rest pass false, so the
        // analyzer sees a mix of both kinds.
        val sleepTimeStats5 = SleepTimeStats(1603347420000, true, 1593915018000, 1593918198000)
        sleepTimeStats5.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats5)

        val sleepTimeStats6 = SleepTimeStats(1603347420000, true, 1593934038000, 1593940736000)
        sleepTimeStats6.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats6)

        val sleepTimeStats7 = SleepTimeStats(1603347420000, false, 1593965895000, 1593989592000)
        sleepTimeStats7.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats7)

        val sleepTimeStats8 = SleepTimeStats(1603347420000, false, 1594057448000, 1594078506000)
        sleepTimeStats8.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats8)

        val sleepTimeStats9 = SleepTimeStats(1603347420000, false, 1594142100000, 1594162560000)
        sleepTimeStats9.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats9)

        val sleepTimeStats10 = SleepTimeStats(1603347420000, true, 1594182778000, 1594184878000)
        sleepTimeStats10.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats10)

        val sleepTimeStats11 = SleepTimeStats(1603347420000, false, 1594224890000, 1594247836000)
        sleepTimeStats11.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats11)

        val sleepTimeStats12 = SleepTimeStats(1603347420000, true, 1594269346000, 1594271865000)
        sleepTimeStats12.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats12)

        val sleepTimeStats13 = SleepTimeStats(1603347420000, false, 1594406198000, 1594422397000)
        sleepTimeStats13.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats13)

        val sleepTimeStats14 = SleepTimeStats(1603347420000, false, 1594494936000, 1594508736000)
        sleepTimeStats14.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats14)

        val sleepTimeStats15 = SleepTimeStats(1603347420000, false, 1594535134000, 1594542335000)
        sleepTimeStats15.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats15)

        val sleepTimeStats16 = SleepTimeStats(1603347420000, false, 1594580252000, 1594593812000)
        sleepTimeStats16.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats16)

        val sleepTimeStats17 = SleepTimeStats(1603347420000, false, 1594665866000, 1594680686000)
        sleepTimeStats17.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats17)

        val sleepTimeStats18 = SleepTimeStats(1603347420000, false, 1594752252000, 1594765572000)
        sleepTimeStats18.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats18)

        // A new HandlerThread is started on each call; its looper exists only after start(), so
        // the Handler must be built after that call.
        val thread = HandlerThread("InferenceEngineManagerThread",
            1)
        thread.start()
        val handler = Handler(thread.looper)

        // The monitor is started before analyze(), and both get the same handler and run against
        // the seeded rows.
        SleepTimeEventMonitor(context, handler).start()
        SleepPatternAnalyzer(context, handler).analyze()

        // The pattern map is read right after analyze() returns, on the calling thread, so it
        // shows whatever the database holds at that moment.
        IaLog.d(LOG_TAG, "begin read sleep pattern in db")
        // LinkedHashMap keeps the order in which readSleepPatternInfoMap adds entries, so the log
        // follows that order; the loop below drops the WeekType keys and prints only the values.
        val sleepPatternMap = LinkedHashMap<WeekType, SleepPatternInfo>()
        SleepTimeDataBase.getInstance(context).readSleepPatternInfoMap(sleepPatternMap)
        IaLog.d(LOG_TAG, "sleep pattern size = " + sleepPatternMap.size)

        for ((_, v) in sleepPatternMap) {
            IaLog.d(LOG_TAG, "pattern = " + v.toString())
        }
    }

    /**
     * Seeds the three-row set and asks SleepPatternAnalyzer to send the whole sleep data to the
     * mobile side, without calling analyze() first.
     */
    fun startGenerateSleepStatsData(context: Context) {
        SleepTimeDataBase.getInstance(context).clearSleepTimeStatsList()

        val sleepTimeStats = SleepTimeStats(1603347420000, false, 1593622606000, 1593642648000)
        sleepTimeStats.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats)

        val sleepTimeStats1 = SleepTimeStats(1603347420000, false, 1593683025000, 1593690885000)
        sleepTimeStats1.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats1)

        val sleepTimeStats2 = SleepTimeStats(1603347420000, false, 1593766342000, 1593778461000)
        sleepTimeStats2.timeZoneId = "Asia/Shanghai"
        SleepTimeDataBase.getInstance(context).insertSleepTimeStats(sleepTimeStats2)

        val thread = HandlerThread("InferenceEngineManagerThread",
            1)
        thread.start()
        val handler = Handler(thread.looper)

        SleepPatternAnalyzer(context, handler).syncWholeSleepDataToMobile(context)
    }

    /**
     * Builds a WAKEUP event stamped with the current time and confidence 1.0 and passes it to
     * WakeupEventMonitor's sync to mobile; the sleep database is not touched.
     */
    fun testSendWakeUpevent(context: Context) {
        val thread = HandlerThread("InferenceEngineManagerThread",
            1)
        thread.start()
        val handler = Handler(thread.looper)

        val wakeupEventMonitor = WakeupEventMonitor(context, handler)
        val curTime = TimeUtils.getCurrentTimeInMillisecond()
        val event = WakeupEvent()
        event.wakeupTimestamp = curTime
        event.confidence = 1.0f
        // Expiry is the current time plus 1,800,000 ms, since TimeUnit.MINUTES.toMillis(30) is 30
        // × 60,000.
        event.expiredTime = curTime + TimeUnit.MINUTES.toMillis(30)
        event.wakeupEventState = WakeupEventState.WAKEUP
        wakeupEventMonitor.syncWholeWakeupDataToMobile(context, event)
    }
}

/*
 * Represents a time of day, or a signed gap between two times of day, as a millisecond count, with
 * arithmetic that wraps around a 24-hour day. The companion builds instances from TimeUtils
 * results or from an "HH:mm:ss" string. diffFrom is the core step: it folds any difference into
 * minus to plus twelve hours, so 23:00 and 01:00 are two hours apart. The averaging, margin,
 * between and deviation helpers all build on diffFrom or on the same half-day folding. Formatting
 * renders the count in UTC, so offsets print as clock times.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

import java.text.ParseException
import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

class LocalTime(localtime: Long) {

    val LOG_TAG = "RUNESTONE-LOCAL-TIME"

    companion object {
        /**
         * 86,400,000 ms; half of it, 43,200,000 ms, is the threshold for wrapping differences
         * around midnight.
         */
        val MILLIS_PER_DAY = TimeUnit.DAYS.toMillis(1)
        val MILLIS_PER_HALF_DAY = MILLIS_PER_DAY/2

        /**
         * Passes a fresh default Calendar to TimeUtils.removeDate; the next overload lets the
         * caller supply that Calendar instead.
         */
        fun fromDateTime(datetime: Long): LocalTime {
            val calendar = Calendar.getInstance()
            val localTime = TimeUtils.removeDate(calendar, datetime)
            return LocalTime(localTime)
        }

        fun fromDateTime(calendar: Calendar, datetime: Long): LocalTime {
            val localTime = TimeUtils.removeDate(calendar, datetime)
            return LocalTime(localTime)
        }

        fun fromDateTimeWithTimeZone(datetime: Long, timeZoneId: String): LocalTime {
            val localTime = TimeUtils.removeDateWithTimeZone(datetime, timeZoneId)
            return LocalTime(localTime)
        }

        fun fromDateTimeWithTimeZone(calendar: Calendar, datetime: Long): LocalTime {
            val localTime = TimeUtils.removeDateWithTimeZone(calendar, datetime)
            return LocalTime(localTime)
        }


        fun fromLocalTime(localTime: Long) : LocalTime {
            return LocalTime(localTime)

        }

        /**
         * Parses in UTC, so the Date's epoch millis equal the milliseconds since midnight; for
         * example "01:30:00" gives 5,400,000. Returns null when the string does not match the
         * pattern.
         */
        fun fromLocalTime(localTime: String): LocalTime? {
            var time: LocalTime? = null

            val simpleFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
            simpleFormat.timeZone = TimeZone.getTimeZone("UTC")

            try {
                val date = simpleFormat.parse(localTime)
                time = fromLocalTime(date.time)
            } catch (e: ParseException) {

            }
            return time
        }

        fun getDiffLocalTime(startLocalTime: LocalTime, endLocalTime: LocalTime): LocalTime {
            return endLocalTime.diffFrom(startLocalTime)
        }

        /**
         * Computes a circular running mean. Before each sample is folded in, the mean is shifted
         * by a day if it lies more than half a day away, then brought back into [0, one day).
         * Trace 23:00 then 01:00: the first sample gives 82,800,000. For 3,600,000 the mean shifts
         * to -3,600,000, and (3,600,000 + 1 × -3,600,000) / 2 = 0, which is 00:00. A null or empty
         * list gives null, and a single-element list gives that element.
         */
        fun getAverageTime(timeList: List<LocalTime>?): LocalTime? {
            if(timeList== null || timeList.isEmpty()) {
                return  null
            }
            if(timeList.size ==1) {
                return timeList.get(0)
            }

            var averageTime:Double = 0.0 // in ms
            timeList.forEachIndexed { index, localTime ->
                val prevAverageTime = averageTime
                val timeInMillis = localTime.timeInMillis
                if(timeInMillis - prevAverageTime> MILLIS_PER_HALF_DAY) {
                    averageTime += MILLIS_PER_DAY
                } else if(timeInMillis - prevAverageTime < -MILLIS_PER_HALF_DAY) {
                    averageTime -= MILLIS_PER_DAY
                }

                averageTime = (timeInMillis + index*averageTime)/(index+1)

                if(averageTime >= MILLIS_PER_DAY) {
                    averageTime -= MILLIS_PER_DAY
                } else if(averageTime < 0) {
                    averageTime += MILLIS_PER_DAY
                }
            }
            return LocalTime(averageTime.toLong())

        }

        /**
         * True when compareTime is at or up to margin ms before baseTime on the wrapped clock.
         * Example: base 00:05, compare 23:58 and margin 600,000 give a diff of -420,000, so the
         * result is true.
         */
        fun isWithinBeforeTimeMargin(baseTime: LocalTime, margin: Long,
                                        compareTime: LocalTime): Boolean {
            val diffTime = compareTime.diffFrom(baseTime)

            return diffTime.timeInMillis <= 0L && diffTime.timeInMillis >= -margin
        }

        fun isWithinAfterTimeMargin(baseTime: LocalTime, margin: Long,
                                        compareTime: LocalTime): Boolean {
            val diffTime = compareTime.diffFrom(baseTime)
            return diffTime.timeInMillis >= 0L && diffTime.timeInMillis <= margin
        }

        /**
         * A null baseTime makes diffFrom return compareTime's own value, so the check then
         * measures distance from zero.
         */
        fun isWithinTimeMargin(baseTime: LocalTime?, margin: Long,
                         compareTime: LocalTime): Boolean {
            val diffTime = compareTime.diffFrom(baseTime)
            return Math.abs(diffTime.timeInMillis) <= margin
        }


        /**
         * Centres the window on the circular average of the two ends and widens it by margin plus
         * half the wrapped span. For 22:00 to 02:00 the centre is 00:00 and the half-span is
         * 7,200,000 ms, so this window can cross midnight.
         */
        fun isBetweenTimes(startTime:LocalTime, endTime: LocalTime,
                           margin: Long, compareTime: LocalTime): Boolean {

            val comparisonBaseTime = getAverageTime(listOf(startTime, endTime))
            return LocalTime.isWithinTimeMargin(comparisonBaseTime, margin + endTime.diffFrom(startTime).abs().timeInMillis/2, compareTime)
        }

        /**
         * A plain numeric comparison with inclusive ends. It is false whenever start is later than
         * end, so a range across midnight never matches here.
         */
        fun isBetweenTimes(startTime:LocalTime, endTime: LocalTime,
                              compareTime: LocalTime): Boolean {
            return startTime.timeInMillis <= endTime.timeInMillis &&
                    (startTime.timeInMillis <= compareTime.timeInMillis &&
                            compareTime.timeInMillis <= endTime.timeInMillis)
        }

        /**
         * Returns the root mean square of each time's wrapped difference from averageTime,
         * truncated to whole ms, or -1 for a null or empty list. For 23:00 and 01:00 around 00:00
         * the diffs are ±3,600,000, giving 3,600,000.
         */
        fun getStandardDeviation(timeList: List<LocalTime>?, averageTime: LocalTime?): Long {
            if(timeList== null || timeList.isEmpty()) {
                return -1L
            }
            var sum = 0L
            timeList.forEachIndexed { index, localTime ->
                val diffTime = localTime.diffFrom(averageTime)
                sum += Math.pow(diffTime.timeInMillis.toDouble(), 2.0).toLong()
            }
            return Math.sqrt(sum.toDouble()/timeList.size).toLong()

        }

        /**
         * Gives the signed number of deviations from the average, using the wrapped difference. A
         * standardDeviation of 0 gives infinity or NaN from Double division, not an exception.
         */
        fun getStandardDeviationZ(time: LocalTime, averageTime: LocalTime?, standardDeviation: Long): Double {
            val diffTime = time.diffFrom(averageTime)
            return diffTime.timeInMillis.toDouble()/standardDeviation
        }
    }

    private var mTime:Long = localtime

    val timeInMillis: Long
        get() {
            return mTime
        }

    /**
     * Negative values get a leading "-" and are formatted by magnitude, so -5,400,000 prints
     * "-01:30:00". HH wraps at 24 hours, so 90,000,000 prints "01:00:00".
     */
    fun getTimeString(): String {
        val simpleFormat = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
        simpleFormat.timeZone = TimeZone.getTimeZone("UTC")

        return if(mTime >= 0) {
            simpleFormat.format(mTime)
        } else {
            "-" + simpleFormat.format(-mTime)
        }
    }

    private fun getTimeString(pattern: String): String {
        val simpleFormat = SimpleDateFormat(pattern, Locale.getDefault())
        simpleFormat.timeZone = TimeZone.getTimeZone("UTC")

        return if(mTime >= 0) {
            simpleFormat.format(mTime)
        } else {
            "-" + simpleFormat.format(-mTime)
        }
    }


    /**
     * The result lies in [-43,200,000, 43,200,000), and exactly half a day folds to negative.
     * Example: 01:00 minus 23:00 is -79,200,000 raw; adding a day gives +7,200,000. A null base
     * returns this value unchanged.
     */
    fun diffFrom(baseTime: LocalTime?): LocalTime {
        if(baseTime == null) {
            return LocalTime(timeInMillis)
        }

        var diff = (mTime - baseTime.timeInMillis)
        if(diff >= MILLIS_PER_HALF_DAY) {
            diff -= MILLIS_PER_DAY
        } else if(diff < -MILLIS_PER_HALF_DAY) {
            diff += MILLIS_PER_DAY
        }

        return LocalTime(diff)
    }

    fun abs(): LocalTime {
        return LocalTime.fromLocalTime(Math.abs(mTime))
    }

    fun isAfter(compareTime: LocalTime): Boolean {
        return mTime > compareTime.timeInMillis
    }

    fun isBefore(compareTime: LocalTime): Boolean {
        return mTime < compareTime.timeInMillis
    }

    /**
     * The sum is not folded back into a day: 23:00 plus 02:00 gives 90,000,000 ms.
     */
    operator fun plus(localTime: LocalTime): LocalTime {
        return LocalTime.fromLocalTime(mTime + localTime.timeInMillis)
    }

    operator fun plus(localTime: Long): LocalTime {
        return LocalTime.fromLocalTime(mTime + localTime)
    }


    fun convertToDateTime(date: Long): Long {
        val dateCalendar = Calendar.getInstance()
        return convertToDateTime(dateCalendar, date)
    }

    /**
     * Adds mTime to TimeUtils.removeTime(date) and reads that instant's fields through a
     * default-zone Calendar. It then writes year through millisecond into dateCalendar, whose own
     * zone turns those wall-clock fields back into epoch millis. dateCalendar is modified in
     * place.
     */
    fun convertToDateTime(dateCalendar: Calendar, date: Long): Long {
        val dateTime = TimeUtils.removeTime(date)
        val timeCal = Calendar.getInstance().let {
            it.timeInMillis = dateTime + mTime
            it
        }

        dateCalendar.set(Calendar.YEAR, timeCal.get(Calendar.YEAR))
        dateCalendar.set(Calendar.MONTH, timeCal.get(Calendar.MONTH))
        dateCalendar.set(Calendar.DATE, timeCal.get(Calendar.DATE))
        dateCalendar.set(Calendar.HOUR_OF_DAY, timeCal.get(Calendar.HOUR_OF_DAY))
        dateCalendar.set(Calendar.MINUTE, timeCal.get(Calendar.MINUTE))
        dateCalendar.set(Calendar.SECOND, timeCal.get(Calendar.SECOND))
        dateCalendar.set(Calendar.MILLISECOND, timeCal.get(Calendar.MILLISECOND))

        return dateCalendar.timeInMillis

    }

    override fun toString(): String {
        return getTimeString()
    }

    fun toString(pattern: String): String {
        return getTimeString(pattern)
    }
}

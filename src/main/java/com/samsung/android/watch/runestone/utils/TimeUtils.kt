/*
 * Turns epoch milliseconds into calendar facts such as local midnight, time since midnight, hour,
 * weekday and whole-day gaps, mostly in the device's default time zone. Most methods reset a
 * Calendar to 00:00:00.000 and then either return that instant or subtract it from the input.
 * getDateIntervalInDays builds on removeTime and getIntervalTimeInDays. isSatisfied builds on
 * isWeekend and getDayOfWeek to test a time against a WeekType filter, and getDaysRatio gives the
 * share of a week that filter covers. The object keeps no state.
 */
package com.samsung.android.watch.runestone.utils

import com.samsung.android.watch.runestone.dataModel.WeekType

import java.text.SimpleDateFormat
import java.util.Calendar
import java.util.Locale
import java.util.TimeZone
import java.util.concurrent.TimeUnit

object TimeUtils {
  /**
   * Integer division drops the leftover milliseconds, so 1,999 ms gives 1.
   */
  fun getCurrentTimeInSecond(): Long {
    return System.currentTimeMillis() / 1000
  }

  fun getCurrentTimeInMillisecond(): Long {
    return System.currentTimeMillis()
  }

  fun getLocaleTimezone(): String {
    return TimeZone.getDefault().id
  }

  /**
   * Returns milliseconds since local midnight, so 09:30 local gives 34,200,000.
   */
  fun getDayOfSecondWithLocalTimezone(datetime: Long): Long {
    val calendar = Calendar.getInstance(TimeZone.getDefault())
    calendar.timeInMillis = datetime

    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0
    return datetime - calendar.timeInMillis
  }

  fun removeTime(datetime: Long): Long {
    val calendar = Calendar.getInstance()
    calendar.timeInMillis = datetime
    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0
    return calendar.timeInMillis
  }

  /**
   * Overwrites the caller's calendar, which is left at midnight; the result is milliseconds since
   * midnight in that calendar's zone.
   */
  fun removeDate(calendar: Calendar, time: Long): Long {
    calendar.timeInMillis = time
    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0
    return time - calendar.timeInMillis
  }

  /**
   * TimeZone.getTimeZone falls back to GMT for an unrecognised ID, so a bad ID gives GMT time of
   * day.
   */
  fun removeDateWithTimeZone(time: Long, timeZoneId: String): Long {
    val calendar: Calendar = Calendar.getInstance(TimeZone.getTimeZone(timeZoneId))
    calendar.timeInMillis = time
    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0
    return time - calendar.timeInMillis
  }

  fun removeDateWithTimeZone(calendar: Calendar, time: Long): Long {
    calendar.timeInMillis = time

    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0
    return time - calendar.timeInMillis
  }

  /**
   * Same result as removeTime, because Calendar.getInstance() also uses the default zone.
   */
  fun get0ClockOfDate(datetime: Long): Long {
    val calendar = Calendar.getInstance(TimeZone.getDefault())
    calendar.timeInMillis = datetime
    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0
    return calendar.timeInMillis
  }

  /**
   * Shows only the UTC clock part, so 3,723,000 ms prints 01:02:03 and a day or more wraps around;
   * zero or negative input gives an empty string.
   */
  fun getGmtTimeStr(time: Long): String {
    if (time <= 0) return ""
    val format = SimpleDateFormat("HH:mm:ss", Locale.getDefault())
    format.timeZone = TimeZone.getTimeZone("UTC")
    return format.format(time)
  }

  fun getLocalDateTimeStr(time: Long): String {
    if (time <= 0) return ""
    val format = SimpleDateFormat("yyyy/MM/dd HH:mm:ss", Locale.getDefault())
    format.timeZone = TimeZone.getTimeZone(TimeZone.getDefault().id)
    return format.format(time)
  }

  fun getIntervalTimeInDays(intervalTime: Long): Int {
    // Ceiling division: adding a day minus 1 ms before dividing makes 1 ms count as 1 day, exactly
    // 86,400,000 ms as 1 and 0 as 0.
    return ((intervalTime + (TimeUnit.DAYS.toMillis(1) - 1)) / TimeUnit.DAYS.toMillis(1)).toInt()
  }

  fun getDateIntervalInDays(fromDate: Long, toDate: Long): Int {
    val toMidnight = removeTime(toDate)
    val fromMidnight = removeTime(fromDate)
    // Adding the offset difference cancels a daylight-saving change: a 23-hour span plus 1 hour
    // and a 25-hour span minus 1 hour both give 24 hours, so each counts as 1 day rather than 1
    // and 2.
    val diff = toMidnight - fromMidnight +
        (TimeZone.getDefault().getOffset(toMidnight) - TimeZone.getDefault().getOffset(fromMidnight))
    return getIntervalTimeInDays(diff)
  }

  fun isWeekend(time: Long): Boolean {
    val cal = Calendar.getInstance()
    cal.timeInMillis = time
    val day = cal[Calendar.DAY_OF_WEEK]
    return day == Calendar.SATURDAY || day == Calendar.SUNDAY
  }

  fun getDayOfWeek(time: Long): WeekType {
    val cal = Calendar.getInstance()
    cal.timeInMillis = time
    return when (cal[Calendar.DAY_OF_WEEK]) {
        Calendar.MONDAY -> WeekType.MONDAY
        Calendar.TUESDAY -> WeekType.TUESDAY
        Calendar.WEDNESDAY -> WeekType.WEDNESDAY
        Calendar.THURSDAY -> WeekType.THURSDAY
        Calendar.FRIDAY -> WeekType.FRIDAY
        Calendar.SATURDAY -> WeekType.SATURDAY
        Calendar.SUNDAY -> WeekType.SUNDAY
        else -> WeekType.UNKNOWN
    }
  }

  /**
   * For example, WEEKDAY gives about 0.714; UNKNOWN or any other value gives 0.
   */
  fun getDaysRatio(wt: WeekType): Double {
    return when (wt) {
      WeekType.ALL -> 1.0
      WeekType.WEEKDAY -> 5 / 7.0
      WeekType.WEEKEND -> 2 / 7.0
      WeekType.MONDAY,
      WeekType.TUESDAY,
      WeekType.WEDNESDAY,
      WeekType.THURSDAY,
      WeekType.FRIDAY,
      WeekType.SATURDAY,
      WeekType.SUNDAY -> 1 / 7.0
      else -> 0.0
    }
  }

  /**
   * A weekday, weekend or single-day filter that does not match falls through to the final false.
   */
  fun isSatisfied(weekType: WeekType, comparedTime: Long): Boolean {
    when (weekType) {
      WeekType.ALL -> {
        return true
      }
      WeekType.WEEKDAY -> {
        if (!isWeekend(comparedTime)) return true
      }
      WeekType.WEEKEND -> {
        if (isWeekend(comparedTime)) return true
      }
      WeekType.MONDAY,
      WeekType.TUESDAY,
      WeekType.WEDNESDAY,
      WeekType.THURSDAY,
      WeekType.FRIDAY,
      WeekType.SATURDAY,
      WeekType.SUNDAY -> {
        if (getDayOfWeek(comparedTime) == weekType) return true
      }
      else -> return false
    }

    return false
  }

  fun removeDateWithLocalTimezone(datetime: Long): Long {
    val calendar = Calendar.getInstance(TimeZone.getDefault())
    calendar.timeInMillis = datetime
    calendar[Calendar.HOUR_OF_DAY] = 0
    calendar[Calendar.MINUTE] = 0
    calendar[Calendar.SECOND] = 0
    calendar[Calendar.MILLISECOND] = 0

    return datetime - calendar.timeInMillis
  }

  /**
   * Range 0 to 23 in the default zone.
   */
  fun getHourOfDay(time: Long): Int {
    val calendar = Calendar.getInstance(TimeZone.getDefault())
    calendar.timeInMillis = time
    return calendar[Calendar.HOUR_OF_DAY]
  }

  /**
   * Negative when endTime precedes startTime.
   */
  fun getDuration(startTime: Long, endTime: Long): Long {
    return endTime - startTime
  }
}

/*
 * Folds stay clusters for one place into running statistics: addClusterResource merges each
 * PlaceClusterResource into a duration-weighted center, the first-visit time, counts of distinct
 * days, visits and long stays, and the state of the latest visit. Most properties pass straight
 * through to public m-prefixed backing fields, so callers may write either one. Only the
 * last-visit start and end setters also recompute mLastStayDuration. Day and visit counting
 * compare each resource against the stored last visit end, so the results depend on the order in
 * which resources arrive.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.Calendar
import java.util.concurrent.TimeUnit

class AnalyzedPlace {
    companion object {
        /**
         * A gap at least this long between the stored last visit end and a new start opens a new
         * visit instead of extending the current one.
         */
        private val PLACE_OUT_TIME_THRESHOLD = TimeUnit.HOURS.toMillis(2)
        /**
         * A visit counts as a long stay once mLastStayDuration, built up from contiguous
         * resources, reaches this length.
         */
        private val LONG_STAY_THRESHOLD = TimeUnit.MINUTES.toMillis(20)
    }

    var id: Long
        get() = mId
        set(id) {
            mId = id
        }

    var category: PlaceCategory
        get() = mCategory
        set(category) {
            mCategory = category
        }

    var confidence: Float
        get() = mConfidence
        set(confidence) {
            mConfidence = confidence
        }

    var isConfident: Boolean
        get() = mIsConfident
        set(mIsConfident) {
            this.mIsConfident = mIsConfident
        }

    var isPeriodic: Boolean
        get() = mIsPeriodic
        set(isPeriodic) {
            mIsPeriodic = isPeriodic
        }

    var userFeedback: UserFeedback
        get() = mUserFeedback
        set(userFeedback) {
            mUserFeedback = userFeedback
        }

    var centerLatitude: Double
        get() = mCenterLatitude
        set(lat) {
            mCenterLatitude = lat
        }

    var centerLongitude: Double
        get() = mCenterLongitude
        set(lng) {
            mCenterLongitude = lng
        }

    var firstVisitTime: Long
        get() = mFirstVisitTime
        set(firstVisitTime) {
            mFirstVisitTime = firstVisitTime
        }

    /**
     * Setting the start or the end recomputes mLastStayDuration from both stored times, so after
     * both are set, in either order, it equals end minus start; addClusterResource writes the
     * backing fields directly and bypasses this.
     */
    var lastVisitStartTime: Long
        get() = mLastVisitStartTime
        set(lastVisitStartTime) {
            mLastVisitStartTime = lastVisitStartTime
            mLastStayDuration = mLastVisitEndTime - lastVisitStartTime
        }

    var lastVisitEndTime: Long
        get() = mLastVisitEndTime
        set(lastVisitEndTime) {
            mLastVisitEndTime = lastVisitEndTime
            mLastStayDuration = lastVisitEndTime - mLastVisitStartTime
        }

    var visitDayCount: Int
        get() = mVisitDayCount
        set(visitDayCount) {
            mVisitDayCount = visitDayCount
        }

    var visitCount: Int
        get() = mVisitCount
        set(visitCount) {
            mVisitCount = visitCount
        }

    var longStayCount: Int
        get() = mLongStayCount
        set(longStayCount) {
            mLongStayCount = longStayCount
        }

    var totalStayDuration: Long
        get() = mTotalStayDuration
        set(totalStayDuration) {
            mTotalStayDuration = totalStayDuration
        }

    var sleepCount: Int
        get() = mSleepCount
        set(sleepCount) {
            mSleepCount= sleepCount
        }

    var sleepDuration: Long
        get() = mSleepDuration
        set(sleepDuration) {
            mSleepDuration = sleepDuration
        }

    var createTime: Long
        get() = mCreateTime
        set(createTime) {
            mCreateTime = createTime
        }

    var lastHomeTime: Long
        get() = mLastHomeTime
        set(lastHomeTime) {
            mLastHomeTime = lastHomeTime
        }

    /**
     * Start times of the resources that turned a visit into a long stay, one entry per
     * longStayCount increment.
     */
    val mLongStayVisitTimeList = mutableListOf<Long>()

    val longStayVisitTimeList: MutableList<Long>
        get() = mLongStayVisitTimeList

    var mRealId = ""

    // stay point center location
    var mCenterLatitude = 0.0
    var mCenterLongitude = 0.0

    // first visited day stay point info
    var mFirstVisitTime = 0L

    // visit info
    var mVisitDayCount = 0
    var mVisitCount = 0

    var mLastVisitStartTime = 0L
    var mLastVisitEndTime = 0L
    var mLastStayDuration = 0L

    var mLongStayCount = 0
    /**
     * Holds the day of year, without the year, of the previous visit end at the time the last long
     * stay was counted.
     */
    var mLongStayDate = 0

    // total stay info
    var mTotalStayDuration = 0L
    var mSleepCount = 0
    var mSleepDuration = 0L

    // created time
    var mCreateTime = 0L
    var mLastHomeTime = 0L

    // category
    var mId = 0L

    var mCategory = PlaceCategory.UNKNOWN
    var mConfidence = 0.0f
    var mIsConfident = false
    var mIsPeriodic = false
    var mUserFeedback = UserFeedback.UNKNOWN

    /**
     * Resources whose coordinates fail LocationUtil.isValid are ignored and change no state.
     */
    fun addClusterResource(resource: PlaceClusterResource) {
        if (LocationUtil.isValid(resource.latitude, resource.longitude).not()) {
            return
        }

        val clusterStartTime = resource.startTime
        val clusterEndTime = resource.endTime
        val clusterDuration = clusterEndTime - clusterStartTime

        // update total stay information
        val totalStayDuration = this.totalStayDuration + clusterDuration
        // Duration-weighted mean, where this.totalStayDuration still holds the old total. For
        // example, a center of 10.0 over 60 min plus a 30 min cluster at 20.0 gives (10*60 +
        // 20*30)/90 = 13.33.
        mCenterLatitude = (mCenterLatitude * this.totalStayDuration + resource.latitude * clusterDuration) / totalStayDuration
        mCenterLongitude = (mCenterLongitude * this.totalStayDuration + resource.longitude * clusterDuration) / totalStayDuration

        // update visit information
        if (mFirstVisitTime <= 0L) {
            mFirstVisitTime = clusterStartTime
        }

        var clusterStartCalendar: Calendar? = null
        var clusterEndCalendar: Calendar? = null

        // get the day span of the cluster
        var calendar = Calendar.getInstance().apply { timeInMillis = this@AnalyzedPlace.lastVisitEndTime }
        val lastClusterEndYear = calendar.get(Calendar.YEAR)
        val lastClusterEndDay = calendar.get(Calendar.DAY_OF_YEAR)

        calendar.timeInMillis = clusterStartTime
        val clusterStartYear = calendar.get(Calendar.YEAR)
        val clusterStartDay = calendar.get(Calendar.DAY_OF_YEAR)

        var clusterStartWeekday = calendar.get(Calendar.DAY_OF_WEEK) - 1 // Sunday:0, Saturday:6
        clusterStartWeekday %= 7

        var clusterStartHour = calendar.get(Calendar.HOUR_OF_DAY)
        var clusterStartMinute = calendar.get(Calendar.MINUTE)

        calendar.timeInMillis = clusterEndTime
        val clusteredEndYear = calendar.get(Calendar.YEAR)
        val clusterEndDay = calendar.get(Calendar.DAY_OF_YEAR)

        var clusterEndWeekday = -1

        // New days are counted only when the cluster ends on a different calendar day from the
        // last visit; the days from cluster start to cluster end are then each counted once,
        // inclusive.
        if (lastClusterEndYear != clusteredEndYear || lastClusterEndDay != clusterEndDay) {
            clusterStartCalendar = Calendar.getInstance().apply { timeInMillis = clusterStartTime }
            clusterEndCalendar = Calendar.getInstance().apply { timeInMillis = clusterEndTime }

            clusterEndWeekday = clusterStartWeekday
            // the start day was already counted by the previous visit
            if (lastClusterEndYear == clusterStartYear && lastClusterEndDay == clusterStartDay) {
                clusterStartCalendar.timeInMillis = clusterStartTime + TimeUnit.DAYS.toMillis(1)
                clusterEndWeekday++
                clusterEndWeekday %= 7
            }

            // The do-while counts the start day before testing, so this branch always adds at
            // least one day.
            do {
                this.visitDayCount++
                clusterStartCalendar.timeInMillis += TimeUnit.DAYS.toMillis(1)
                clusterEndWeekday++
                clusterEndWeekday %= 7
            } while (clusterStartCalendar.get(Calendar.YEAR) < clusterEndCalendar.get(Calendar.YEAR) ||
                    (clusterStartCalendar.get(Calendar.YEAR) == clusterEndCalendar.get(Calendar.YEAR)
                    && clusterStartCalendar.get(Calendar.DAY_OF_YEAR) <= clusterEndCalendar.get(Calendar.DAY_OF_YEAR)))
        }

        // For example, with a last end of 10:00 and a new start of 12:30, the 2.5 h gap counts a
        // new visit; a 1 h gap would not.
        if (clusterStartTime - mLastVisitEndTime >= PLACE_OUT_TIME_THRESHOLD) {
            this.visitCount++
        }

        // step the start minute, hour and weekday through the stay duration
        val durationInMinutes = Math.round(clusterDuration.toFloat() / TimeUnit.MINUTES.toMillis(1))
        var remainedDuration = durationInMinutes
        while (remainedDuration > 0) {
            val restMinuteOfHour = 60 - clusterStartMinute

            if (remainedDuration > restMinuteOfHour) {
                if (remainedDuration > 60) {
                    remainedDuration -= 60 - clusterStartMinute
                    clusterStartMinute += 60 - clusterStartMinute
                } else {
                    remainedDuration -= restMinuteOfHour
                    clusterStartMinute += restMinuteOfHour
                }
            } else {
                clusterStartMinute += remainedDuration
                remainedDuration -= remainedDuration
            }

            if (clusterStartMinute >= 60) {
                clusterStartMinute = 0
                clusterStartHour++

                if (clusterStartHour == 24) {
                    clusterStartHour = 0
                    clusterStartWeekday++
                    clusterStartWeekday %= 7
                }
            }
        }

        this.totalStayDuration = totalStayDuration

        // Read before mLastStayDuration changes, so a long stay is counted only on the transition
        // from short to long.
        val lastVisitIsLongStay = (mLastStayDuration >= LONG_STAY_THRESHOLD)
        if (resource.startTime - mLastVisitEndTime < PLACE_OUT_TIME_THRESHOLD) {
            // An exactly contiguous resource extends the current stay, while a short gap restarts
            // the stay length at this resource's duration.
            if (resource.startTime == mLastVisitEndTime) {
                mLastStayDuration += resource.duration
            } else {
                mLastStayDuration = resource.duration
                // Capping one millisecond below the threshold means a single resource never makes
                // a long stay; only contiguous additions can cross it. For example, a capped 19
                // min 59.999 s stay plus a contiguous 5 min resource reaches the threshold.
                if (mLastStayDuration >= LONG_STAY_THRESHOLD) {
                    mLastStayDuration = LONG_STAY_THRESHOLD - 1
                }
            }

            mLastVisitEndTime = resource.endTime

            if (mLastStayDuration >= LONG_STAY_THRESHOLD) {
                // Counted at most once per stored day-of-year value, and the day recorded is that
                // of the previous visit end, not of this resource.
                if (lastVisitIsLongStay.not() && mLongStayDate != lastClusterEndDay) {
                    this.longStayCount++
                    mLongStayDate = lastClusterEndDay
                    mLongStayVisitTimeList.add(resource.startTime)
                }
            }
        } else {
            // A gap of two hours or more starts a new visit, with its stay length capped the same
            // way.
            mLastVisitStartTime = resource.startTime
            mLastVisitEndTime = resource.endTime
            mLastStayDuration = resource.duration
            if (mLastStayDuration >= LONG_STAY_THRESHOLD) {
                mLastStayDuration = LONG_STAY_THRESHOLD - 1
            }
        }
    }

    /**
     * Durations print as whole minutes and timestamps as local date-time strings.
     */
    override fun toString(): String {
        return """AnalyzedPlace{mId=$mId, mCategory=$mCategory, mConfidence=$mConfidence, mIsConfident=$mIsConfident, mIsPeriodic=$mIsPeriodic, mUserFeedback=$mUserFeedback, mSleepCount=$mSleepCount, mCenterLatitude=$mCenterLatitude, mCenterLongitude=$mCenterLongitude, mFirstVisitTime=${TimeUtils.getLocalDateTimeStr(mFirstVisitTime)}, mVisitDayCount=$mVisitDayCount, mVisitCount=$mVisitCount, mLastVisitStartTime=${TimeUtils.getLocalDateTimeStr(mLastVisitStartTime)}, mLastVisitEndTime=${TimeUtils.getLocalDateTimeStr(mLastVisitEndTime)}, mLastStayDuration=${TimeUnit.MILLISECONDS.toMinutes(mLastStayDuration)}, mLongStayCount=$mLongStayCount, mLongStayDate=$mLongStayDate, mTotalStayDuration=${TimeUnit.MILLISECONDS.toMinutes(mTotalStayDuration)}, mSleepDuration=${TimeUnit.MILLISECONDS.toMinutes(mSleepDuration)}, mLongStayVisitTimeList=${mLongStayVisitTimeList}, mLastHomeTime=${mLastHomeTime}}"""
    }
}

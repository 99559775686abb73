/*
 * Turns nullable records from several monitors (sleep time, commuting time, current place,
 * commuting, wakeup, daily living area, country) into TpoContextEvent objects. Each method follows
 * the same path: a null input returns null, some methods then drop stale records, the record's
 * state enum is mapped onto a TpoContext value, and a fresh event is filled from the record's
 * fields. A state with no mapping makes the method return null. The object keeps no state besides
 * its log tag, so the methods are independent and may be called in any order.
 */
package com.samsung.android.watch.runestone.monitors

import com.samsung.android.watch.runestone.dataModel.CommutingEvent
import com.samsung.android.watch.runestone.dataModel.CommutingEventState
import com.samsung.android.watch.runestone.dataModel.CommutingTimeEvent
import com.samsung.android.watch.runestone.dataModel.CommutingTimeEventState
import com.samsung.android.watch.runestone.dataModel.CountryInfo
import com.samsung.android.watch.runestone.dataModel.CountryType
import com.samsung.android.watch.runestone.dataModel.CurrentPlaceLog
import com.samsung.android.watch.runestone.dataModel.DailyLivingAreaLog
import com.samsung.android.watch.runestone.dataModel.DailyLivingAreaState
import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.PlaceCategory
import com.samsung.android.watch.runestone.dataModel.PlaceRegisteredType
import com.samsung.android.watch.runestone.dataModel.SleepTimeEvent
import com.samsung.android.watch.runestone.dataModel.SleepTimeEventState
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent.TpoContext
import com.samsung.android.watch.runestone.dataModel.WakeupEvent
import com.samsung.android.watch.runestone.dataModel.WakeupEventState
import com.samsung.android.watch.runestone.utils.IaLog

object TpoEventGenerator {
    const val LOG_TAG = "RUNESTONE-TPO-EVENT-GENERATOR"
    /**
     * Returns null for a null record, for a non-trigger request whose record has already ended, or
     * for a state outside the three mapped sleep states.
     */
    fun generateSleepTimeEventContext(
        sleepTimeEvent: SleepTimeEvent?,
        currentTime: Long,
        isTriggerContext: Boolean
    ): TpoContextEvent? {
        if (sleepTimeEvent == null) {
            return null
        }
        // An endTime of 0 or less means no end, so such records are never dropped here; trigger
        // requests skip this check. Example: endTime 1000 and currentTime 1500 gives null for a
        // non-trigger request, but a trigger request still builds the event. An endTime equal to
        // currentTime still passes.
        if (!isTriggerContext && sleepTimeEvent.endTime > 0 &&
            sleepTimeEvent.endTime < currentTime ) {
            return null
        }

        val tpoContextEvent = TpoContextEvent()
        // The else branch returns from the whole method, so no half-filled event escapes for other
        // states.
        tpoContextEvent.mTpoContext = when (sleepTimeEvent.sleepTimeEventState) {
            SleepTimeEventState.BEFORE_BEDTIME -> TpoContext.BEFORE_BEDTIME
            SleepTimeEventState.PROBABLY_ASLEEP -> TpoContext.PROBABLY_ASLEEP
            SleepTimeEventState.BEFORE_WAKEUP_TIME -> TpoContext.BEFORE_WAKEUP_TIME
            else -> return null
        }
        // The event's time is the caller's currentTime, while mEventTime below keeps the record's
        // own timestamp, so the two can differ.
        tpoContextEvent.setTime(currentTime)
        tpoContextEvent.setConfidence(sleepTimeEvent.confidence)
        tpoContextEvent.mIsEnoughSampling = sleepTimeEvent.isEnoughSampling
        tpoContextEvent.setBaseTime(sleepTimeEvent.baseTime)
        tpoContextEvent.mEventTime = sleepTimeEvent.timestamp
        tpoContextEvent.setExpiredTime(sleepTimeEvent.endTime)
        tpoContextEvent.setReferenceId(sleepTimeEvent.referenceId)
        tpoContextEvent.setTriggerContext(isTriggerContext)
        // Of all the generators, only the sleep one logs the event it built.
        IaLog.d(LOG_TAG, "sleep tpo context event is $tpoContextEvent")
        return tpoContextEvent
    }

    /**
     * Works the same way as the sleep generator, with the same endTime rule, but maps only the two
     * before-commuting states and does not log.
     */
    fun generateCommutingTimeEventContext(
        commutingTimeEvent: CommutingTimeEvent?,
        currentTime: Long,
        isTriggerContext: Boolean
    ): TpoContextEvent? {
        if (commutingTimeEvent == null) {
            return null
        }
        if (!isTriggerContext && commutingTimeEvent.endTime > 0 &&
            commutingTimeEvent.endTime < currentTime ) {
            return null
        }

        val tpoContextEvent = TpoContextEvent()
        tpoContextEvent.mTpoContext = when (commutingTimeEvent.commutingTimeEventState) {
            CommutingTimeEventState.BEFORE_COMMUTING_TO_WORK_TIME ->
                TpoContext.BEFORE_COMMUTING_TO_WORK_TIME
            CommutingTimeEventState.BEFORE_COMMUTING_TO_HOME_TIME ->
                TpoContext.BEFORE_COMMUTING_TO_HOME_TIME
            else -> return null
        }
        tpoContextEvent.setTime(currentTime)
        tpoContextEvent.setConfidence(commutingTimeEvent.confidence)
        tpoContextEvent.mIsEnoughSampling = commutingTimeEvent.isEnoughSampling
        tpoContextEvent.setBaseTime(commutingTimeEvent.baseTime)
        tpoContextEvent.mEventTime = commutingTimeEvent.timestamp
        tpoContextEvent.setExpiredTime(commutingTimeEvent.endTime)
        tpoContextEvent.setReferenceId(commutingTimeEvent.referenceId)
        tpoContextEvent.setTriggerContext(isTriggerContext)
        return tpoContextEvent
    }

    /**
     * Has no expiry check, so a place log is turned into an event whatever its age, as long as its
     * category is mapped.
     */
    fun generateCurrentPlaceContext(
        currentPlaceLog: CurrentPlaceLog?,
        currentTime: Long,
        isTriggerContext: Boolean
    ): TpoContextEvent? {
        if (currentPlaceLog == null) {
            return null
        }

        val tpoContextEvent = TpoContextEvent()
        tpoContextEvent.mTpoContext = when (currentPlaceLog.placeCategory) {
            PlaceCategory.HOME -> TpoContext.HOME
            PlaceCategory.WORK -> TpoContext.WORK
            PlaceCategory.CAR -> TpoContext.CAR
            // Category OTHER is reported as USER_DEFINED_PLACE, not under a name of its own.
            PlaceCategory.OTHER -> TpoContext.USER_DEFINED_PLACE
            PlaceCategory.FREQUENTLY_VISITED -> TpoContext.FREQUENTLY_VISITED_PLACE
            PlaceCategory.NEAR_HOME -> TpoContext.NEAR_HOME
            PlaceCategory.NEAR_WORK -> TpoContext.NEAR_WORK
            PlaceCategory.OUT_AND_ABOUT -> TpoContext.OUT_AND_ABOUT
            else -> return null
        }
        // The registered type is read but not applied to the event
        currentPlaceLog.registeredType
        val placeRegisteredType = PlaceRegisteredType.PLACE_INFORMATION
        // For places the reference id is the place id, not a separate reference field.
        tpoContextEvent.setReferenceId(currentPlaceLog.placeId)
        tpoContextEvent.setTpoContext(tpoContextEvent.tpoContext)
        tpoContextEvent.setTime(currentTime)
        tpoContextEvent.setConfidence(currentPlaceLog.confidence)
        tpoContextEvent.mEventTime = currentPlaceLog.time
        tpoContextEvent.setTriggerContext(isTriggerContext)
        return tpoContextEvent
    }

    /**
     * Unlike the time-based generators, this one treats an expiredTime of 0 as a real time. Only a
     * negative value means no expiry, so with currentTime 500 an expiredTime of 0 is dropped for
     * non-trigger requests.
     */
    fun generateCommutingEventContext(
        commutingEvent: CommutingEvent?,
        currentTime: Long,
        isTriggerContext: Boolean
    ): TpoContextEvent? {
        if (commutingEvent == null) {
            return null
        }
        if (!isTriggerContext && commutingEvent.expiredTime >= 0 &&
            commutingEvent.expiredTime < currentTime ) {
            return null
        }

        val tpoContextEvent = TpoContextEvent()
        tpoContextEvent.mTpoContext = when (commutingEvent.commutingEventState) {
            CommutingEventState.COMMUTING_TO_WORK -> TpoContext.COMMUTING_TO_WORK
            CommutingEventState.COMMUTING_TO_HOME -> TpoContext.COMMUTING_TO_HOME
            CommutingEventState.FINISH_COMMUTING -> TpoContext.FINISH_COMMUTING
            CommutingEventState.CANCELLED_COMMUTING -> TpoContext.CANCELLED_COMMUTING
            else -> return null
        }
        tpoContextEvent.setTime(currentTime)
        // Expired time is copied unchanged, including negative values that mean no expiry.
        tpoContextEvent.setExpiredTime(commutingEvent.expiredTime)
        tpoContextEvent.setConfidence(commutingEvent.confidence)
        tpoContextEvent.mIsEnoughSampling = commutingEvent.isEnoughSampling
        tpoContextEvent.mEventTime = commutingEvent.timestamp
        tpoContextEvent.setTriggerContext(isTriggerContext)
        return tpoContextEvent
    }

    /**
     * Maps only the WAKEUP state and returns null for any other, using the same expiredTime rule
     * as the commuting generator.
     */
    fun generateWakeupContext(
        wakeupEvent: WakeupEvent?,
        currentTime: Long,
        isTriggerContext: Boolean
    ): TpoContextEvent? {
        if (wakeupEvent == null) {
            return null
        }
        if (!isTriggerContext && wakeupEvent.expiredTime >= 0 &&
            wakeupEvent.expiredTime < currentTime ) {
            return null
        }

        val tpoContextEvent = TpoContextEvent()
        when (wakeupEvent.wakeupEventState) {
            WakeupEventState.WAKEUP -> {
                tpoContextEvent.setTpoContext(TpoContext.WAKEUP)
                tpoContextEvent.setTime(currentTime)
                tpoContextEvent.setConfidence(wakeupEvent.confidence)
                tpoContextEvent.mIsEnoughSampling = wakeupEvent.isEnoughSampling
                // The base time is converted through LocalTime.fromLocalTime and asserted
                // non-null, so a null conversion result throws NullPointerException instead of
                // returning null.
                tpoContextEvent.setBaseTime(LocalTime.fromLocalTime(wakeupEvent.baseTime)!!)
                tpoContextEvent.mEventTime = wakeupEvent.wakeupTimestamp
                tpoContextEvent.setExpiredTime(wakeupEvent.expiredTime)
                tpoContextEvent.setTriggerContext(isTriggerContext)
            }
            else -> {
                return null
            }
        }
        return tpoContextEvent
    }

    /**
     * Unlike the other expiring generators, this one checks expiry even for trigger requests, so
     * isTriggerContext only sets the flag on the event.
     */
    fun generateDailyLivingAreaContext(
        dailyLivingAreaLog: DailyLivingAreaLog?,
        currentTime: Long,
        isTriggerContext: Boolean
    ): TpoContextEvent? {
        if (dailyLivingAreaLog == null) {
            return null
        }
        // A negative expireTime means no expiry. Otherwise the log is valid up to and including
        // currentTime: expireTime 800 with currentTime 800 builds an event, and with currentTime
        // 801 it returns null.
        if ((dailyLivingAreaLog.expireTime < 0 ||
                dailyLivingAreaLog.expireTime >= currentTime )) {
            val tpoContextEvent = TpoContextEvent()
            tpoContextEvent.mTpoContext = when (dailyLivingAreaLog.dailyLivingAreaState) {
                // Being inside the daily living area maps to DAILY_LIVING_AREA, and being outside
                // maps to UNUSUAL_AREA.
                DailyLivingAreaState.IN -> TpoContext.DAILY_LIVING_AREA
                DailyLivingAreaState.OUT -> TpoContext.UNUSUAL_AREA
                else -> return null
            }
            tpoContextEvent.setTime(currentTime)
            tpoContextEvent.setExpiredTime(dailyLivingAreaLog.expireTime)
            tpoContextEvent.mEventTime = dailyLivingAreaLog.timeStamp
            tpoContextEvent.setTriggerContext(isTriggerContext)
            return tpoContextEvent
        }
        return null
    }

    /**
     * Has no expiry check, and copies no confidence, base time or reference id. Only the context,
     * the two times and the trigger flag are set.
     */
    fun generateCountryInfoContext(
        countryInfo: CountryInfo?,
        currentTime: Long,
        isTriggerContext: Boolean
    ): TpoContextEvent? {
        if (countryInfo == null) {
            return null
        }
        val tpoContextEvent = TpoContextEvent()
        // Any country type other than FOREIGN or HOME returns null.
        tpoContextEvent.mTpoContext = when (countryInfo.countryType) {
            CountryType.FOREIGN -> TpoContext.FOREIGN_COUNTRY
            CountryType.HOME -> TpoContext.HOME_COUNTRY
            else -> return null
        }
        tpoContextEvent.setTime(currentTime)
        tpoContextEvent.mEventTime = countryInfo.time
        tpoContextEvent.setTriggerContext(isTriggerContext)
        return tpoContextEvent
    }

}

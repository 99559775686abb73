/*
 * Models a single time, place or occasion context detection and groups such events into a
 * per-context snapshot. TpoContext names each context and tags it with a Category and a
 * Subcategory. TpoContextEvent carries one context plus its detection time, expiry, confidence,
 * base time, source database reference and optional location. TpoContextEventSet keeps one event
 * per context, where trigger events override plain snapshots and are also listed in a separate
 * set. Every secondary constructor delegates to the no-argument one, which fills in defaults that
 * the arguments then overwrite.
 */
package com.samsung.android.watch.runestone.dataModel

import android.net.Uri

import com.samsung.android.watch.runestone.utils.TimeUtils

import java.util.Arrays

class TpoContextEvent {
    /**
     * Each constant fixes its Category and Subcategory at declaration, so a new constant needs
     * both tags chosen from the nested enums.
     */
    enum class TpoContext {
        UNKNOWN(Category.UNKNOWN, Subcategory.UNKNOWN) /* Unknown contexts */,
        BEFORE_BEDTIME(Category.TIME, Subcategory.SLEEP_TIME) /* Time contexts */,
        PROBABLY_ASLEEP(Category.TIME, Subcategory.SLEEP_TIME),
        BEFORE_WAKEUP_TIME(Category.TIME, Subcategory.SLEEP_TIME),
        BEFORE_COMMUTING_TO_WORK_TIME(Category.TIME, Subcategory.COMMUTING_TIME),
        BEFORE_COMMUTING_TO_HOME_TIME(Category.TIME, Subcategory.COMMUTING_TIME),
        HOME(Category.PLACE, Subcategory.CURRENT_PLACE) /* Place contexts */,
        WORK(Category.PLACE, Subcategory.CURRENT_PLACE),
        CAR(Category.PLACE, Subcategory.CURRENT_PLACE),
        USER_DEFINED_PLACE(Category.PLACE, Subcategory.CURRENT_PLACE),
        FREQUENTLY_VISITED_PLACE(Category.PLACE, Subcategory.CURRENT_PLACE),
        NEAR_HOME(Category.PLACE, Subcategory.CURRENT_PLACE),
        NEAR_WORK(Category.PLACE, Subcategory.CURRENT_PLACE),
        OUT_AND_ABOUT(Category.PLACE, Subcategory.CURRENT_PLACE),
        UNKNOWN_PLACE(Category.PLACE, Subcategory.CURRENT_PLACE),
        DAILY_LIVING_AREA(Category.PLACE, Subcategory.DAILY_LIVING),
        UNUSUAL_AREA(Category.PLACE, Subcategory.DAILY_LIVING),
        HOME_COUNTRY(Category.PLACE, Subcategory.COUNTRY_INFO),
        FOREIGN_COUNTRY(Category.PLACE, Subcategory.COUNTRY_INFO),
        BEFORE_DRIVING(Category.OCCASION, Subcategory.DRIVING) /* Occasion contexts */,
        DRIVING(Category.OCCASION, Subcategory.DRIVING),
        FINISH_DRIVING(Category.OCCASION, Subcategory.DRIVING),
        PARKING(Category.OCCASION, Subcategory.DRIVING),
        COMMUTING_TO_WORK(Category.OCCASION, Subcategory.COMMUTING),
        COMMUTING_TO_HOME(Category.OCCASION, Subcategory.COMMUTING),
        FINISH_COMMUTING(Category.OCCASION, Subcategory.COMMUTING),
        CANCELLED_COMMUTING(Category.OCCASION, Subcategory.COMMUTING),

        WAKEUP(Category.OCCASION, Subcategory.WAKEUP),

        ON_TRIP(Category.OCCASION, Subcategory.TRIP), //On journey
        NOT_ON_TRIP(Category.OCCASION, Subcategory.TRIP),

        REFRESHING(Category.OCCASION, Subcategory.REFRESHING),
        FINISH_REFRESHING(Category.OCCASION, Subcategory.REFRESHING),

        MUSIC_LISTENING(Category.OCCASION, Subcategory.MUSIC_LISTENING),
        FINISH_MUSIC_LISTENING(Category.OCCASION, Subcategory.MUSIC_LISTENING),

        WORKING(Category.OCCASION, Subcategory.WORKING),
        FINISH_WORKING(Category.OCCASION, Subcategory.WORKING),

        STUDYING(Category.OCCASION, Subcategory.STUDYING),
        FINISH_STUDYING(Category.OCCASION, Subcategory.STUDYING),

        EXERCISING(Category.OCCASION, Subcategory.EXERCISING),
        FINISH_EXERCISING(Category.OCCASION, Subcategory.EXERCISING);

        enum class Category {
            UNKNOWN, TIME, PLACE, OCCASION
        }
        enum class Subcategory {
            UNKNOWN, SLEEP_TIME, COMMUTING_TIME, EXERCISE_TIME,
            CURRENT_PLACE, DAILY_LIVING, COUNTRY_INFO, EXERCISE_PLACE,
            DRIVING, COMMUTING, WAKEUP, TRIP, REFRESHING,
            MUSIC_LISTENING, WORKING, STUDYING, EXERCISING
        }
        val mCategory: Category
        val mSubcategory: Subcategory

        constructor(category: Category, subcategory: Subcategory) {
            mCategory = category
            mSubcategory = subcategory
        }

        companion object {
            /**
             * Any string that is not an exact, case-sensitive constant name maps to UNKNOWN
             * instead of throwing, e.g. "HOME" gives HOME but "home" gives UNKNOWN.
             */
            fun fromString(tpoContext: String): TpoContext {
                return try {
                    valueOf(tpoContext)
                } catch (e: IllegalArgumentException) {
                    UNKNOWN
                } catch (e: NullPointerException) {
                    UNKNOWN
                }
            }

            /**
             * OTHER becomes USER_DEFINED_PLACE, and any PlaceCategory without a branch here falls
             * to UNKNOWN.
             */
            fun fromPlaceCategory(placeCategory: PlaceCategory): TpoContext {
                return when (placeCategory) {
                    PlaceCategory.HOME -> HOME
                    PlaceCategory.WORK -> WORK
                    PlaceCategory.CAR -> CAR
                    PlaceCategory.OTHER -> USER_DEFINED_PLACE
                    PlaceCategory.FREQUENTLY_VISITED -> FREQUENTLY_VISITED_PLACE
                    PlaceCategory.OUT_AND_ABOUT -> OUT_AND_ABOUT
                    else -> UNKNOWN
                }
            }
        }

        val category: Category
            get() {
                return mCategory
            }

        val subcategory: Subcategory
            get() {
                return mSubcategory
            }
    }

    /**
     * Keeps at most one event per context in mTpoSnapshot, plus the set of contexts that arrived
     * as trigger events; no method here removes entries.
     */
    class TpoContextEventSet {
        /**
         * Both getters return the live backing collections under read-only types, so later adds
         * show through to holders.
         */
        val tpoContext: Collection<TpoContext>
            get() {
                return mTpoContextSet
            }
        val tpoSnapshot: Map<TpoContext, TpoContextEvent>
            get() {
                return mTpoSnapshot
            }
        val mTpoContextSet = mutableSetOf<TpoContext>()
        val mTpoSnapshot = mutableMapOf<TpoContext, TpoContextEvent>()

        /**
         * The first event per context wins: a later snapshot for the same context is dropped, and
         * a snapshot never replaces a stored trigger event. The trigger flag is not checked here,
         * so a trigger event passed in is stored but not recorded in mTpoContextSet.
         */
        fun addSnapshot(tpoSnapshot: TpoContextEvent) {
            val tpoContext: TpoContext = tpoSnapshot.tpoContext
            if (!mTpoSnapshot.containsKey(tpoContext)) {
                mTpoSnapshot[tpoContext] = tpoSnapshot
            }
        }

        fun addSnapshot(tpoSnapshotList: List<TpoContextEvent>) {
            for (el: TpoContextEvent in tpoSnapshotList) {
                addSnapshot(el)
            }
        }

        /**
         * Non-trigger events are ignored. A trigger event overwrites whatever is stored for its
         * context, so after addSnapshot(a) and then addTriggerEvent(b) for the same context the
         * map holds b. A second trigger for that context replaces the first, while the set keeps
         * one entry.
         */
        fun addTriggerEvent(tpoContextEvent: TpoContextEvent) {
            if (!tpoContextEvent.isTriggerContext()) {
                return
            }

            val tpoContext: TpoContext = tpoContextEvent.tpoContext
            mTpoSnapshot.put(tpoContext, tpoContextEvent)
            mTpoContextSet.add(tpoContext)
        }

        fun addTriggerEvent(tpoContextEventList: List<TpoContextEvent>) {
            if (tpoContextEventList.isEmpty()) {
                return
            }

            for (el: TpoContextEvent in tpoContextEventList) {
                addTriggerEvent(el)
            }
        }

        /**
         * The trigger set is copied to an array only for formatting; its order is insertion order,
         * since mutableSetOf creates a LinkedHashSet.
         */
        override fun toString(): String {
            return "TpoContextEventSet{" +
                    "mTpoContextSet=" + Arrays.toString(mTpoContextSet.toTypedArray()) +
                    ", mTpoSnapshot=" + mTpoSnapshot +
                    '}'
        }
    }

    /**
     * Both times start at -1, and every constructor that takes time arguments replaces them.
     */
    var mTpoContext: TpoContext = TpoContext.UNKNOWN
    var mTime: Long = -1
    var mExpiredTime: Long = -1

    /**
     * Every lateinit field here is assigned in the no-argument constructor, and every other
     * constructor delegates to it first, so reading them never throws
     * UninitializedPropertyAccessException.
     */
    lateinit var mReferenceUri: Uri // Content URI of the database entity which was used to create this context event
    lateinit var mBaseTime: LocalTime
    /**
     * The no-argument constructor replaces this 0 with -1, so an event built without a reference
     * ID reports -1.
     */
    var mReferenceId: Long = 0 // ID of the database entity which was used to create this context event
    lateinit var mExtraInformation: String // Reserved for additional information

    var mConfidence : Float = 0f
    /**
     * Only events with this flag set are accepted by TpoContextEventSet.addTriggerEvent.
     */
    var mIsTriggerContext: Boolean = false // Indicates whether this context event should always be added to the Snapshot

    var mLatitude: Double = 0.0
    var mLongitude: Double = 0.0
    /**
     * The field default is false, but the no-argument constructor sets it to true; among the
     * constructors, only the 13-argument one can leave it false.
     */
    var mIsEnoughSampling: Boolean = false
    /**
     * The no-argument constructor resets this to -1, and only the 13-argument constructor supplies
     * another value.
     */
    var mEventTime: Long = 0
    lateinit var mTimeZoneId: String

    /**
     * Sets the defaults every other constructor starts from: empty URI, LocalTime(0) base time,
     * reference ID -1, empty extra information, the locale time zone, sampling flag true and event
     * time -1.
     */
    constructor() {
        mReferenceUri = Uri.EMPTY
        mBaseTime = LocalTime(0)
        mReferenceId = -1L
        mExtraInformation = ""
        mTimeZoneId = TimeUtils.getLocaleTimezone()
        mIsEnoughSampling = true
        mEventTime = -1
    }

    /**
     * Leaves the sampling flag, event time, time zone and location at their defaults.
     */
    constructor(tpoContext: TpoContext, isTriggerContext: Boolean, time: Long, expiredTime: Long,
                confidence: Float, baseTime: LocalTime, referenceUri: Uri,
                referenceId: Long, extraInformation: String) : this() {
        mTpoContext = tpoContext
        mIsTriggerContext = isTriggerContext
        mTime = time
        mExpiredTime = expiredTime
        mConfidence = confidence
        mBaseTime = baseTime
        mReferenceUri = referenceUri
        mReferenceId = referenceId
        mExtraInformation = extraInformation
    }

    /**
     * Takes no trigger flag or base time, so the event stays non-trigger with a LocalTime(0) base
     * time, and TpoContextEventSet.addTriggerEvent ignores it.
     */
    constructor(tpoContext: TpoContext, time: Long, expiredTime: Long, confidence: Float, referenceId: Long, referenceUri: Uri) : this() {
        mTpoContext = tpoContext
        mTime = time
        mExpiredTime = expiredTime
        mConfidence = confidence
        mReferenceUri = referenceUri
        mReferenceId = referenceId
    }

    /**
     * The only constructor that sets location, event time and the sampling flag; elsewhere
     * latitude and longitude stay 0.0.
     */
    constructor(tpoContext: TpoContext, isTriggerContext: Boolean, time: Long, expiredTime: Long,
                confidence: Float, isEnoughSampling: Boolean, baseTime: LocalTime, eventTime: Long,
                referenceUri: Uri, referenceId: Long, extraInformation: String,
                latitude: Double, longitude: Double) : this() {
        mTpoContext = tpoContext
        mIsTriggerContext = isTriggerContext
        mTime = time
        mExpiredTime = expiredTime
        mConfidence = confidence
        mBaseTime = baseTime
        mReferenceUri = referenceUri
        mReferenceId = referenceId
        mExtraInformation = extraInformation
        mIsEnoughSampling = isEnoughSampling
        mEventTime = eventTime
        mLatitude = latitude
        mLongitude = longitude
    }

    /**
     * Takes no URI, so mReferenceUri stays Uri.EMPTY.
     */
    constructor(tpoContext: TpoContext, time: Long, expiredTime: Long, confidence: Float, referenceId: Long) : this() {
        mTpoContext = tpoContext
        mTime = time
        mExpiredTime = expiredTime
        mConfidence = confidence
        mReferenceId = referenceId
    }

    val tpoContext: TpoContext
        get() {
            return mTpoContext
        }

    fun setTpoContext(tpoContext: TpoContext) {
        mTpoContext = tpoContext
    }

    fun setTriggerContext(isTriggerContext: Boolean) {
        mIsTriggerContext = isTriggerContext
    }

    fun isTriggerContext(): Boolean {
        return mIsTriggerContext
    }

    val time: Long
        get() {
            return mTime
        }

    fun setTime(time: Long) {
        mTime = time
    }

    val expiredTime: Long
        get() {
            return mExpiredTime
        }

    fun setExpiredTime(expiredTime: Long) {
        mExpiredTime = expiredTime
    }

    val confidence: Float
        get() {
            return mConfidence
        }

    fun setConfidence(confidence: Float) {
        mConfidence = confidence
    }

    val baseTime: LocalTime
        get() {
            return mBaseTime
        }

    fun setBaseTime(baseTime: LocalTime) {
        mBaseTime = baseTime
    }

    val referenceUri: Uri
        get() {
            return mReferenceUri
        }

    fun setReferenceUri(referenceUri: Uri) {
        mReferenceUri = referenceUri
    }

    val referenceId: Long
        get() {
            return mReferenceId
        }

    fun setReferenceId(referenceId: Long) {
        mReferenceId = referenceId
    }

    val extraInformation: String
        get() {
            return mExtraInformation
        }

    fun setExtraInformation(extraInformation: String) {
        mExtraInformation = extraInformation
    }

    /**
     * Formats both times through TimeUtils.getLocalDateTimeStr and leaves out location, sampling
     * flag, event time and time zone.
     */
    override fun toString(): String {
        return "TpoContextEvent{" +
                "mTpoContextList=" + mTpoContext +
                ", mIsTriggerContext=" + mIsTriggerContext +
                ", mTime=" + TimeUtils.getLocalDateTimeStr(mTime) +
                ", mExpiredTime=" + TimeUtils.getLocalDateTimeStr(mExpiredTime) +
                ", mConfidence=" + mConfidence +
                ", mBaseTime=" + mBaseTime +
                ", mReferenceUri=" + mReferenceUri +
                ", mReferenceId=" + mReferenceId +
                ", mExtraInformation='" + mExtraInformation + '\'' +
                '}'
    }

    /**
     * Looks up a name by position: the loop counts through Subcategory.values() until it reaches
     * the argument, so i ends equal to its ordinal, and ss must match the enum's length and
     * declaration order. For example, COMMUTING_TIME at ordinal 2 gives "COMMUTING_TIME", while
     * UNKNOWN at ordinal 0 gives "SUB_UNKNOWN". Adding a Subcategory without a matching entry
     * would index past the array and throw. The method reads no instance state.
     */
    fun toStringSubcategory(subcategory: TpoContext.Subcategory): String {
        val ss = arrayOf<String>(
            "SUB_UNKNOWN",
            "SLEEP_TIME",
            "COMMUTING_TIME",
            "EXERCISE_TIME",
            "CURRENT_PLACE",
            "DAILY_LIVING",
            "COUNTRY_INFO",
            "EXERCISE_PLACE",
            "DRIVING",
            "COMMUTING",
            "WAKEUP",
            "TRIP",
            "REFRESHING",
            "MUSIC_LISTENING",
            "WORKING",
            "STUDYING",
            "EXERCISING"
        )

        var i: Int = 0
        for (el in TpoContext.Subcategory.values()) {
            if (el == subcategory) {
                return ss[i]
            }
            i++
        }
        return "SUB_UNKNOWN"
    }
}

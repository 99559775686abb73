/*
 * Holds one set of filter conditions together with a list of items gathered under it. The
 * conditions are day type, an optional time window, an optional TPO context with its reference id,
 * a minimum confidence and a count of sampling days. The constructors differ only in which of
 * these they set, leaving the rest null or -1. isSatisfied checks a moment or a context against
 * the conditions, add appends items, and getList exposes them read-only.
 */
package com.samsung.android.watch.runestone.contextEngine

import com.samsung.android.watch.runestone.dataModel.LocalTime
import com.samsung.android.watch.runestone.dataModel.TpoContextEvent
import com.samsung.android.watch.runestone.dataModel.WeekType
import java.util.Collections

/**
 * Filtering requirements. It will set by user when construct;
 * @param <DataType>
 */
open class ContentFilteringGroup<DataType> {
    private val mStartTime: LocalTime?
    private val mEndTime: LocalTime?
    private var mWeekType: WeekType?
    private var mTpoContext: TpoContextEvent.TpoContext? = null
    /**
     * This stays -1 when the group was built without a TPO context.
     */
    private var mTpoReferenceId: Long = -1
    private var mMinConfidence: Float = 0.0f
    private var mSamplingDays: Long = 0L
    /**
     * Holds the items appended through add; getList only wraps it.
     */
    private var mList: MutableList<DataType> = mutableListOf()

    constructor(
        weekType: WeekType?,
        minConfidence: Float,
        samplingDays: Long) {
        mWeekType = weekType
        mStartTime = null
        mEndTime = null
        mTpoContext = null
        mTpoReferenceId = -1
        mMinConfidence = minConfidence
        mSamplingDays = samplingDays
    }

    constructor(
        weekType: WeekType?,
        startTime: LocalTime?,
        endTime: LocalTime?,
        minConfidence: Float,
        samplingDays: Long) {
        mWeekType = weekType
        mStartTime = startTime
        mEndTime = endTime
        mTpoContext = null
        mTpoReferenceId = -1
        mMinConfidence = minConfidence
        mSamplingDays = samplingDays
    }

    constructor(
        weekType: WeekType?,
        tpoContext: TpoContextEvent.TpoContext?,
        tpoReferenceId: Long,
        minConfidence: Float,
        samplingDays: Long) {
        mWeekType = weekType
        mStartTime = null
        mEndTime = null
        mTpoContext = tpoContext
        mTpoReferenceId = tpoReferenceId
        mMinConfidence = minConfidence
        mSamplingDays = samplingDays
    }

    constructor(
        weekType: WeekType?,
        tpoContext: TpoContextEvent.TpoContext?,
        tpoReferenceId: Long,
        startTime: LocalTime?,
        endTime: LocalTime?,
        minConfidence: Float,
        samplingDays: Long) {
        mWeekType = weekType
        mStartTime = startTime
        mEndTime = endTime
        mTpoContext = tpoContext
        mTpoReferenceId = tpoReferenceId
        mMinConfidence = minConfidence
        mSamplingDays = samplingDays
    }


    fun isSatisfied(isWeekend: Boolean, dayOfWeek: WeekType, localTime: LocalTime): Boolean {
        // A null week type applies no day filter. WEEKDAY rejects weekends and WEEKEND rejects
        // weekdays. A single day must equal dayOfWeek, so MONDAY rejects a Tuesday.
        when (mWeekType) {
            WeekType.WEEKDAY -> if (isWeekend) return false
            WeekType.WEEKEND -> if (!isWeekend) return false
            WeekType.SUNDAY, WeekType.MONDAY, WeekType.TUESDAY, WeekType.WEDNESDAY,
            WeekType.THURSDAY, WeekType.FRIDAY, WeekType.SATURDAY -> {
                if (mWeekType != dayOfWeek) return false
            }
            else -> {}
        }
        // With no times and no context, any time on an allowed day matches; with both times set,
        // isBetweenTimes decides. Any other mix returns false, including a TPO context without
        // times or only one time set.
        return when {
            mStartTime == null && mEndTime == null && mTpoContext == null -> true
            mStartTime != null && mEndTime != null -> LocalTime.isBetweenTimes(mStartTime, mEndTime, localTime)
            else -> false
        }
    }

    /**
     * This is plain equality with a non-null argument, so a group without a TPO context matches
     * nothing; day and time are not checked here.
     */
    fun isSatisfied(tpoContext: TpoContextEvent.TpoContext): Boolean {
        return mTpoContext == tpoContext
    }

    fun add(data: DataType) {
        mList.add(data)
    }

    fun getStartTime(): LocalTime? {
        return mStartTime
    }

    fun getEndTime(): LocalTime? {
        return mEndTime
    }

    fun getWeekType(): WeekType? {
        return mWeekType
    }

    fun getTpoContext(): TpoContextEvent.TpoContext? {
        return mTpoContext
    }

    fun getTpoReferenceId(): Long {
        return mTpoReferenceId
    }

    fun getMinConfidence(): Float {
        return mMinConfidence
    }

    fun getSamplingDays(): Long {
        return mSamplingDays
    }

    fun getList(): List<DataType> {
        // This is a read-only view over the live list, so items added later show through it.
        return Collections.unmodifiableList(mList)
    }

    override fun toString(): String {
        return "ContentFilteringGroup{" +
                "mStartTime=" + mStartTime +
                ", mEndTime=" + mEndTime +
                ", mWeekType=" + mWeekType +
                ", mTpoContext=" + mTpoContext +
                ", mTpoReferenceId=" + mTpoReferenceId +
                ", mMinConfidence=" + mMinConfidence +
                ", mSamplingDays=" + mSamplingDays +
                '}'
    }
}

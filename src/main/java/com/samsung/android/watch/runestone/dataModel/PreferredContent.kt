/*
 * Holds one preferred-content record: a time window with start and end times, a week type, and a
 * TPO context and reference. It also carries scoring fields that callers fill in after
 * construction: confidence, point, hit and total day counts, a daily hit count map and an update
 * time. The class is open, so subclasses inherit these mutable fields.
 */
package com.samsung.android.watch.runestone.dataModel

open class PreferredContent {
    var startTime: LocalTime? = null

    var endTime: LocalTime? = null

    var weekType: WeekType? = null

    var tpoContext: TpoContextEvent.TpoContext? = null

    var tpoReferenceId: Long = -1

    var tpoReference: String? = null

    /**
     * Negative defaults here, and for tpoReferenceId and updatedTime, mark a value not yet set;
     * the second constructor leaves every scoring field at these defaults.
     */
    var confidence: Float = -1f

    var isConfident: Boolean = false

    var point: Double = 0.0

    var hitDayCount: Long = 0

    var totalDayCount: Long = 0

    /**
     * The map reference is fixed, but any holder can add and change its entries.
     */
    val dailyHitCountMap = mutableMapOf<Long, Long>()

    var updatedTime: Long = -1

    constructor()

    constructor(startTime: LocalTime?,
                endTime: LocalTime?,
                weekType: WeekType?,
                tpoContext: TpoContextEvent.TpoContext?,
                tpoReference: String?,
                tpoReferenceId: Long) : this() {
        this.startTime = startTime
        this.endTime = endTime
        this.weekType = weekType
        this.tpoContext = tpoContext
        this.tpoReferenceId = tpoReferenceId
        this.tpoReference = tpoReference
    }

    override fun toString(): String {
        return "PreferredContent{" +
                "mStartTime=" + startTime +
                ", mEndTime=" + endTime +
                ", mWeekType=" + weekType +
                ", mTpoContext=" + tpoContext +
                ", mTpoReferenceId=" + tpoReferenceId +
                ", mConfidence=" + confidence +
                ", mIsConfident=" + isConfident +
                ", mPoint=" + point +
                ", mHitDayCount=" + hitDayCount +
                ", mTotalDayCount=" + totalDayCount +
                ", mDailyHitCountMap=" + dailyHitCountMap +
                ", mUpdatedTime=" + updatedTime +
                '}'
    }
}

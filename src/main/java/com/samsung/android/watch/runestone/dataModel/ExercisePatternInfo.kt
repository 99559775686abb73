/*
 * Holds one place's exercise pattern: its location, timing and confidence figures, and lists of
 * per-day records grouped by week type. Records are stored or extended only through
 * setDowPatternMap and addDowPattern, which keep mNumRecords equal to the total size of all stored
 * vectors. The properties below read and write the same m-prefixed fields, so either route changes
 * the same value.
 */
package com.samsung.android.watch.runestone.dataModel

import java.util.LinkedHashMap
import java.util.Vector

class ExercisePatternInfo {

    /**
     * This stays -1 unless a constructor or the placeId setter supplies an id.
     */
    var mPlaceId: Long = -1
    var mWeekType: WeekType = WeekType.UNKNOWN
    var mExerciseType: String = ""
    var mExerciseTypeInfo: String = ""
    var mLatitude: Double = 0.0
    var mLongitude: Double = 0.0

    var mVisitCount: Int = 0
    var mStartTime: Long = 0
    var mEndTime: Long = 0
    var mStartTimeConfidence: Double = 0.0
    var mEndTimeConfidence: Double = 0.0
    var mConfidence: Double = 0.0
    var mIsConfident: Boolean = false
    var mIsEnougSample: Boolean = false
    var mAnalyzedTime: Long = 0
    /**
     * This is the running sum of vector sizes across mRecords, and it is updated only inside
     * setDowPatternMap.
     */
    var mNumRecords: Int = 0

    /**
     * LinkedHashMap keeps week types in first-insertion order, and a replaced entry keeps its
     * place. Assigning this map or editing its vectors directly leaves mNumRecords out of step.
     */
    var mRecords: MutableMap<WeekType, Vector<dayPatternData>> = LinkedHashMap()

    /**
     * Latitude and longitude stay 0.0 here.
     */
    constructor(placeId: Long) {
        mPlaceId = placeId
    }


    constructor(placeId: Long, latitude: Double, longitude: Double) {
        mPlaceId = placeId
        mLatitude = latitude
        mLongitude = longitude
    }

    /**
     * For example, if a key holds 4 records and is replaced by 6, the count drops by 4 and rises
     * by 6, a net change of +2.
     */
    fun setDowPatternMap(weekType: WeekType, patternVector: Vector<dayPatternData>) {
        // keep the total record count in step with the replaced vector
        if(mRecords.containsKey(weekType) && mRecords[weekType] != null ) {
            mNumRecords -= mRecords[weekType]!!.size
        }
        mRecords.put(weekType, patternVector)
        mNumRecords += patternVector.size
    }
    /**
     * A missing key starts from an empty vector. For example, 3 stored records plus 2 added gives
     * a new vector of 5. setDowPatternMap then subtracts 3 and adds 5, so mNumRecords grows by
     * exactly 2.
     */
    fun addDowPattern(weekType: WeekType, addPattern: Vector<dayPatternData>) {
        var tempVector:Vector<dayPatternData> = Vector<dayPatternData>()
        if(mRecords.containsKey(weekType)) {
            // A copy of the existing entry is grown, so setDowPatternMap still subtracts the
            // stored vector's old size.
            tempVector = Vector(mRecords[weekType]!!)
        }
        tempVector.addAll(addPattern)
        setDowPatternMap(weekType,tempVector)
    }

    /**
     * This single value is kept apart from the week-type keys of mRecords, and setting it does not
     * touch the records.
     */
    var weekType: WeekType get() {
        return mWeekType
    }

    set(weekType) {
        mWeekType = weekType
    }

    var placeId: Long get() {
        return mPlaceId
    }

    set(placeId) {
        mPlaceId = placeId
    }

    var latitude: Double get() {
        return mLatitude
    }

    set(latitude) {
        mLatitude = latitude
    }

    var longitude: Double get() {
        return mLongitude
    }

    set(longitude) {
        mLongitude = longitude
    }

    var visitCount: Int get() {
        return mVisitCount
    }

    set(visitCount) {
        mVisitCount = visitCount
    }

    var startTime: Long get() {
        return mStartTime
    }

    set(startTime) {
        mStartTime = startTime
    }

    var endTime: Long get() {
        return mEndTime
    }

    set(endTime) {
        mEndTime = endTime
    }

    var startTimeConf: Double get() {
        return mStartTimeConfidence
    }

    set(startTimeConf) {
        mStartTimeConfidence = startTimeConf
    }

    var endTimeConf: Double get() {
        return mEndTimeConfidence
    }

    set(endTimeConf) {
        mEndTimeConfidence = endTimeConf
    }

    var confidence: Double get() {
        return mConfidence
    }

    set(confidence) {
        mConfidence = confidence
    }

    var isConfident: Boolean get() {
        return mIsConfident
    }

    set(isConfident) {
        mIsConfident = isConfident
    }

    /**
     * This wraps mIsEnougSample under a spelled-out name.
     */
    var isEnoughSample: Boolean get() {
        return mIsEnougSample
    }

    set(isEnough) {
        mIsEnougSample = isEnough
    }

    var exerciseType: String get() {
        return mExerciseType
    }

    set(exerciseType) {
        mExerciseType = exerciseType
    }

    var exerciseTypeInfo: String get() {
        return mExerciseTypeInfo
    }

    set(exerciseTypeInfo) {
        mExerciseTypeInfo = exerciseTypeInfo
    }

    var analyzedTime: Long get() {
        return mAnalyzedTime
    }

    set(analyzedTime) {
        mAnalyzedTime = analyzedTime
    }
}

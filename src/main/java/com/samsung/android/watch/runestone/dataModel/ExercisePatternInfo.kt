package com.samsung.android.watch.runestone.dataModel

import java.util.LinkedHashMap
import java.util.Vector

/**
 * Exercise pattern for one place, with per-week-type records and the timing and confidence results
 * of analysis.
 */
class ExercisePatternInfo {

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
    var mNumRecords: Int = 0

    /**
     * LinkedHashMap keeps week types in the order they were first added when iterated.
     */
    var mRecords: MutableMap<WeekType, Vector<dayPatternData>> = LinkedHashMap()

    constructor(placeId: Long) {
        mPlaceId = placeId
    }


    constructor(placeId: Long, latitude: Double, longitude: Double) {
        mPlaceId = placeId
        mLatitude = latitude
        mLongitude = longitude
    }

    /**
     * Replaces the vector for this week type. mNumRecords is the sum over all week types, so
     * replacing a 3-entry vector with a 5-entry one raises it by 2.
     */
    fun setDowPatternMap(weekType: WeekType, patternVector: Vector<dayPatternData>) {
        // keep the total record count in step with the replaced vector
        if(mRecords.containsKey(weekType) && mRecords[weekType] != null ) {
            // Only a non-null previous vector is subtracted; a null stored under the key counts as
            // zero.
            mNumRecords -= mRecords[weekType]!!.size
        }
        mRecords.put(weekType, patternVector)
        mNumRecords += patternVector.size
    }
    /**
     * Appends patterns for a week type, starting a new vector when none exists yet.
     */
    fun addDowPattern(weekType: WeekType, addPattern: Vector<dayPatternData>) {
        var tempVector:Vector<dayPatternData> = Vector<dayPatternData>()
        if(mRecords.containsKey(weekType)) {
            // The existing entry is used as the same vector object, not a copy, so addAll below
            // changes the stored vector directly.
            tempVector = mRecords[weekType]!!
        }
        tempVector.addAll(addPattern)
        setDowPatternMap(weekType,tempVector)
    }

    fun getWeekType(): WeekType {
        return mWeekType
    }

    fun setWeekType(weekType: WeekType) {
        mWeekType = weekType
    }

    fun getPlaceId(): Long {
        return mPlaceId
    }

    fun setPlaceId(placeId: Long) {
        mPlaceId = placeId
    }

    fun getLatitude(): Double {
        return mLatitude
    }

    fun setLatitude(latitude: Double) {
        mLatitude = latitude
    }

    fun getLongitude(): Double {
        return mLongitude
    }

    fun setLongitude(longitude: Double) {
        mLongitude = longitude
    }

    fun getVisitCount(): Int {
        return mVisitCount
    }

    fun setVisitCount(visitCount: Int) {
        mVisitCount = visitCount
    }

    fun getStartTime(): Long {
        return mStartTime
    }

    fun setStartTime(startTime: Long) {
        mStartTime = startTime
    }

    fun getEndTime(): Long {
        return mEndTime
    }

    fun setEndTime(endTime: Long) {
        mEndTime = endTime
    }

    fun getStartTimeConf(): Double {
        return mStartTimeConfidence
    }

    fun setStartTimeConf(startTimeConf: Double) {
        mStartTimeConfidence = startTimeConf
    }

    fun getEndTimeConf(): Double {
        return mEndTimeConfidence
    }

    fun setEndTimeConf(endTimeConf: Double) {
        mEndTimeConfidence = endTimeConf
    }

    fun getConfidence(): Double {
        return mConfidence
    }

    fun setConfidence(confidence: Double) {
        mConfidence = confidence
    }

    fun getIsConfident(): Boolean {
        return mIsConfident
    }

    fun setIsConfident(isConfident: Boolean) {
        mIsConfident = isConfident
    }

    fun getIsEnoughSample(): Boolean {
        return mIsEnougSample
    }

    fun setIsEnoughSample(isEnough: Boolean) {
        mIsEnougSample = isEnough
    }

    fun getExerciseType(): String {
        return mExerciseType
    }

    fun setExerciseType(exerciseType: String) {
        mExerciseType = exerciseType
    }

    fun getExerciseTypeInfo(): String {
        return mExerciseTypeInfo
    }

    fun setExerciseTypeInfo(exerciseTypeInfo: String) {
        mExerciseTypeInfo = exerciseTypeInfo
    }

    fun getAnalyzedTime(): Long {
        return mAnalyzedTime
    }

    fun setAnalyzedTime(analyzedTime: Long) {
        mAnalyzedTime = analyzedTime
    }
}

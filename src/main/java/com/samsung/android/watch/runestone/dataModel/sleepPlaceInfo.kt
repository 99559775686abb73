/*
 * Decides where a sleep span was spent. getSleepPlace takes the place with the longest duration in
 * the map and returns it only when that duration is more than SLEEP_PLACE_MATCHING_THRESHOLD of
 * mEndTime minus mStartTime. The threshold is a mutable companion var shared by all instances.
 */
package com.samsung.android.watch.runestone.dataModel

class sleepPlaceInfo(
    startTime:Long,
    endTime:Long,
    durationByPlaceMap : Map<AnalyzedPlace, Long>
) {
    var mStartTime:Long = startTime
    var mEndTime:Long = endTime
    var mDurationByPlaceMap:Map<AnalyzedPlace, Long>? = durationByPlaceMap

    companion object {
        var SLEEP_PLACE_MATCHING_THRESHOLD = 0.7f
    }

    fun getSleepPlace(): AnalyzedPlace? {
        val durationByPlaceMap = mDurationByPlaceMap

        if(durationByPlaceMap == null)
            return null

        var targetPlace: AnalyzedPlace? = null
        var targetDuration = 0L
        var targetRatio = 0.0f

        if(durationByPlaceMap != null){
            for ((key, value) in durationByPlaceMap) {
                // The comparison is strict, so in a tie the first entry met wins, and a map with
                // no positive duration leaves targetPlace null.
                if (value > targetDuration){
                    targetPlace = key
                    targetDuration = value
                }
            }
        }

        // For an 8 h span, a 6 h place gives 0.75, which is returned, and a 5 h place gives 0.625,
        // which gives null. A span of zero or less keeps the ratio at 0.
        if(mEndTime-mStartTime > 0)
            targetRatio = targetDuration.toFloat() / (mEndTime-mStartTime)

        if(targetRatio > SLEEP_PLACE_MATCHING_THRESHOLD){
            return targetPlace
        }

        return null
    }
}

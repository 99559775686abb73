/*
 * Groups a run of location logs into one stay or move segment whose center is kept as the mean of
 * the logged coordinates. addLocationLog and removeLastLog update the center incrementally from
 * the current list size, so they rely on the center matching the list. setCenterLatitude,
 * setCenterLongitude and setLocationLogList can break that match. Start and end times are read
 * from the first and last entries, so callers are expected to append logs in time order.
 */
package com.samsung.android.watch.runestone.dataModel

import com.samsung.android.watch.runestone.utils.TimeUtils

class MovementLog(
    movementType: MovementType,
    centerLatitude: Double,
    centerLongitude: Double,
    locationLogList: MutableList<LocationLog>
) {

    var mMovementType: MovementType = MovementType.UNKNOWN
    var mCenterLatitude: Double = 0.0
    var mCenterLongitude: Double = 0.0
    /**
     * Holds the caller's list itself, not a copy, so outside changes to that list bypass the
     * center update.
     */
    var mLocationLogList: MutableList<LocationLog> = mutableListOf()

    init {
        mMovementType = movementType
        mCenterLatitude = centerLatitude
        mCenterLongitude = centerLongitude
        mLocationLogList = locationLogList
    }

    fun setMovementType(movementType: MovementType?) {
        mMovementType = movementType!!
    }

    fun getMovementType(): MovementType {
        return mMovementType
    }

    fun setCenterLatitude(centerLatitude: Double) {
        mCenterLatitude = centerLatitude
    }

    fun getCenterLatitude(): Double {
        return mCenterLatitude
    }

    fun setCenterLongitude(centerLongitude: Double) {
        mCenterLongitude = centerLongitude
    }

    fun getCenterLongitude(): Double {
        return mCenterLongitude
    }

    fun setLocationLogList(locationLogList: MutableList<LocationLog>) {
        mLocationLogList = locationLogList
    }

    // Keeps the center as the running mean of all logged positions
    fun addLocationLog(locationLog: LocationLog) {
        mLocationLogList.add(locationLog)

        val size = mLocationLogList.size
        // Scales the old mean back up to a sum over size - 1 entries, adds the new point and
        // divides again; center 10.0 with one log plus latitude 20.0 gives (10.0 * 1 + 20.0) / 2 =
        // 15.0.
        mCenterLatitude = ((mCenterLatitude * (size - 1)) + locationLog.latitude) / size
        mCenterLongitude = ((mCenterLongitude * (size - 1)) + locationLog.longitude) / size
    }

    // Takes the last log back out of the running mean
    fun removeLastLog() {
        // An empty list is left untouched, so calling this repeatedly is harmless.
        val size = mLocationLogList.size
        if (size > 0) {
            val logToRemove = mLocationLogList[size - 1]
            // Undoes the running mean: center 15.0 over two logs with last latitude 20.0 gives
            // (15.0 * 2 - 20.0) / 1 = 10.0; removing the only log resets the center to 0.0 rather
            // than dividing by zero.
            mCenterLatitude =
                if (size > 1) ((mCenterLatitude * size) - logToRemove.latitude) / (size - 1) else 0.0
            mCenterLongitude =
                if (size > 1) ((mCenterLongitude * size) - logToRemove.longitude) / (size - 1) else 0.0
            mLocationLogList.remove(logToRemove)
        }
    }

    fun getLocationLogList(): MutableList<LocationLog> {
        return mLocationLogList
    }

    fun getStartTime(): Long {
        // Returns 0 for an empty log list, and toString formats that 0 like any other timestamp.
        return if (mLocationLogList.isEmpty()) 0 else mLocationLogList[0].timestamp
    }

    fun getEndTime(): Long {
        return if (mLocationLogList.isEmpty()) 0 else mLocationLogList[mLocationLogList.size - 1].timestamp

    }

    override fun toString(): String {
        return "MovementType : $mMovementType / ${TimeUtils.getLocalDateTimeStr(getStartTime())} ~ ${
            TimeUtils.getLocalDateTimeStr(getEndTime())
        } / $mCenterLatitude, $mCenterLongitude / Location log size : ${mLocationLogList.size}"
    }

    enum class MovementType {
        STAY,
        MOVE,
        UNKNOWN;

        companion object {
            /**
             * A null or unrecognized name, including one in a different letter case, yields
             * UNKNOWN rather than throwing.
             */
            fun fromString(type: String?): MovementType {
                return try {
                    MovementType.valueOf(type!!)
                } catch (exception: IllegalArgumentException) {
                    UNKNOWN
                } catch (exception: NullPointerException) {
                    UNKNOWN
                }
            }
        }
    }
}

/*
 * Sorts a freshly supplied geofence list against the registered list into added, updated and
 * deleted lists. Each incoming item is paired with the first unpaired registered item for which
 * equalsGeofenceInfo holds. Week types and confidence are then copied onto that registered object
 * in place.
 */
package com.samsung.android.watch.runestone.utils

import com.samsung.android.watch.runestone.dataModel.PlaceGeofenceInfo
import com.samsung.android.watch.runestone.dataModel.PlaceGeofenceInfo.MatchedGeofenceInfo

object PlaceGeofenceInfoUtils {
	fun matchPlaces(geofenceInfoList: List<PlaceGeofenceInfo>, registeredGeofenceInfoList: List<PlaceGeofenceInfo>): MatchedGeofenceInfo {
		val matchedGeofenceInfo = MatchedGeofenceInfo()
		// Identify Added and Updated geofences
		val matchedGeofenceInfoList = HashSet<PlaceGeofenceInfo>()
		for (geofenceInfo in (geofenceInfoList)) {
			// The set holds both sides of every pair, so an incoming item equal to an already
			// paired one is skipped and lands in no list.
			if (matchedGeofenceInfoList.contains(geofenceInfo)) {
				continue
			}
			var matchedInfo: PlaceGeofenceInfo? = null
			for (registeredInfo in (registeredGeofenceInfoList)) {
				if (!matchedGeofenceInfoList.contains(registeredInfo)
						&& geofenceInfo.equalsGeofenceInfo(registeredInfo)) {
					matchedInfo = registeredInfo
					break
				}
			}
			if (matchedInfo != null) {
				matchedGeofenceInfoList.add(geofenceInfo)
				matchedGeofenceInfoList.add(matchedInfo)
				// copy the information to registered object
				matchedInfo.setWeekTypesFromString(geofenceInfo.weekTypesAsString)
				matchedInfo.confidence = geofenceInfo.confidence
				matchedGeofenceInfo.mUpdatedGeofenceInfoList.add(matchedInfo)
			} else {
				matchedGeofenceInfo.mAddedGeofenceInfoList.add(geofenceInfo)
			}
		}
		// Identify Deleted geofences
		for (registeredInfo in (registeredGeofenceInfoList)) {
			// Example: incoming [A, B] and registered [A', C], with A matching A', give updated
			// [A'], added [B] and deleted [C].
			if (!matchedGeofenceInfo.mUpdatedGeofenceInfoList.contains(registeredInfo)) {
				matchedGeofenceInfo.mDeletedGeofenceInfoList.add(registeredInfo)
			}
		}
		return matchedGeofenceInfo
	}
}

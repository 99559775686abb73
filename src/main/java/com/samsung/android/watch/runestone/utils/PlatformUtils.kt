/*
 * Detects a Samsung-experience device in two independent ways. isSemDevice(context) asks the
 * PackageManager for either of two system features, while the isSemDevice property looks for a
 * public SEM_INT field on Build.VERSION through reflection.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Context
import android.os.Build
import java.lang.reflect.Field

object PlatformUtils {
	const val SEM_FEATURE_SAMSUNG_EXPERIENCE_MOBILE = "com.samsung.feature.samsung_experience_mobile"
	const val SEM_FEATURE_SAMSUNG_EXPERIENCE_MOBILE_LITE = "com.samsung.feature.samsung_experience_mobile_lite"

	fun isSemDevice(context: Context): Boolean {
		val pm = context.packageManager
		return pm.hasSystemFeature(SEM_FEATURE_SAMSUNG_EXPERIENCE_MOBILE) || pm.hasSystemFeature(SEM_FEATURE_SAMSUNG_EXPERIENCE_MOBILE_LITE)
	}

	val isSemDevice: Boolean
		get() {
			val semIntField = getField(Build.VERSION::class.java, "SEM_INT")
			return semIntField != null
		}

	/**
	 * Returns null when baseClass is null, the field is absent or access is refused, so the
	 * property is true only when the field exists.
	 */
	private fun getField(baseClass: Class<*>?, fieldName: String): Field? {
		try {
			return baseClass?.getField(fieldName)
		} catch (e: NoSuchFieldException) {
		} catch (e: SecurityException) {
		}
		return null
	}
}

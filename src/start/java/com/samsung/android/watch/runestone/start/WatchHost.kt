package com.samsung.android.watch.runestone.start

import android.Manifest
import android.app.Application
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.TwoStatePreference
import org.robolectric.RuntimeEnvironment
import com.samsung.android.watch.runestone.app.RSMainActivity
import org.robolectric.Robolectric
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowLooper

/**
 * Plays the watch's part around the app in Robolectric, and no more: it grants what a wearer grants and opens
 * screens as the launcher would. The app itself (RunestoneApplication, from the manifest) does the rest.
 */
object WatchHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    fun grantPermissions() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BODY_SENSORS,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.PACKAGE_USAGE_STATS
        )
    }

    fun idle() = ShadowLooper.idleMainLooper()

    fun openSettings(): ActivityController<RSMainActivity> =
        Robolectric.buildActivity(RSMainActivity::class.java).setup().also { idle() }

    /** Each preference of a fragment's screen as the wearer sees it: title, summary, enabled and checked state. */
    fun describe(fragment: PreferenceFragmentCompat): List<String> {
        val lines = mutableListOf<String>()
        fun walk(group: PreferenceGroup) {
            for (i in 0 until group.preferenceCount) {
                val pref: Preference = group.getPreference(i)
                val checked = if (pref is TwoStatePreference) " checked=${pref.isChecked}" else ""
                lines += "${pref.key}: title=\"${pref.title}\" summary=\"${pref.summary ?: ""}\" enabled=${pref.isEnabled}$checked"
                if (pref is PreferenceGroup) walk(pref)
            }
        }
        walk(fragment.preferenceScreen)
        return lines
    }
}

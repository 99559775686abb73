/*
 * Shows a settings screen with one switch per customized app, built from RunestoneSettingService
 * data and sorted by label. The list keeps one entry per distinct UI package that is installed;
 * for the "AA" and "AS" types, the app must also hold at least one of four permissions.
 * onCreatePreferences loads the XML layout and calls initPreference, which appends the switches
 * and then a help entry. onViewCreated refreshes the switch states and scrolls near the package
 * held in RSListViewActivity.mToEnablePackageName. Toggling a switch writes the new value to the
 * service and logs an event. If that package was just enabled and is the pending one, the switch
 * also notifies the hosting activity.
 */
package com.samsung.android.watch.runestone.app

import android.content.Intent
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.os.Bundle
import android.view.View

import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference

import com.samsung.android.watch.runestone.serverinterface.supportedApp
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.SALogUtil

import java.util.ArrayList

class AppFragment : PreferenceFragmentCompat() {
    /**
     * Captured in onCreatePreferences; while it is null, the addPreference calls in initPreference
     * do nothing.
     */
    private var mPreferenceScreen: PreferenceScreen? = null
    val LOG_TAG = "RUNESTONE-SETTING-APP-FRAGMENT"
    val PREF_KEY_TITLE = "pref_title"
    /**
     * Checked by index in getCustomziedAppList, where holding any single one of these is enough to
     * keep an app.
     */
    protected val RUNESTONE_PERMISSIONS = arrayOf(
        "com.samsung.android.watch.runestone.context.permission.READ_CONTEXT_MANAGER",
        "com.samsung.android.watch.runestone.context.permission.WRITE_CONTEXT_MANAGER",
        "com.samsung.android.watch.runestone.persona.permission.READ_PERSONA_MANAGER",
        "com.samsung.android.watch.runestone.persona.permission.WRITE_PERSONA_MANAGER"
    )

    /**
     * Returns null when there is no activity or package manager. Duplicates are removed by UI
     * package name: the first entry for a name is kept and later ones are dropped even if their
     * type or flag differs. Packages that are not installed are skipped, and each kept item gets
     * its mLabel overwritten with the installed app label.
     */
    fun getCustomziedAppList(): ArrayList<supportedApp>? {
        val applicationContext = activity?.applicationContext
        val packageManager = applicationContext?.packageManager
        if (packageManager == null) {
            IaLog.e(LOG_TAG, "failed to get package manager!")
            return null
        }
        val customziedAppList: ArrayList<supportedApp> = ArrayList()
        RunestoneSettingService.getCustomizedApps(context!!, customziedAppList)
        val finalCustomziedAppList: ArrayList<supportedApp> = ArrayList()

        val customziedAppMap: ArrayList<String> = ArrayList()
        for (item in customziedAppList) {
            if (customziedAppMap.contains(item.mUiPackageName)) {
                continue
            }
            customziedAppMap.add(item.mUiPackageName)

            var packageInfo: PackageInfo? = null
            try {
                packageInfo = packageManager.getPackageInfo(item.mUiPackageName, 0)
            } catch (e: PackageManager.NameNotFoundException) {
                IaLog.i(LOG_TAG, item.mUiPackageName + " is not exist")
                continue
            }
            var label = packageManager.getApplicationLabel(packageInfo!!.applicationInfo!!).toString()

            // For these two types, the app is dropped only when all four permissions are denied;
            // other types skip this check.
            if (item.mType == "AA" || item.mType == "AS") {
                // (!) If an app does not have
                //     permissions to support customization services of Runestone service,
                //     don't show it in Customized apps list.
                if (packageManager.checkPermission(RUNESTONE_PERMISSIONS[0], item.mUiPackageName)
                    != PackageManager.PERMISSION_GRANTED &&
                    packageManager.checkPermission(RUNESTONE_PERMISSIONS[1], item.mUiPackageName)
                    != PackageManager.PERMISSION_GRANTED &&
                    packageManager.checkPermission(RUNESTONE_PERMISSIONS[2], item.mUiPackageName)
                    != PackageManager.PERMISSION_GRANTED &&
                    packageManager.checkPermission(RUNESTONE_PERMISSIONS[3], item.mUiPackageName)
                    != PackageManager.PERMISSION_GRANTED) {
                    continue
                }
            }
            item.mLabel = label
            IaLog.i(LOG_TAG, item.mUiPackageName + " has been added, lable is: " + item.mLabel)
            finalCustomziedAppList.add(item)
        }
        // String.compareTo is case-sensitive, so a label "Zoo" sorts before "alpha".
        finalCustomziedAppList.sortWith { app1, app2 -> app1.mLabel.compareTo(app2.mLabel) }

        return finalCustomziedAppList
    }

    fun initPreference() {
        val prefCategory = findPreference<PreferenceCategory>(PREF_KEY_TITLE)
        if (prefCategory != null) {
            prefCategory.setTitle(R.string.customized_apps)
        }

        // Each switch takes the next order number and help goes after the last one; with three
        // apps the switches get 11, 12 and 13, and help gets 14.
        var orderNum: Int = 11
        val finalCustomziedAppList: ArrayList<supportedApp>? = getCustomziedAppList()
        if (finalCustomziedAppList != null) {
            for (item in finalCustomziedAppList) {
                run {
                    val pref = SwitchPreference(context)
                    pref.setTitle(item.mLabel)
                    pref.setKey(item.mUiPackageName)
                    pref.setChecked(item.mIsSupported)
                    pref.setOrder(orderNum++)
                    // Returning true lets the switch take the new value. The lambda's pref
                    // parameter shadows the outer pref and is unused.
                    pref.setOnPreferenceChangeListener { pref, newVal ->
                        IaLog.d(
                            LOG_TAG,
                            "onPreferenceChangeListener(RunestoneOnOff,newVal=$newVal) was received."
                        )
                        val ia_value = newVal as Boolean
                        RunestoneSettingService.setCustomizedAppItem(
                            context!!,
                            item.mUiPackageName,
                            ia_value
                        )
                        SALogUtil.insertSALog("CS120", "CS1201",
                            item.mUiPackageName, if (ia_value) 1 else 0)
                        // Fires only when a switch is turned on for the pending package, and in
                        // that case the hosting activity is cast to RSListViewActivity.
                        if (ia_value == true && RSListViewActivity.mToEnablePackageName == item.mUiPackageName) {
                            (activity as RSListViewActivity).enabledSelectedPackage()
                        }
                        true
                    }
                    mPreferenceScreen?.addPreference(pref)
                }
            }
        }

        // Opens RSHelpActivity with the help text passed in the "content" extra; the intent is
        // built from the application context.
        val helpPref = Preference(context)
        helpPref.setTitle(R.string.help)
        helpPref.setOnPreferenceClickListener {
            IaLog.d(LOG_TAG, "the help item clicked")
            SALogUtil.insertSALog("CS120", "CS1202")
            val help:String = getString(R.string.customization_service_help)
            val intent: Intent = Intent(RunestoneApplication.context, RSHelpActivity::class.java)
            intent.putExtra("content", help);
            startActivity(intent)
            true
        }
        helpPref.setOrder(orderNum++)
        mPreferenceScreen?.addPreference(helpPref)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        IaLog.d(LOG_TAG, "onCreatePreferences() was called.")
        addPreferencesFromResource(R.xml.rs_prefs_detail)
        mPreferenceScreen = preferenceScreen
        initPreference()
    }

    /**
     * Walks the top-level preferences in screen order, remembering the last non-empty key seen
     * before the target, and scrolls to that preceding preference rather than the target. Example:
     * with keys [pref_title, a, b] and target b, it scrolls to a. If the target is the first keyed
     * entry, it scrolls to the target itself. A null or empty key, or no match, means no scroll.
     */
    protected fun scrollToCenter(prefKey: String?) {
        if (prefKey == null || prefKey.length == 0) {
            return
        }
        var prevPrefKey: String? = prefKey
        var index = 0
        val preferenceCount = preferenceScreen.preferenceCount
        var found = false
        while (index < preferenceCount) {
            val pref = preferenceScreen.getPreference(index)
            if (pref != null) {
                var currentPrefKey = pref.key
                if (currentPrefKey != null && currentPrefKey.length != 0) {
                    if (currentPrefKey == prefKey) {
                        IaLog.d(
                            LOG_TAG,
                            "found preference: " + prefKey + "(" + index + "), prevPrefKey: " + prevPrefKey
                        )
                        found = true
                        break
                    }
                    prevPrefKey = currentPrefKey
                }
            }
            index++
        }
        if (found) {
            scrollToPreference((prevPrefKey)!!)
        }
    }

    /**
     * Reads the list again from the service and only updates switches that already exist; an app
     * that newly qualifies gets no switch here.
     */
    private fun updatePreferenceValue() {
        val finalCustomziedAppList: ArrayList<supportedApp>? = getCustomziedAppList()
        if (finalCustomziedAppList != null) {
            for (item in finalCustomziedAppList) {
                val pref = findPreference<Preference>(item.mUiPackageName) as? SwitchPreference
                if (pref != null) {
                    pref.setChecked(item.mIsSupported)
                }
            }
        }
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        IaLog.d(LOG_TAG, "onViewCreated() was called.")
        // Refreshes the switches after creation so they show the values stored in the service
        // rather than those set when the screen was built.
        updatePreferenceValue()
        if (RSListViewActivity.mToEnablePackageName != null) {
            scrollToCenter(RSListViewActivity.mToEnablePackageName)
        }
    }

    override fun onResume() {
        super.onResume()
        // Gives the list input focus each time the fragment resumes.
        getListView().requestFocus()
    }
}

/*
 * Builds a screen of data-management switches from the items `RunestoneSettingService` reports,
 * followed by one help entry. `getDataManagerList` keeps only items whose `mItem` key is in
 * `DATA_MANAGER_MAP`. `initPreference` adds one `SwitchPreference` per kept item, and toggling a
 * switch writes the new value back through `setDataManagementItem`. `onCreatePreferences` must
 * store the inflated screen in `mPreferenceScreen` before `initPreference` runs, because every
 * addition goes through that field.
 */
package com.samsung.android.watch.runestone.app

import android.content.Intent
import android.os.Bundle
import androidx.preference.Preference
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceScreen
import androidx.preference.SwitchPreference
import com.samsung.android.watch.runestone.serverinterface.sensitiveInfo
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.SALogUtil

class DataFragment : PreferenceFragmentCompat() {
    val LOG_TAG = "RUNESTONE-SETTING-DATA-FRAGMENT"
    val PREF_KEY_TITLE = "pref_title"
    /**
     * Maps item keys to label string resources and also acts as a whitelist: an item with key "LC"
     * is labelled `R.string.location`, and an item with any other key is not shown.
     */
    protected val DATA_MANAGER_MAP = mapOf("LC" to R.string.location)
    private var mPreferenceScreen: PreferenceScreen? = null

    /**
     * The service fills `dataList` in place, and kept items are changed in place by having
     * `mLabel` set. The result is empty if nothing is reported or no key matches. The fragment
     * must be attached, since `context!!` throws otherwise.
     */
    fun getDataManagerList(): ArrayList<sensitiveInfo> {
        val dataList = ArrayList<sensitiveInfo>()
        RunestoneSettingService.getDataManagement(context!!, dataList)

        val displayList = ArrayList<sensitiveInfo>()
        for (item in dataList) {
            if (DATA_MANAGER_MAP.containsKey(item.mItem)) {
                // The `!!` cannot fail here because `containsKey` was checked on the line above.
                item.mLabel = DATA_MANAGER_MAP[item.mItem]!!
                displayList.add(item)
            }
        }
        return displayList
    }

    fun initPreference() {
        // Each added preference takes the next order value, so the switches keep fetch order and
        // help comes last. With two items, the switches get 11 and 12 and help gets 13.
        var order = 11

        val preferenceCategory = findPreference<PreferenceCategory>(PREF_KEY_TITLE)
        preferenceCategory?.setTitle(R.string.data_management)

        val dataList = getDataManagerList()

        if (dataList != null) {
            for (item in dataList) {
                val pref = SwitchPreference(context).apply {
                    setTitle(item.mLabel)
                    setChecked(item.mValue)
                    setOrder(order++)
                }
                pref.onPreferenceChangeListener = object : Preference.OnPreferenceChangeListener {
                    override fun onPreferenceChange(preference: Preference, newVal: Any): Boolean {
                        IaLog.d(LOG_TAG, "onPreferenceChangeListener(RunestoneOnOff,newVal=$newVal) was received.")
                        val isSwitchChecked = newVal as Boolean
                        // Each listener captures its own `item`, so a toggle writes only that
                        // switch's key.
                        RunestoneSettingService.setDataManagementItem(context!!, item.mItem, isSwitchChecked)
                        SALogUtil.insertSALog("CS130", "CS1301", "CS1304", if (isSwitchChecked) 1L else 0L)
                        // Returning true lets the switch adopt `newVal` as its checked state.
                        return true
                    }
                }
                // If `mPreferenceScreen` is null, the preference is silently not shown.
                mPreferenceScreen?.addPreference(pref)
            }
        }

        val helpPref = Preference(context)
        helpPref.setTitle(R.string.help)
        helpPref.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                IaLog.d(LOG_TAG, "the help item clicked")
                SALogUtil.insertSALog("CS130", "CS1302")

                var content = getString(R.string.data_management_help)
                val help = Intent(RunestoneApplication.context, RSHelpActivity::class.java)
                help.putExtra("content", content)
                startActivity(help)
                return true
            }

        })
        helpPref.setOrder(order++)
        mPreferenceScreen?.addPreference(helpPref)
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        IaLog.d(LOG_TAG, "onCreatePreferences() was called.")
        addPreferencesFromResource(R.xml.rs_prefs_detail)
        // Stored before `initPreference`, which reads this field for every `addPreference` call.
        mPreferenceScreen = this.getPreferenceScreen()

        initPreference()
    }

    override fun onResume() {
        super.onResume()
        listView.requestFocus()
    }
}

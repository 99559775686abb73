/*
 * Shows the main settings screen, with an on/off switch plus entries for apps, data management,
 * erase and help. Toggling the switch disables it, sets `mIsProgressing`, and asks
 * `RunestoneSettingService` to pause or resume. The switch stays disabled until `activeCommand`
 * receives `REFRESH_COMMAND` and `updateRunestoneOnoff` resyncs it from the service status. If
 * that refresh carries a network error while a toggle is pending, the activity passed through
 * `setActivity` shows a retry dialog. `RETRY_COMMAND` then runs `retryToOn`, which resumes again.
 * The apps and data entries are enabled only while the status reads as running.
 */
package com.samsung.android.watch.runestone.app

import android.content.Intent
import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import com.samsung.android.watch.runestone.app.common.RSSwitchPreference
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.settingInterface.StatusChangedEvent
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.RunestoneInternerError
import com.samsung.android.watch.runestone.utils.SALogUtil

class MainFragment : PreferenceFragmentCompat(), ActiveCommand {
    val LOG_TAG = "RUNESTONE-SETTING-MAIN-FRAGMENT"
    private val PREF_KEY_RUNESTONE_ON_OFF = "pref_runestone_on_off"
    private val PREF_KEY_APPS = "pref_apps"
    private val PREF_KEY_DATA_MANAGEMENT = "pref_data_management"
    private val PREF_KEY_ERASE = "pref_erase"
    private val PREF_KEY_HELP = "pref_help"

    private var mActivity: RSMainActivity? = null

    fun initPreferences() {
        // Read once when the screen is built, and used only to disable entries below. Later status
        // changes reach the screen through `updateRunestoneOnoff`.
        var isRunning = RunestoneSettingService.getRunestoneStatus(context!!)

        val prefRunestoneOnOff = findPreference<RSSwitchPreference>(PREF_KEY_RUNESTONE_ON_OFF)!!
        prefRunestoneOnOff.setOnPreferenceChangeListener(object : Preference.OnPreferenceChangeListener {
            override fun onPreferenceChange(preference: Preference, newVal: Any): Boolean {
                IaLog.d(LOG_TAG, "onPreferenceChangeListener(RunestoneOnOff,newVal=$newVal) was received.")
                prefRunestoneOnOff.setEnabled(false)
                prefRunestoneOnOff.mIsProgressing = true

                // Which action to take is decided from the live service status, not from `newVal`.
                // A running service is paused, and anything else is resumed. The title shows the
                // target state before the service confirms it.
                if (RunestoneSettingService.getRunestoneStatus(context!!)) {
                    preference.setTitle(getString(R.string.paused))
                    RunestoneSettingService.pauseRunestoneService(context!!)
                    SALogUtil.insertSALog("CS101", "CS1101", 0L)
                } else {
                    preference.setTitle(getString(R.string.on))
                    RunestoneSettingService.resumeRunestoneService(RunestoneApplication.context)
                    SALogUtil.insertSALog("CS101", "CS1101", 1L)
                }
                // The switch is accepted but stays disabled until `updateRunestoneOnoff`
                // re-enables it.
                return true
            }
        }
        )

        val appPref = findPreference<Preference>(PREF_KEY_APPS)
        appPref?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                IaLog.d(LOG_TAG, "the appPref item clicked")
                SALogUtil.insertSALog("CS101", "CS1103")
                // This is an implicit action, so it only works if some activity declares it.
                // `startActivity` throws `ActivityNotFoundException` when none does.
                val intent = Intent("com.samsung.android.watch.runestone.CUSTOMIZED.APPS")
                startActivity(intent)
                return true
            }

        })

        val dataPref = findPreference<Preference>(PREF_KEY_DATA_MANAGEMENT)
        dataPref?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                IaLog.d(LOG_TAG, "the dataPref item clicked")
                SALogUtil.insertSALog("CS101", "CS1104")
                val intent = Intent("com.samsung.android.watch.runestone.DATA.MANAGEMENT")
                startActivity(intent)
                return true
            }

        })

        // This only disables the entries. Enabling them again is left to `updateRunestoneOnoff`.
        if (!isRunning) {
            appPref?.setEnabled(false)
            dataPref?.setEnabled(false)
        }

        val erasePref = findPreference<Preference>(PREF_KEY_ERASE)
        erasePref?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                IaLog.d(LOG_TAG, "the erase item clicked")
                SALogUtil.insertSALog("CS101", "CS1112")
                val intent = Intent(RunestoneApplication.context, RSEraseViewActivity::class.java)
                startActivity(intent)
                return true
            }

        })

        val helpPref = findPreference<Preference>(PREF_KEY_HELP)
        helpPref?.setOnPreferenceClickListener(object : Preference.OnPreferenceClickListener {
            override fun onPreferenceClick(preference: Preference?): Boolean {
                IaLog.d(LOG_TAG, "the help item clicked")
                SALogUtil.insertSALog("CS101", "CS1115")
                var content = getString(R.string.help_content_1)
                content += "\n\n"
                // Quantity 2 selects the plural form for two, and the second 2 is the format
                // argument placed into that form.
                content += resources.getQuantityString(R.plurals.help_content_2_new, 2, 2)
                val help = Intent(RunestoneApplication.context, RSHelpActivity::class.java)
                help.putExtra("content", content)
                startActivity(help)
                return true
            }
        })
    }

    /**
     * Rereads the status from the service and applies it to the switch title, checked state and
     * inner switch widget. It then clears `mIsProgressing`, re-enables the switch, and enables or
     * disables the apps and data entries to match. If `mActivity` was never set, no retry dialog
     * can appear.
     */
    fun updateRunestoneOnoff(event: StatusChangedEvent?) {
        IaLog.d(LOG_TAG, "updateRunestoneOnoff")
        val newStatus = RunestoneSettingService.getRunestoneStatus(context!!)
        val pref: RSSwitchPreference = findPreference(PREF_KEY_RUNESTONE_ON_OFF)!!

        // This check has to run before `mIsProgressing` is cleared below. A network error only
        // prompts a retry when a user toggle is pending, and an event that arrives while idle just
        // resyncs the UI.
        if (pref.mIsProgressing) {
            if (event?.mErrorCode == RunestoneInternerError.NETWORK_ERROR) {
                mActivity?.showRetryDiaLog()
            }
        }

        if (newStatus) {
            pref.setTitle(R.string.on)
        } else {
            pref.setTitle(R.string.paused)
        }
        pref.setChecked(newStatus)
        // Both the preference state and the switch widget are set. The widget is skipped when
        // `mSwitch` is null.
        pref.mSwitch?.setChecked(newStatus)
        pref.mIsProgressing = false
        pref.updateSwitch()
        pref.setEnabled(true)

        val prefApps = findPreference<Preference>(PREF_KEY_APPS)
        val dataPref = findPreference<Preference>(PREF_KEY_DATA_MANAGEMENT)

        if (!newStatus) {
            prefApps?.setEnabled(false)
            dataPref?.setEnabled(false)
        } else {
            prefApps?.setEnabled(true)
            dataPref?.setEnabled(true)
        }
    }

    /**
     * Follows the resume branch of the toggle listener: it disables the switch, marks it as
     * progressing, titles it On, then resumes. Completion is again awaited through
     * `REFRESH_COMMAND`.
     */
    fun retryToOn() {
        IaLog.d(LOG_TAG, "do retry!")
        val pref = findPreference<RSSwitchPreference>(PREF_KEY_RUNESTONE_ON_OFF)
        pref?.setEnabled(false)
        pref?.mIsProgressing = true
        RunestoneSettingService.getRunestoneStatus(context!!)
        pref?.setTitle(getString(R.string.on))
        pref?.updateSwitch()
        RunestoneSettingService.resumeRunestoneService(RunestoneApplication.context)
    }

    fun setActivity(activity: RSMainActivity) {
        mActivity = activity
    }

    override fun onCreatePreferences(savedInstanceState: Bundle?, rootKey: String?) {
        IaLog.d(LOG_TAG, "onCreatePreferences() was called.")
        addPreferencesFromResource(R.xml.rs_prefs_main)
        initPreferences()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        IaLog.d(LOG_TAG, "onCreate() was called.")
        super.onCreate(savedInstanceState)
    }

    override fun onCreateView(inflater: LayoutInflater, container: ViewGroup?, savedInstanceState: Bundle?): View? {
        IaLog.d(LOG_TAG, "onCreateView() was called.")
        // `PreferenceFragmentCompat` calls `onCreatePreferences` from `onCreate`, so the
        // preferences already exist here. `NONE_ERROR` means this sync never opens the retry
        // dialog.
        updateRunestoneOnoff(StatusChangedEvent(RunestoneInternerError.NONE_ERROR))
        return super.onCreateView(inflater, container, savedInstanceState)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        IaLog.d(LOG_TAG, "onViewCreated() was called.")
        super.onViewCreated(view, savedInstanceState)
    }

    override fun onResume() {
        IaLog.d(LOG_TAG, "onResume() was called.")
        super.onResume()
    }

    override fun onPause() {
        IaLog.d(LOG_TAG, "onPause() was called.")
        super.onPause()
    }

    override fun activeCommand(event: StatusChangedEvent?, cmd: Command) {
        IaLog.d(LOG_TAG, "event: $event")
        when (cmd) {
            Command.REFRESH_COMMAND -> updateRunestoneOnoff(event)
            Command.RETRY_COMMAND -> retryToOn()
        }
    }
}

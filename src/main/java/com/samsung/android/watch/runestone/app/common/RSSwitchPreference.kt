/*
 * Shows a settings row whose widget is either a switch or a progress bar, chosen by
 * mIsProgressing. Binding finds both views and calls updateSwitch. When idle, updateSwitch reads
 * the checked state from RunestoneSettingService and sets a click handler that switches to the
 * progress view and passes the new value to the change listener. Nothing in this class clears the
 * flag, so other code must reset it and call updateSwitch to show the switch again.
 */
package com.samsung.android.watch.runestone.app.common

import android.content.Context
import android.util.AttributeSet
import android.view.View
import android.widget.ProgressBar
import android.widget.Switch
import androidx.preference.PreferenceViewHolder
import androidx.preference.SwitchPreference
import com.samsung.android.watch.runestone.app.R
import com.samsung.android.watch.runestone.settingInterface.RunestoneSettingService
import com.samsung.android.watch.runestone.utils.IaLog

class RSSwitchPreference : SwitchPreference {

    val LOG_TAG = "RUNESTONE-SETTING-SWITCH-PREFERENCE"
    var mSwitch: Switch? = null
    var mProgressBar: ProgressBar? = null
    var mIsProgressing = false

    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init(context)
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init(context)
    }
    constructor(context: Context) : super(context) {
        init(context)
    }

    private fun init(context: Context) {
        // The layout must hold views with ids rs_progressbar and rs_switch, or the casts in
        // onBindViewHolder throw.
        widgetLayoutResource = R.layout.preference_switch
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        IaLog.d(LOG_TAG, "onBindViewHolder")
        super.onBindViewHolder(holder)

        mProgressBar = holder.findViewById(R.id.rs_progressbar) as ProgressBar
        mSwitch = holder.findViewById(R.id.rs_switch) as Switch
        updateSwitch()
    }

    fun updateSwitch() {
        if (mIsProgressing) {
            mProgressBar?.visibility = View.VISIBLE
            mSwitch?.visibility = View.INVISIBLE
        } else {
            mSwitch?.visibility = View.VISIBLE
            mProgressBar?.visibility = View.INVISIBLE
            // The state is read from the service rather than from this preference's stored value,
            // so every rebind resyncs the switch.
            val runestoneStatus = RunestoneSettingService.getRunestoneStatus(context)
            mSwitch?.isChecked = runestoneStatus
            mSwitch?.setOnClickListener {
                IaLog.d(LOG_TAG, "the switch has clicked")
                mIsProgressing = true
                mProgressBar?.visibility = View.VISIBLE
                mSwitch?.visibility = View.INVISIBLE
                // The Switch has already toggled by the time this listener runs, so the requested
                // new state is passed on, and the listener's boolean result is ignored.
                callChangeListener(mSwitch?.isChecked)
            }
        }
    }
}

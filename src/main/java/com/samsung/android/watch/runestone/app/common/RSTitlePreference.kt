/*
 * Renders a preference category title row with a fixed layout; the row is not persistent, so it
 * never writes a stored value.
 */
package com.samsung.android.watch.runestone.app.common

import android.content.Context
import android.util.AttributeSet
import androidx.preference.PreferenceCategory
import androidx.preference.PreferenceViewHolder
import com.samsung.android.watch.runestone.app.R

class RSTitlePreference : PreferenceCategory {
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int, defStyleRes: Int) : super(context, attrs, defStyleAttr, defStyleRes) {
        init()
    }
    constructor(context: Context, attrs: AttributeSet?, defStyleAttr: Int) : super(context, attrs, defStyleAttr) {
        init()
    }
    constructor(context: Context, attrs: AttributeSet?) : super(context, attrs) {
        init()
    }
    constructor(context: Context) : super(context) {
        init()
    }

    override fun onBindViewHolder(holder: PreferenceViewHolder) {
        super.onBindViewHolder(holder)
        // Asks for a new measure pass so that the reused row view is sized for the title just
        // bound.
        holder.itemView.requestLayout()
    }

    private fun init() {
        layoutResource = R.layout.preference_menu_title
        // Every instance gets this same key, so a lookup by key cannot tell instances apart.
        key = "pref_title"
        isPersistent = false
        // Left out: seslw* exist only in the vendor's fork of androidx.preference (see README).
        // seslwSetStickyType(0)
        // seslwSetResizeEnabled(false)
    }
}

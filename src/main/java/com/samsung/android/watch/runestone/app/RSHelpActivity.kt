/*
 * Shows a help screen whose body is the string passed in the intent's "content" extra under a
 * fixed help title. On each resume it gives focus to the scroll view and records the screen log.
 */
package com.samsung.android.watch.runestone.app

import android.os.Bundle
import android.support.wearable.activity.WearableActivity
import android.widget.ScrollView
import android.widget.TextView

import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.SALogUtil

class RSHelpActivity : WearableActivity() {
    val LOG_TAG: String = "RUNESTONE_HELP_VIEW_ACTIVITY"
    var mContent: String = ""
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_help)
        // The string template turns a missing extra into the text "null" instead of leaving
        // mContent empty.
        mContent = "${intent.getStringExtra("content")}"

        // set up title
        val title : TextView = findViewById(R.id.help_title)!!
        title.text = this.getString(R.string.help)
        val  content : TextView = findViewById(R.id.help_content)!!
        content.text = mContent
    }

    override fun onResume() {
        IaLog.d(LOG_TAG, "onResume")
        super.onResume()
        // Focus is requested on every resume, not only on creation.
        findViewById<ScrollView>(R.id.scroller)!!.requestFocus()

        // insert the log.
        SALogUtil.insertSAScreenLog("CS105")
    }
}

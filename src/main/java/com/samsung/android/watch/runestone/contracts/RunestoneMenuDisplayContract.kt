/*
 * Exposes a single query that asks a content provider, through ContentResolver.call on its
 * authority URI, whether a menu should be displayed.
 */
package com.samsung.android.watch.runestone.contracts

import android.content.Context
import android.net.Uri

class RunestoneMenuDisplayContract {
    companion object {
        val AUTHORITY = "com.samsung.android.watch.runestone.display.menu"
        val CONTENT_URI = Uri.parse("content://$AUTHORITY")
    }

    object Method {
        val GET_RUNESTONE_DISPLAY_MENU: String = "getRunestoneDisplayMenu"
    }

    object Key {
        val CURRENT_RUNESTONE_DISPLAY_MENU: String = "currentRunestoneDisplayMenu"
    }

    object API {
        fun isDisPlayMenu(context: Context?): Boolean {
            require(context != null) { "context is null" }
            val res = context.contentResolver.call(CONTENT_URI, Method.GET_RUNESTONE_DISPLAY_MENU, null, null)
            // A null reply and a bundle missing the key both give false, so callers cannot tell a
            // false answer from no answer.
            return res?.getBoolean(Key.CURRENT_RUNESTONE_DISPLAY_MENU) ?: return false
        }
    }
}

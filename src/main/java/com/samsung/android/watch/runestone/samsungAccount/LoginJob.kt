/*
 * Runs a login-status check for the given listener on a new thread, through the shared
 * RunestoneSAManager's getLoginStatus.
 */
package com.samsung.android.watch.runestone.samsungAccount

import android.content.Context

class LoginJob(private val mContext: Context, private val mListener: SAResult) : BasicJob {
    override fun runJob() {
        Thread(Runnable {
            val saManager = RunestoneSAManager.getInstance(mContext)!!
            saManager.getLoginStatus(mContext, mListener)
        }).start()
    }
}

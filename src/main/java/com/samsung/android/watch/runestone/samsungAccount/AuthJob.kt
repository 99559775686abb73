/*
 * Runs RunestoneSAManager.requestToken on a new background thread so runJob returns at once.
 */
package com.samsung.android.watch.runestone.samsungAccount

import android.content.Context

class AuthJob(context: Context, listener: SAResult) : BasicJob {
    private val mContext = context
    private val mListener:SAResult = listener

    override fun runJob() {
        val runnable = Runnable {
            // The !! throws on the worker thread if getInstance returns null.
            RunestoneSAManager.getInstance(mContext)!!.requestToken(mContext, mListener)
        }
        val thread = Thread(runnable)
        thread.start()
    }
}

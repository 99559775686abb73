/*
 * Receives the final outcome of HttpUtil.senOkHttpRequest: onFailure once retries run out, or
 * onSuccess with whatever response arrived.
 */
package com.samsung.android.watch.runestone.serverinterface

import java.io.IOException

import okhttp3.Call
import okhttp3.Response

interface RequestCallback {
    fun onFailure(call: Call, e: IOException)
    @Throws(IOException::class)
    fun onSuccess(call: Call, response: Response)
}

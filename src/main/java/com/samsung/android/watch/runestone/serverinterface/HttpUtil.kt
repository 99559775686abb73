/*
 * Sends HTTP requests asynchronously through one shared OkHttpClient and reports the outcome to a
 * RequestCallback. senOkHttpRequest adds headers, builds a body and picks the verb from
 * RequestMethod, then enqueues the call. On an I/O failure it calls itself again with the retry
 * count reduced by one, until the count reaches zero. Responses with any status code go to
 * onSuccess; only transport failures reach onFailure.
 */
package com.samsung.android.watch.runestone.serverinterface

import com.samsung.android.watch.runestone.utils.IaLog

import java.io.IOException
import java.util.HashMap
import java.util.concurrent.TimeUnit

import okhttp3.Call
import okhttp3.Callback
import okhttp3.FormBody
import okhttp3.MediaType
import okhttp3.OkHttpClient
import okhttp3.Request
import okhttp3.RequestBody
import okhttp3.Response

object HttpUtil {
    private var TAG = "RUNESTONE-HTTP-UTIL"

    /**
     * Built once and reused by every request, so calls share its connection pool. A connection
     * must open within 5 seconds, and each whole call is limited to 60 seconds.
     */
    private val client: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(5, TimeUnit.SECONDS)
        .readTimeout(60, TimeUnit.SECONDS)
        .callTimeout(60, TimeUnit.SECONDS)
        .writeTimeout(60, TimeUnit.SECONDS)
        .build()

    /**
     * @param bodyList request body pair
     * @param headList request head param like auth
     */
    fun senOkHttpRequest(
        method: RequestMethod,
        address: String,
        headList: HashMap<String, String>?,
        bodyList: HashMap<String, String>?,
        callback: RequestCallback,
        retryTime: Int,
        bodyString: String? = null
    ) {

        val requestBuilder = Request.Builder()
        headList?.forEach { (key, value) ->
            requestBuilder.addHeader(key, value)
        }

        // A form body from bodyList takes precedence. bodyString is sent as JSON only when
        // bodyList is null, and with neither there is no body.
        val formBody = if (bodyList != null ) {
            IaLog.d(TAG, "construct body info")
            addBody(bodyList)
        } else if (bodyString != null){
            RequestBody.create(MediaType.parse("application/json"), bodyString)
        } else {
            null
        }

        // GET never attaches the body, even when one was built.
        val request = when (method) {
            RequestMethod.GET -> {
                requestBuilder.url(address)
                    .build()
            }
            RequestMethod.POST -> {
                IaLog.i(TAG, "do post action")
                if (formBody == null)
                    IaLog.e(TAG, "POST method request body is null pls check")
                requestBuilder.url(address)
                    .post(formBody)
                    .build()
            }

            RequestMethod.PUT -> {
                IaLog.i(TAG, "do PUT action")
                if (formBody == null)
                    IaLog.e(TAG, "PUT method request body is null pls check")
                requestBuilder.url(address)
                    .put(formBody)
                    .build()
            }
            RequestMethod.DELETE -> {
                IaLog.i(TAG, "do DELETE action")
                if (formBody == null)
                    IaLog.e(TAG, "DELETE method request body is null pls check")
                requestBuilder.url(address)
                    .delete(formBody)
                    .build()
            }
            else -> {
                IaLog.e(TAG, "unsupported request methond $method")
                null
            }
        }

        val call = client.newCall(request)

        call.enqueue(object : Callback {
            override fun onFailure(call: Call, e: IOException) {
                // Handle failure
                IaLog.d(TAG, "after fail methond = $method  address = $address retryTime = $retryTime")
                IaLog.d(TAG, "fail msg = ${e.message}")
                // Each retry rebuilds the request from the original arguments. With retryTime 2
                // the request is attempted up to three times, and callback.onFailure receives only
                // the last attempt's call and exception.
                if (retryTime > 0) {
                    senOkHttpRequest(method, address, headList, bodyList, callback, retryTime - 1, bodyString)
                } else {
                    callback.onFailure(call, e)
                }
            }

            // OkHttp calls onResponse for any HTTP status, so callers must check the response code
            // themselves in onSuccess.
            override fun onResponse(call: Call, response: Response) {
                // Handle response
                IaLog.d(TAG, "after success methond = $method  address = $address")
                IaLog.d(TAG, "response data size  = ${response.body()!!.contentLength()}")
                callback.onSuccess(call, response)
            }
        })
    }

    /**
     * Encodes each key-value pair as an application/x-www-form-urlencoded field. Fields follow
     * HashMap iteration order, so their order is not fixed.
     */
    private fun addBody(params: HashMap<String, String>): RequestBody {
        val builder = FormBody.Builder()
        params.forEach { (key, value) ->
            builder.add(key, value)
        }
        return builder.build()
    }
}

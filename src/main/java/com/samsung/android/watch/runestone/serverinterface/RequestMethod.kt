/*
 * HTTP verbs HttpUtil can build requests for, each mapped to the matching OkHttp request builder
 * call.
 */
package com.samsung.android.watch.runestone.serverinterface

enum class RequestMethod {
    GET,
    POST,
    PUT,
    DELETE
}

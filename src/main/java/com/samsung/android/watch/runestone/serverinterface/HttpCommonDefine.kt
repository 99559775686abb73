/*
 * Shared header values for server requests: JSON for Accept and Content-Type, plus a fixed RC type
 * tag.
 */
package com.samsung.android.watch.runestone.serverinterface

const val HEADER_ACCEPT = "application/json"
const val HEADER_CONTENT_TYPE = "application/json"

const val HEADER_RC_TYPE = "WR"

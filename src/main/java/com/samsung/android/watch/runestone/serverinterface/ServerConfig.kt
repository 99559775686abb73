/*
 * Decides once, on first use of ServerConfig, whether the client talks to the staging or the
 * production server, and exposes that choice as SERVER_STATUS with its URL given by serverUrl.
 */
package com.samsung.android.watch.runestone.serverinterface

import android.os.Environment

import com.samsung.android.watch.runestone.utils.IaLog

import java.io.File

/**
 * singleton for keeping server configure
 */
object ServerConfig {
    val LOG_TAG = "RUNESTONE-SERVER-CONFIG"

    const val SERVER_URL_STG = "https://stg-api.server.example/rubin/v1.5/static/policy/cnViaW5Qb2xpY3lfMS4w.dat"
    const val SERVER_URL_PRD = "https://api.server.example/rubin/v1.5/static/policy/cnViaW5Qb2xpY3lfMS4w.dat"

    enum class ServerStatus {
        STG, PRD;

        val serverUrl: String
            get() = if (this == STG) {
                SERVER_URL_STG
            } else {
                SERVER_URL_PRD
            }
    }

    var SERVER_STATUS: ServerStatus? = ServerStatus.PRD

    init {
        // Only whether this file exists on external storage is checked, not its contents.
        // SERVER_STATUS stays a public var, so later writes change the URL that serverUrl reports.
        val runestoneStgTestFile = File(Environment.getExternalStorageDirectory().absolutePath + "/RUNESTONE_STG_TEST.dat")
        if (runestoneStgTestFile.exists()) {
            SERVER_STATUS = ServerStatus.STG
        }
        IaLog.i(LOG_TAG, "server url = ${SERVER_STATUS!!.serverUrl}")
    }

}

/*
 * Applies one server reply to the local databases in a single call: the supported-app list is
 * updated, and the sensitive-info store is cleared and then given the server's sensitive list.
 */
package com.samsung.android.watch.runestone.serverinterface

import android.content.Context

import com.samsung.android.watch.runestone.databaseManager.accessControl.SensitiveInfoDataBase
import com.samsung.android.watch.runestone.databaseManager.accessControl.SupportAppDataBase
import com.samsung.android.watch.runestone.utils.IaLog

object RunestoneServerDBHelp {
    val LOG_TAG = "RUNESTONE-SERVER-DB-HELPER"

    fun updateSettingWithServerData(context: Context, data: RunestoneServerData) {
        IaLog.d(LOG_TAG, "updateSettingWithServerData")

        // Clear is called before insertSensitiveList, and the supported-app update runs between
        // the two. Keep the clear first so that the insert comes after it.
        SensitiveInfoDataBase.getInstance(context).clearSensitiveInfo()
        SupportAppDataBase.getInstance().updateSupportedAppList(context, data.mSupportedAppList)
        SensitiveInfoDataBase.getInstance(context).insertSensitiveList(data.mSensitiveInfoList)
    }
}

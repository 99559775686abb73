/*
 * Holds the hour periods the batch jobs compare elapsed time against, plus sequential job ids.
 */
package com.samsung.android.watch.runestone.serverinterface.batch

class JobSchedulerConstants {
    object PeriodInHour { // Hour
        val JOB_UPDATE_POLICY_TIME = 24L // 24 hour
        val JOB_UPDATE_STATUS_TIME = 12L //12 hour
        val JOB_SA_STATUS_LOGGING_TIME = 168L //7 days
    }
    object Ids {
        var ID_INDEX = 1000
        /**
         * Post-increment yields 1000, 1001, 1002 in declaration order.
         */
        val JOB_ID_UPDATE_POLICY_TASK = ID_INDEX++
        val JOB_ID_UPDATE_STATUS_TASK = ID_INDEX++
        val JOB_ID_SA_STATUS_LOGGING_TASK = ID_INDEX++
    }
}

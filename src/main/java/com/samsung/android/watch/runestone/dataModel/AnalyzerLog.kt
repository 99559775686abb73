/*
 * A simple record of a titled log message with a timestamp and an optional duration, printable
 * through toString.
 */
package com.samsung.android.watch.runestone.dataModel

class AnalyzerLog {
    var mTitle = ""
    var mMessage = ""
    var mDuration: Long = 0
    var mTimestamp: Long = 0

    /**
     * Without a duration argument, mDuration stays 0.
     */
    constructor(title: String, message: String, timestamp: Long) {
        mTitle = title
        mMessage = message
        mDuration = 0
        mTimestamp = timestamp
    }

    constructor(title: String, message: String, duration: Long, timestamp: Long) {
        mTitle = title
        mMessage = message
        mDuration = duration
        mTimestamp = timestamp
    }

    /**
     * Title and message are wrapped in single quotes, while duration and timestamp print as raw
     * numbers.
     */
    override fun toString(): String {
        return "AnalyzerLog{" +
                "mTitle='" + mTitle + '\''.toString() +
                ", mMessage='" + mMessage + '\''.toString() +
                ", mDuration=" + mDuration +
                ", mTimestamp=" + mTimestamp +
                '}'.toString()
    }
}

package com.samsung.android.watch.runestone.utils

import android.content.Context
import java.io.BufferedWriter
import java.io.File
import java.io.FileWriter
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

/**
 * Appends diagnostic text to DIAGMON_LOGGING.log in the app's private log directory, either a
 * caller's message or an exception rendered as header lines plus stack frames. getInstance must
 * run first: it creates the single instance and sets the companion logPath, from which
 * appendToFile builds the file path. Each append opens the file, writes the message and a newline,
 * then closes it, so entries build up across calls.
 */
class FileLoggingUtil private constructor() {

    val HEADER_INFO_TIMESTAMP = "Timestamp"
    val HEADER_INFO_CLASS_NAME = "Class Name"
    val HEADER_INFO_METHOD_NAME = "Method Name"
    val HEADER_INFO_REASON = "Reason"
    val HEADER_INFO_UNKNOWN = "Unknown"
    val DUMMY_LOG_BODY = "dummy log"
    var logPath = ""

    /**
     * The output is the header, then AndroidRuntime: followed directly by one tab-indented at line
     * per frame, so the first frame shares the AndroidRuntime: line.
     */
    fun appendDiagmonLog(exception: Exception) {
        val builder = StringBuilder()
        if (mInstance != null) {
            builder.append(getHeaderInfo(exception))
            builder.append("AndroidRuntime: ")
            val traceElements = exception.stackTrace
            traceElements.indices.forEach { index ->
                builder.append("\tat " + traceElements[index] + "\n")
            }
            val msg = builder.toString()
            appendToFile(msg)
        }
    }

    fun appendDiagmonLog(msg: String) {
        if (mInstance != null) {
            appendToFile(msg)
        }
    }
    private fun appendToFile(msg: String) {
        // Reads the companion logPath set by getInstance, not the instance property of the same
        // name.
        val logFile = File(FileLoggingUtil.logPath + File.separator + fileName)
        if (!logFile.exists()) {
            try {
                logFile.createNewFile()
            } catch (e: IOException) {
                e.printStackTrace()
            }
        }

        var bufferedWriter: BufferedWriter? = null
        try {
            // The true flag opens the file in append mode, so earlier entries are kept; the
            // finally block closes the writer even when appending fails.
            bufferedWriter = BufferedWriter(FileWriter(logFile, true))
            bufferedWriter.append(msg)
            bufferedWriter.newLine()
        } catch (e: IOException) {
            e.printStackTrace()
        } finally {
            try {
                if (bufferedWriter != null) {
                    bufferedWriter.close()
                }
            } catch (ex: IOException) {
                ex.printStackTrace()
            }
        }
    }

    private fun getHeaderInfo(exception: Exception): String {
        val builder = StringBuilder()
        val date = Date()
        val dateFormat = SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.getDefault())

        try {
            date.time = System.currentTimeMillis()
            // Frame 0 is the method where the exception was created and frame 1 is its caller; the
            // class and method lines come from frame 1 and the Reason line from frame 0.
            val className = exception.stackTrace[1].className
            val methodName = exception.stackTrace[1].methodName
            val thread = Thread.currentThread().id.toString()

            builder.append(String.format(FORMAT, TAG, HEADER_INFO_TIMESTAMP, dateFormat.format(date)))

            if (className == null) {
                builder.append(String.format(FORMAT, TAG, HEADER_INFO_CLASS_NAME, HEADER_INFO_UNKNOWN))
            } else {
                val lineNumber = exception.stackTrace[1].lineNumber
                val fullClassName = if (lineNumber >= 0) className + ":" + lineNumber else className
                builder.append(String.format(FORMAT, TAG, HEADER_INFO_CLASS_NAME, fullClassName))
            }

            if (methodName != null) {
                builder.append(String.format(FORMAT, TAG, HEADER_INFO_METHOD_NAME, methodName))
            }

            builder.append(String.format(FORMAT, TAG, HEADER_INFO_REASON, exception.stackTrace[0]))

        } catch (e: ArrayIndexOutOfBoundsException) {
            // A trace with fewer than two frames throws on the first stackTrace[1] read, before
            // anything has been appended, so the whole header is just Unknown.
            builder.append(HEADER_INFO_UNKNOWN)
        }

        return builder.toString()
    }

    companion object {
        private const val fileName = "DIAGMON_LOGGING.log"
        private const val TAG = "Runestone"
        private const val FORMAT = "%s : %s : %s\n"

        @Volatile
        private var mInstance: FileLoggingUtil? = null
        var logPath: String? = null

        /**
         * The first call sets logPath to the app-private log directory, which getDir creates if it
         * is missing, and then builds the instance; later calls return that instance without
         * touching logPath, so the first context decides the directory.
         */
        fun getInstance(context: Context): FileLoggingUtil? {
            if (mInstance == null) {
                synchronized(FileLoggingUtil::class.java) {
                    logPath = context.getDir("log", Context.MODE_PRIVATE).toString()
                    mInstance = FileLoggingUtil()
                }
            }
            return mInstance
        }
    }
}

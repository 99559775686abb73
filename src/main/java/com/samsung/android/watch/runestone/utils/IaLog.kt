/*
 * Wraps android.util.Log with static level methods that prefix each message with the calling
 * thread id and the caller's class, method, file and line, read from a fixed stack depth. A single
 * instance built by init decides whether the process is in user-release mode, and that shared flag
 * drops v and d output and all file logging. Outside that mode the instance attaches a rotating
 * FileHandler to a java.util.logging Logger in the app's private "log" directory, so f messages go
 * both to logcat and to file. init must run before f can reach the file, and terminate detaches
 * and closes the handler.
 */
package com.samsung.android.watch.runestone.utils

import android.content.Context
import android.content.pm.PackageManager
import android.util.Log
import java.io.File
import java.io.IOException
import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale
import java.util.logging.FileHandler
import java.util.logging.Formatter
import java.util.logging.Level
import java.util.logging.LogRecord
import java.util.logging.Logger

/**
 * The constructor is private, so the only instance is the one created through init.
 */
class IaLog private constructor(isEngBinary: Boolean, isDebugMode: Boolean, context: Context) {

    private val RUNESTONE_INFORMATION_PACKAGE = "com.samsung.android.watch.runestoneinformation"

    private var mLogger: Logger? = null
    private var mFileHandler: FileHandler? = null

    /**
     * mDate and the SimpleDateFormat are reused on every file write; printToFile is synchronized,
     * so that sharing is serialized.
     */
    private val mDate = Date()
    private val mFormatter = SimpleDateFormat("MM/dd HH:mm:ss.SSS", Locale.getDefault())

    init {
        initLog(isEngBinary, isDebugMode, context)
    }

    /**
     * Returns true only when the package exists and its signature matches this app's own; a
     * missing package is logged and yields false.
     */
    fun isRunestoneInformationInstalled(context: Context): Boolean {
        var result = false
        val pm: PackageManager = context.applicationContext.packageManager
        try {
            pm.getPackageInfo(RUNESTONE_INFORMATION_PACKAGE, 0)
            if (pm.checkSignatures(context.applicationContext.packageName, RUNESTONE_INFORMATION_PACKAGE)
                == PackageManager.SIGNATURE_MATCH) {
                result = true
            }
        } catch (e: PackageManager.NameNotFoundException) {
            e(LOG_TAG,"the information app not installed!")
        }

        return result
    }

    fun initLog(isEngBinary: Boolean, isDebugMode: Boolean, context: Context) {
        val isInformationAppInstalled = isRunestoneInformationInstalled(context)
        // User-release mode needs all three checks to be false; for example, with eng false, debug
        // false and the package installed, the flag becomes false and file logging is set up.
        mIsUserRelease = !isEngBinary && !isDebugMode && !isInformationAppInstalled

        Log.d(LOG_TAG, "isEngBinary: $isEngBinary, isDebugMode: $isDebugMode, isInformationAppInstalled$isInformationAppInstalled")
        Log.d(LOG_TAG, "IaLog is set to ${if (mIsUserRelease) "user release mode." else "not user release mode."}")

        // In user-release mode no logger is created and setup stops here, so mFileHandler stays
        // null and terminate has nothing to close.
        mLogger = if (mIsUserRelease) null else Logger.getLogger(LOG_TAG)
        if (mLogger == null) return

        mLogger?.level = Level.ALL
        // Turning off parent handlers keeps these records out of the root logger's handlers, so
        // they go only to the file handler added below.
        mLogger?.useParentHandlers = false

        val logPath = context.getDir("log", Context.MODE_PRIVATE).toString()
        d(LOG_TAG,"THE LOG PATH :" + logPath)

        val file = File(logPath)
        // If the directory is missing and cannot be created, no handler is attached, so the logger
        // has nowhere to write.
        if (!file.exists() && !file.mkdir()) return

        try {
            // In the FileHandler pattern, %g is replaced by the rotation generation and %u by a
            // number that resolves conflicts; with limit 5242880 and count 20, each file holds at
            // most 5 MiB across 20 rotating files, appended to on restart.
            val dst = file.path + File.separator + LOG_TAG + "%g%u.log"
            mFileHandler = FileHandler(dst, 5242880, 20, true)
            mFileHandler!!.formatter = object: Formatter() {
                override fun format(record: LogRecord?): String {
                    // Only the message text and a newline are written, because printToFile already
                    // adds the prefix and timestamp.
                    return record!!.message.toString() + "\n"
                }
            }

            mLogger?.addHandler(mFileHandler)
        } catch (e: IOException) {
            val msg = e.localizedMessage
            d(LOG_TAG, msg)
        }
    }

    @Synchronized
    private fun printToFile(prefix: String, msg: String) {
        if (mLogger != null) {
            mDate.time = System.currentTimeMillis()
            // Each line in the file reads as the prefix, a space, the time as MM/dd HH:mm:ss.SSS,
            // a colon and then the message.
            mLogger?.info(prefix + " " + mFormatter.format(mDate) + ":" + msg)
        }
    }

    companion object {

        private const val LOG_TAG = "RUNESTONE-LOGGER"
        // Stack frame index of the code that called the logging API
        private const val CALLER_METHOD_INDEX = 5

        private var sInstance: IaLog? = null
        /**
         * Starts as true, so until init runs, v and d are dropped and fTag writes nothing to file.
         */
        private var mIsUserRelease = true

        /**
         * Only the first call builds the instance; later calls are ignored even when they pass
         * different flags.
         */
        fun init(isEngBinary: Boolean, isDebugMode: Boolean, context: Context) {
            synchronized(IaLog::class.java) {
                if (sInstance == null) {
                    sInstance = IaLog(isEngBinary, isDebugMode, context)
                }
            }
        }

        fun terminate() {
            synchronized(IaLog::class.java) {
                if (sInstance != null && sInstance?.mFileHandler != null) {
                    try {
                        if (sInstance?.mLogger != null) {
                            sInstance?.mLogger?.removeHandler(sInstance?.mFileHandler)
                        }
                    } finally {
                        // The handler is closed in finally, so it is released even if removing it
                        // from the logger throws.
                        sInstance?.mFileHandler?.close()
                    }
                }
            }
        }

        /**
         * Verbose and debug output is dropped in user-release mode, while i, w, e and f always
         * reach logcat.
         */
        fun v(tag: String, format: String, vararg args: Any?) {
            if (!mIsUserRelease) {
                vTag(tag, format, *args)
            }
        }

        fun d(tag: String, format: String, vararg args: Any?) {
            if (!mIsUserRelease) {
                dTag(tag, format, *args)
            }
        }

        fun i(tag: String, format: String, vararg args: Any?) {
            iTag(tag, format, *args)
        }

        fun w(tag: String, format: String, vararg args: Any?) {
            wTag(tag, format, *args)
        }

        fun e(tag: String, format: String, vararg args: Any?) {
            eTag(tag, format, *args)
        }

        fun e(tag: String, tr: Throwable, format: String, vararg args: Any?) {
            eTag(tag, tr, format, *args)
        }

        fun f(tag: String, format: String, vararg args: Any?) {
            fTag(tag, format, *args)
        }

        /**
         * The fixed CALLER_METHOD_INDEX expects a public wrapper such as v to call this method, so
         * a direct call to a Tag method reports a frame one level further up the stack.
         */
        fun vTag(tag: String, format: String , vararg args: Any?) {
            Log.v(tag, buildMessage(format, *args))
        }

        fun dTag(tag: String, format: String , vararg args: Any?) {
            Log.d(tag, buildMessage(format, *args))
        }

        fun iTag(tag: String, format: String, vararg args: Any?) {
            Log.i(tag, buildMessage(format, *args))
        }

        fun wTag(tag: String, format: String, vararg args: Any?) {
            Log.w(tag, buildMessage(format, *args))
        }

        fun eTag(tag: String, format: String, vararg args: Any?) {
            Log.e(tag, buildMessage(format, *args))
        }

        fun eTag(tag: String, tr: Throwable, format: String, vararg args: Any?) {
            Log.e(tag, buildMessage(format, *args), tr)
        }

        /**
         * Always logs to logcat at info level; the file copy needs both non-user-release mode and
         * an initialized instance.
         */
        fun fTag(tag: String, format: String, vararg args: Any?) {
            val msg = buildMessage(format, *args)
            Log.i(tag, msg)

            if (!mIsUserRelease && sInstance != null) {
                sInstance?.printToFile("[F]", msg)
            }
        }

        private fun buildMessage(format: String, vararg args: Any?): String {
            val sb = StringBuilder()
            sb.append("[")
            sb.append(Thread.currentThread().id)
            sb.append("] ")

            try {
                // A shallower stack than expected throws here, and the catch writes "<unknown>"
                // instead of caller details.
                val caller = Thread.currentThread().stackTrace[CALLER_METHOD_INDEX]
                val className = caller.className
                // Keeps the part after the last dot, so "a.b.Foo" becomes "Foo"; a name with no
                // dot gives -1 + 1 = 0 and stays whole.
                val callerClassName = className.substring(className.lastIndexOf('.') + 1)

                sb.append(callerClassName)
                sb.append('.')
                sb.append(caller.methodName)

                val fileName = caller.fileName
                if (fileName == null) {
                    sb.append("(Unknown Source)")
                } else {
                    val lineNumber = caller.lineNumber
                    sb.append('(')
                    sb.append(fileName)

                    // A negative line number means the line is unavailable, so only the file name
                    // is shown.
                    if (lineNumber >= 0) {
                        sb.append(':')
                        sb.append(lineNumber)
                    }

                    sb.append(')')
                }
            } catch (e: ArrayIndexOutOfBoundsException) {
                sb.append("<unknown>")
            }

            sb.append(" : ")
                .append(if (args.isNotEmpty()) String.format(Locale.US, format, *args) else format)
            return sb.toString()
        }

        fun isDevLoggingEnabled(): Boolean {
            // Enabled outside user-release mode, or when DeviceUtil.isShipMode is false, whatever
            // the mode.
            return !mIsUserRelease || !DeviceUtil.isShipMode
        }
    }
}

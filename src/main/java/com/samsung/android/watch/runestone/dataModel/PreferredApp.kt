/*
 * Holds one app entry, with its package and class name, install time, execution count and
 * duration, on top of the time, week and context fields PreferredContent keeps; the second
 * constructor only forwards those six arguments to the superclass.
 */
package com.samsung.android.watch.runestone.dataModel

class PreferredApp : PreferredContent {

    private var mPackageName: String? = null
    private var mClassName: String? = null
    /**
     * Stays -1 until setInstalledTime is called.
     */
    private var mInstalledTime: Long = -1
    /**
     * Both counters start at zero rather than -1.
     */
    private var mExecCount: Long = 0
    private var mExecDuration: Long = 0

    constructor() : super()

    constructor(startTime: LocalTime?,
                endTime: LocalTime?,
                weekType: WeekType?,
                tpoContext: TpoContextEvent.TpoContext?,
                tpoReference: String?,
                tpoReferenceId: Long) : super(startTime, endTime, weekType, tpoContext, tpoReference, tpoReferenceId)

    /**
     * Null until setPackageName is called; that setter takes only non-null names, so it cannot
     * reset this to null.
     */
    fun getPackageName(): String? {
        return mPackageName
    }

    fun setPackageName(packageName: String) {
        mPackageName = packageName
    }

    fun getClassName(): String? {
        return mClassName
    }

    fun setClassName(className: String?) {
        mClassName = className
    }

    fun getInstalledTime(): Long {
        return mInstalledTime
    }

    fun setInstalledTime(installedTime: Long) {
        mInstalledTime = installedTime
    }

    fun getExecCount(): Long {
        return mExecCount
    }

    fun setExecCount(execCount: Long) {
        mExecCount = execCount
    }

    fun getExecDuration(): Long {
        return mExecDuration
    }

    fun setExecDuration(execDuration: Long) {
        mExecDuration = execDuration
    }

    /**
     * Appends the superclass's toString output after this class's fields.
     */
    override fun toString(): String {
        return "PreferredApp{" +
                "mPackageName='" + mPackageName + '\''.toString() +
                ", mClassName='" + mClassName + '\''.toString() +
                ", mInstalledTime=" + mInstalledTime +
                ", mExecCount=" + mExecCount +
                ", mExecDuration=" + mExecDuration +
                "} " + super.toString()
    }
}

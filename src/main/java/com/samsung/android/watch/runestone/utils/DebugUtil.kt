/*
 * Holds a settable external storage directory for debug output, falling back to a fixed app files
 * path until one is set, and also holds the database folder name.
 */
package com.samsung.android.watch.runestone.utils

import java.io.File

object DebugUtil {
    private var externalStoragePath: File? = null
    private val tempExternalStoragePath: File

    val RUNESTONE_DATABASE_DIR: String

    init {
        RUNESTONE_DATABASE_DIR = File.separator.toString() + "Runestone_Databases"
        tempExternalStoragePath = File("/storage/emulated/0/Android/data/com.samsung.android.watch.runestone.app/files")
    }

    @Synchronized
    fun getExternalStoragePath(): File? {
        // Passing null to the setter restores the fallback path.
        return if (externalStoragePath == null) tempExternalStoragePath else externalStoragePath
    }

    @Synchronized
    fun setExternalStoragePath(externalStoragePath: File?) {
        this.externalStoragePath = externalStoragePath
    }
}

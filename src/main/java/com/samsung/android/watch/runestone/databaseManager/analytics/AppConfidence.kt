package com.samsung.android.watch.runestone.databaseManager.analytics

/**
 * The type App confidence.
 */
class AppConfidence(pkgName: String, conf: Double) {

    /**
     * Package name
     */
    var mPackageName: String = ""
    /**
     * Confidence
     */
    var mConfidence = 0.0

    /**
     * The constructor arguments are copied into mutable fields, which can be reassigned later.
     */
    init {
        mPackageName = pkgName
        mConfidence = conf
    }
}

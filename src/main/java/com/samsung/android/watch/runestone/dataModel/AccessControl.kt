/*
 * Holds a package name and signature pair, both set by the constructor and readable through public
 * fields or getters.
 */
package com.samsung.android.watch.runestone.dataModel

class AccessControl(
    pkgName: String,
    signature: String
) {
    var mPackageName: String = ""
    var mSignature: String = ""

    init {
        mPackageName = pkgName
        mSignature = signature
    }

    fun getPackgeName(): String {
        return mPackageName
    }

    fun getSignature(): String {
        return mSignature
    }
}

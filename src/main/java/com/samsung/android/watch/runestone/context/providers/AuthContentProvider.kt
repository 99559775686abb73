package com.samsung.android.watch.runestone.context.providers

import android.content.ContentProvider
import android.content.ContentValues
import android.database.Cursor
import android.net.Uri
import android.os.Bundle
import com.samsung.android.watch.runestone.accessControl.AccessController
import com.samsung.android.watch.runestone.utils.IaLog

/**
 * This is a class to provide the authentication check functionality
 * The authentication check is applied to query and call requests.
 */
open class AuthContentProvider : ContentProvider(){

    /**
     * Members
     */
    val LOG_INFO = "RUNESTONE-AUTH-CONTENT-PROVIDER"

    /**
     * There is nothing to set up here, and returning true marks the provider as loaded.
     */
    override fun onCreate(): Boolean {
        return true
    }

    /**
     * A denied caller gets null, the same result as a method no subclass handles.
     */
    override fun call(method: String, arg: String?, extras: Bundle?): Bundle? {
        // The !! here means a null calling package or context throws instead of being denied.
        val pkgName : String? = callingPackage
        IaLog.d(LOG_INFO, "method = $method, calling app package name = $pkgName")
        if (!AccessController.isAllowedPackage(pkgName!!, context!!)) {
            IaLog.w(LOG_INFO, "permission deny for calling app $pkgName")
            return null
        }
        return onCall(method, arg, extras)
    }

    /**
     * Subclasses override onCall and onQuery. These run only after AccessController has allowed
     * the calling package.
     */
    protected open fun onCall(method: String, arg: String?, extras: Bundle?): Bundle? {
        // Method which is not implemented at the implement class
        return null
    }

    override fun query(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        val pkgName : String? = callingPackage
        IaLog.d(LOG_INFO, "receive url = " + uri.toString() + " calling app package name = $pkgName")
        if (!AccessController.isAllowedPackage(pkgName!!, context!!)) {
            IaLog.w(LOG_INFO, "permission deny for calling app $pkgName")
            return null
        }
        return onQuery(uri, projection, selection, selectionArgs, sortOrder)
    }

    protected open fun onQuery(uri: Uri, projection: Array<out String>?, selection: String?, selectionArgs: Array<out String>?, sortOrder: String?): Cursor? {
        // Method which is not implemented at the implement class
        return null
    }

    override fun getType(uri: Uri): String? {
        // Method which is not implemented at the implement class
        return null
    }

    /**
     * Insert, delete and update are refused for every caller. They return null or 0 rows.
     */
    override fun insert(uri: Uri, values: ContentValues?): Uri? {
        IaLog.w(LOG_INFO, "not support insert method")
        return null
    }

    protected open fun onInsert(uri: Uri?, values: ContentValues?): Uri? {
        // Method which is not implemented at the implement class
        return null
    }

    override fun delete(uri: Uri, selection: String?, selectionArgs: Array<out String>?): Int {
        IaLog.w(LOG_INFO, "not support delete method")
        return 0
    }

    protected open fun onDelete(uri: Uri?, selection: String?, selectionArgs: Array<out String>?): Int {
        // Method which is not implemented at the implement class
        return 0
    }

    override fun update(uri: Uri, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?): Int {
        IaLog.w(LOG_INFO, "not support update method")
        return 0
    }

    protected open fun onUpdate(uri: Uri?, values: ContentValues?, selection: String?, selectionArgs: Array<out String>?, ): Int {
        // Method which is not implemented at the implement class
        return 0
    }
}

/*
 * Decides whether a calling package may use the service by combining a per-app enable flag with a
 * signing-certificate check. isAllowedPackage first rejects packages whose supported-app entry is
 * missing or disabled, except the debug app. It then takes the SHA-256 hash of the package's first
 * signature and accepts the package if that hash equals this app's own signature hash, or if the
 * name and hash pair is stored in the access-control database. The signature helpers catch their
 * exceptions and return null, and a null hash means the package is not allowed. Every check reads
 * its database again on each call, and nothing is cached.
 */
package com.samsung.android.watch.runestone.accessControl

import android.content.Context
import android.content.pm.PackageManager
import android.content.pm.Signature

import com.samsung.android.watch.runestone.dataModel.AccessControl
import com.samsung.android.watch.runestone.databaseManager.accessControl.AccessControlDataBase
import com.samsung.android.watch.runestone.databaseManager.accessControl.SupportAppDataBase
import com.samsung.android.watch.runestone.serverinterface.supportedApp
import com.samsung.android.watch.runestone.utils.HashEncryptionUtil
import com.samsung.android.watch.runestone.utils.IaLog
import com.samsung.android.watch.runestone.utils.RunestoneUtils

import java.util.ArrayList
import java.util.Locale

object AccessController {
    var LOG_TAG = "RUNESTONE-ACCESS-CONTROLLER"
        private set

    /**
     * Matches an entry on either its package name or its UI package name, and the first match
     * decides the result: a disabled match stops the loop and returns false even if a later entry
     * matches and is enabled. No match also returns false.
     */
    fun isEnabledPackage(context: Context, packageName: String): Boolean {
        val supportedAppList: java.util.ArrayList<supportedApp> = ArrayList()
        SupportAppDataBase.getInstance().readSupportedAppList(context.applicationContext, supportedAppList)
        IaLog.d(LOG_TAG, "supported list size = " + supportedAppList.size)
        for (item in supportedAppList) {
            if (item.mpackageName == packageName || item.mUiPackageName == packageName) {
                IaLog.d(LOG_TAG, "find the specific package name = $packageName")
                if (item.mIsSupported) {
                    IaLog.d(LOG_TAG, "find the available data in supported list")
                    return true
                } else {
                    IaLog.d(LOG_TAG, "the package name change to disable")
                    break
                }
            }
        }
        return false
    }

    /**
     * Builds a new list holding only entries whose supported flag is set, in database order;
     * disabled entries are logged and dropped.
     */
    fun getAvailableSupportedList(context: Context): ArrayList<supportedApp> {
        val rawSupportedAppList: java.util.ArrayList<supportedApp> = ArrayList()
        SupportAppDataBase.getInstance().readSupportedAppList(context.applicationContext, rawSupportedAppList)
        IaLog.d(LOG_TAG, "read in db supported list size = " + rawSupportedAppList.size)
        val availableSupportedAppList: java.util.ArrayList<supportedApp> = ArrayList()
        for (app in rawSupportedAppList) {
            if (app.mIsSupported) {
                IaLog.d(LOG_TAG, "find the available data in supported list name = " + app.mpackageName)
                availableSupportedAppList.add(app)
            } else {
                IaLog.d(LOG_TAG, "the package name change to disable name = " + app.mpackageName)
            }
        }
        return availableSupportedAppList
    }

    /**
     * A null name returns null without querying. Only the first element of the signatures array is
     * used, and any exception, such as an unknown package or an empty array, is printed and yields
     * null.
     */
    fun getPackageSignatureInfo(context: Context, packageName: String?): Signature? {
        if (packageName == null) {
            return null
        }

        var signature: Signature? = null
        val packageManager: PackageManager? = context.getPackageManager()
        if (packageManager != null) {
            try {
                signature = packageManager.getPackageInfo(packageName, PackageManager.GET_SIGNATURES).signatures!![0]
            } catch (e: Exception) {
                e.printStackTrace()
            }
        }
        return signature
    }

    /**
     * Returns the SHA-256 digest of the signature bytes, encoded by HashEncryptionUtil, or null
     * when there is no signature or hashing throws.
     */
    fun getPackageSignatureHexInfo(context: Context, packageName: String): String? {
        var hexSign: String? = null
        try {
            val signature: Signature? = getPackageSignatureInfo(context, packageName)
            IaLog.d(LOG_TAG, "[getPackageSignatureHexInfo] signature = " + signature)
            if (signature != null) {
                hexSign = HashEncryptionUtil.getHashEncodedString(signature.toByteArray(), "SHA-256")
            }
        } catch (e: Exception) {
            e.printStackTrace()
        }
        return hexSign
    }

    /**
     * The reference hash is that of the app running this code, looked up through its own
     * context.packageName.
     */
    fun getPlatformSignatureHex(context: Context): String? {
        val packageName = context.packageName
        return getPackageSignatureHexInfo(context, packageName)
    }

    /**
     * True only when the platform hash is non-null and equal to the given value, so a null
     * argument never matches.
     */
    private fun isPlatformKeySigned(signatureHex: String?, ctx: Context): Boolean {
        IaLog.d(LOG_TAG, "the checked signature = $signatureHex")
        val hash = getPlatformSignatureHex(ctx)
        IaLog.d(LOG_TAG, "platform signature = $hash")
        val result = hash != null && hash.equals(signatureHex)
        IaLog.d(LOG_TAG, String.format(Locale.US, "isPlatformKeySigned - %s", result))
        return result
    }

    /**
     * Both the package name and the signature hash must match the same row; the right name with a
     * different signature is rejected.
     */
    private fun isInWhitelist(context: Context, pkgName: String, signatureHex: String?): Boolean {
        val accessControlInfoList: java.util.ArrayList<AccessControl> = ArrayList()
        AccessControlDataBase.getInstance(context).readDataInAccessControl(accessControlInfoList)
        for (item in accessControlInfoList) {
            if (pkgName == item.mPackageName && signatureHex == item.mSignature) {
                return true
            }
        }
        return false
    }

    /**
     * The enable check runs before any signature work, so a disabled package never gets hashed. A
     * null hash returns false without consulting the whitelist, and any exception also gives
     * false.
     */
    fun isAllowedPackage(pkgName: String, ctx: Context): Boolean {
        IaLog.d(LOG_TAG, "check is allowed $pkgName")
        // The debug app skips only the enable flag; it must still pass the signature check below.
        if (pkgName != RunestoneUtils.RUNESTONE_DEBUG_APP && !isEnabledPackage(ctx, pkgName)) {
            IaLog.w(LOG_TAG, "user set $pkgName to disable deny the access")
            return false
        }
        try {
            val signatureHex = getPackageSignatureHexInfo(ctx, pkgName)
            if (signatureHex != null) {
                if (isPlatformKeySigned(signatureHex, ctx)) {
                    IaLog.d(LOG_TAG, "check allowed successful")
                    return true
                } else if (isInWhitelist(ctx, pkgName, signatureHex)) {
                    IaLog.d(LOG_TAG, "check allowed successful")
                    return true
                } else {
                    IaLog.w(LOG_TAG, "invalid pkg name $pkgName")
                }
            }
            return false
        } catch (e: Exception) {
            e.printStackTrace()
            return false
        }
    }
}

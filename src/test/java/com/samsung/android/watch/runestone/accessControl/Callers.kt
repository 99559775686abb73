package com.samsung.android.watch.runestone.accessControl

import android.app.Application
import android.content.pm.ApplicationInfo
import android.content.pm.PackageInfo
import android.content.pm.PackageManager
import android.content.pm.Signature
import android.net.Uri
import com.samsung.android.watch.runestone.databaseManager.DBTableInfoRetrieve
import com.samsung.android.watch.runestone.databaseManager.accessControl.SupportAppDataBase
import com.samsung.android.watch.runestone.serverinterface.supportedApp
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowBinder
import org.robolectric.shadows.ShadowContentResolver
import java.security.MessageDigest
import java.util.HexFormat

/**
 * Plays the platform's part for the other watch apps that read the providers: their packages with
 * their signing certificates, this app's own certificate, and the caller identity a provider sees.
 */
object Callers {
    val app: Application get() = RuntimeEnvironment.getApplication()
    val APP_KEY = Signature("30820122300d06092a864886f70d01010105000382010f003082010a0282010100c1")
    val OTHER_KEY = Signature("30820122300d06092a864886f70d01010105000382010f003082010a0282010100d7")
    private var nextUid = 10100

    /** Empties both databases through the app's own erase path (the singletons outlive one test). */
    fun freshDatabases() = DBTableInfoRetrieve.deleteAllDataInDb(app)

    /** This app as the watch has it: signed with APP_KEY. */
    fun signThisApp() {
        shadowOf(app.packageManager).getInternalMutablePackageInfo(app.packageName).signatures = arrayOf(APP_KEY)
    }

    fun install(pkg: String, key: Signature) {
        val uid = nextUid++
        shadowOf(app.packageManager).installPackage(PackageInfo().apply {
            packageName = pkg
            signatures = arrayOf(key)
            applicationInfo = ApplicationInfo().apply { packageName = pkg; this.uid = uid }
        })
        shadowOf(app.packageManager).setPackagesForUid(uid, pkg)
    }

    /** The supported-app table as the server's list leaves it: package to switched on or off. */
    fun supported(vararg apps: Pair<String, Boolean>) {
        SupportAppDataBase.getInstance().insertSupportedAppList(app, ArrayList(apps.map { (pkg, on) ->
            supportedApp().apply { mpackageName = pkg; mUiPackageName = pkg; mType = "AA"; mIsInstalled = true; mIsSupported = on }
        }))
    }

    /** The next calls reach every provider of the manifest from pkg, as the platform tells a provider its caller. */
    fun callAs(pkg: String) {
        ShadowBinder.setCallingUid(app.packageManager.getPackageUid(pkg, 0))
        for (info in app.packageManager.getPackageInfo(app.packageName, PackageManager.GET_PROVIDERS).providers!!) {
            shadowOf(ShadowContentResolver.getProvider(Uri.parse("content://" + info.authority))).setCallingPackage(pkg)
        }
    }

    /** The access-control table's form of a signature: SHA-256 of its bytes, upper-case hex. */
    fun hex(key: Signature): String =
        HexFormat.of().withUpperCase().formatHex(MessageDigest.getInstance("SHA-256").digest(key.toByteArray()))
}

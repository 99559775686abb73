package com.samsung.android.watch.runestone.start

import android.Manifest
import android.app.Activity
import android.app.Application
import android.app.Dialog
import android.app.NotificationManager
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.os.HandlerThread
import android.provider.Settings
import android.widget.TextView
import androidx.localbroadcastmanager.content.LocalBroadcastManager
import androidx.preference.Preference
import androidx.preference.PreferenceFragmentCompat
import androidx.preference.PreferenceGroup
import androidx.preference.TwoStatePreference
import com.google.android.gms.wearable.MessageEvent
import com.samsung.android.hardware.sensormanager.SemSensorManager
import com.samsung.android.watch.runestone.app.RSMainActivity
import com.samsung.android.watch.runestone.contextEngine.InferenceEngineManager
import com.samsung.android.watch.runestone.contextEngine.RunestoneServiceStatusAndModeManager
import com.samsung.android.watch.runestone.databaseManager.InfrerenceEngineDbManager
import com.samsung.android.watch.runestone.controller.RunestoneManager
import com.samsung.android.watch.runestone.host.account.AccountStandIn
import com.samsung.android.watch.runestone.host.server.ServerStandIn
import com.samsung.android.watch.runestone.mobileSync.DataLayerListenerService
import com.samsung.android.watch.runestone.mobileSync.RunestoneDateLayerManager
import com.samsung.android.watch.runestone.monitors.devicemonitor.BluetoothEventMonitor
import com.samsung.android.watch.runestone.samsungAccount.RunestoneSAManager
import com.samsung.android.watch.runestone.samsungAccount.RunestoneTaskManager
import com.samsung.android.watch.runestone.serverinterface.batch.PolicyBatchJob
import com.samsung.android.watch.runestone.serverinterface.batch.RunestoneStatusBatchJob
import com.samsung.android.watch.runestone.serverinterface.batch.SAStatusLoggingBatchJob
import com.samsung.android.watch.runestone.utils.BroadcastReceiverUtils
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import org.json.JSONArray
import org.json.JSONObject
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowLooper
import java.util.concurrent.TimeUnit

/**
 * Plays the watch's and the phone's part around the app in Robolectric, and no more: the platform services the
 * vendor build has (sensor manager, the account app's service), the server replacement, the permissions a wearer
 * grants, the phone's messages as GMS hands them, and screens opened as the launcher would. The app itself
 * (RunestoneApplication from the manifest, RunestoneManager, RunestoneSAManager, AuthTokenTask) does the rest.
 */
object WatchHost {
    val app: Application get() = RuntimeEnvironment.getApplication()

    /** The account app of this run; its state is what the app's account calls are answered from. */
    lateinit var account: AccountStandIn

    /** The app's server replacement, on this machine. */
    lateinit var server: ServerStandIn

    /**
     * Puts the watch's services in place for a fresh app: the vendor sensor manager, the Android id, the account
     * app's service for the bind intent AuthTokenTask uses, the server replacement, and the permissions. The app's
     * process-wide singletons that hold the application are forgotten first, as a new process would have none
     * (Robolectric keeps one JVM and gives each test a new application).
     */
    fun setUp(): AccountStandIn {
        tearDown()
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService("sem_sensor", SemSensorManager.getInstance())
        Settings.Secure.putString(app.contentResolver, Settings.Secure.ANDROID_ID, "5e1f0a3b9c7d2e48")
        account = AccountStandIn()
        val bind = Intent("com.samsung.android.samsungaccount.ACTION_AIDL_INTERFACE_SERVICE")
            .setPackage("com.samsung.android.wearable.samsungaccount")
        shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
            bind, ComponentName("com.samsung.android.wearable.samsungaccount", "AccountService"), account)
        server = ServerStandIn.start().also { it.reset() }
        grantPermissions()
        return account
    }

    /**
     * Ends the app's process-wide singletons that hold the application or run threads (data layer, engine, mode
     * manager, batch jobs, receivers), as the end of the app's process would; a test calls it when done, so nothing
     * of its app runs on into the next test.
     */
    fun tearDown() {
        RunestoneDateLayerManager.terminate()
        InferenceEngineManager.terminate()
        RunestoneServiceStatusAndModeManager.terminate()
        for ((cls, field) in listOf(LocalBroadcastManager::class.java to "mInstance",
                PolicyBatchJob::class.java to "sInstance", RunestoneStatusBatchJob::class.java to "sInstance",
                SAStatusLoggingBatchJob::class.java to "sInstance", BroadcastReceiverUtils::class.java to "sInstance",
                BroadcastReceiverUtils::class.java to "mIsRegisted", BluetoothEventMonitor::class.java to "INSTANCE",
                InfrerenceEngineDbManager::class.java to "sInstance")) {
            cls.getDeclaredField(field).apply { isAccessible = true }.set(null, if (field == "mIsRegisted") false else null)
        }
        RunestoneSAManager.mInstance = null
        RunestoneTaskManager.mInstance = null
        RunestoneManager.mContext = null
        RunestoneManager.isEnabling = false
    }

    fun grantPermissions() {
        shadowOf(app).grantPermissions(
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_BACKGROUND_LOCATION, Manifest.permission.BODY_SENSORS,
            Manifest.permission.POST_NOTIFICATIONS, Manifest.permission.PACKAGE_USAGE_STATS
        )
    }

    fun idle() = ShadowLooper.idleMainLooper()

    /** Runs the main looper (its clock 5x faster than the wall clock) until the condition holds or the time is up. */
    fun waitFor(timeoutMs: Long = 20_000, condition: () -> Boolean): Boolean {
        val end = System.currentTimeMillis() + timeoutMs
        while (System.currentTimeMillis() < end) {
            ShadowLooper.idleMainLooper(50, TimeUnit.MILLISECONDS)
            if (condition()) return true
            Thread.sleep(10)
        }
        return false
    }

    /**
     * Lets the app finish what it started: the data-layer thread's queue, the enabling (account calls, server
     * calls) and the events the app posts with a delay (status, notification).
     */
    fun settle() {
        idle()
        Thread.getAllStackTraces().keys.filterIsInstance<HandlerThread>()
            .filter { it.name == "DataLayerManagerThread" && it.isAlive }
            .forEach { t -> t.looper?.let { runCatching { shadowOf(it).idle() } } } // a quit looper has nothing left
        waitFor { !RunestoneManager.isEnabling }
        ShadowLooper.idleMainLooper(2, TimeUnit.SECONDS)
    }

    /** The envelope the phone wraps around the data of its messages. */
    fun envelope(data: Any): String = JSONObject().put("timestamp", System.currentTimeMillis()).put("device_id", "phone")
        .put("data", if (data is List<*>) JSONArray(data) else data).toString()

    /** The phone's message, handed to the app's listener service as GMS would. */
    fun deliverPhoneMessage(path: String, payload: String) {
        val event = object : MessageEvent {
            override fun getRequestId() = 1
            override fun getPath() = path
            override fun getSourceNodeId() = "phone-node"
            override fun getData() = payload.toByteArray()
        }
        val service = Robolectric.buildService(DataLayerListenerService::class.java).create().get()
        service.onMessageReceived(event)
    }

    /** The phone's `/c_runestone/config`: its Runestone version, MCC and service status (1 running, 0 not). */
    fun deliverPhoneConfig(serviceStatus: Int = 1, mcc: String = "450") {
        deliverPhoneMessage("/c_runestone/config",
            envelope(JSONObject().put("version", "1.0").put("mcc", mcc).put("service_status", serviceStatus)))
        settle()
    }

    fun openSettings(): ActivityController<RSMainActivity> =
        Robolectric.buildActivity(RSMainActivity::class.java).setup().also { idle() }

    /**
     * The account app's screen answers the last activity the app started for a result (login view, password
     * confirmation) through Robolectric's activity result; false if there was none of its own.
     */
    fun answerAccountScreen(activity: Activity): Boolean {
        val started = shadowOf(activity).nextStartedActivityForResult ?: return false
        val (code, data) = account.answerScreen(app, started.intent) ?: return false
        shadowOf(activity).receiveResult(started.intent, code, data)
        idle()
        return true
    }

    /** Each preference of a fragment's screen as the wearer sees it: title, summary, enabled and checked state. */
    fun describe(fragment: PreferenceFragmentCompat): List<String> {
        val lines = mutableListOf<String>()
        fun walk(group: PreferenceGroup) {
            for (i in 0 until group.preferenceCount) {
                val pref: Preference = group.getPreference(i)
                val checked = if (pref is TwoStatePreference) " checked=${pref.isChecked}" else ""
                lines += "${pref.key}: title=\"${pref.title}\" summary=\"${pref.summary ?: ""}\" enabled=${pref.isEnabled}$checked"
                if (pref is PreferenceGroup) walk(pref)
            }
        }
        walk(fragment.preferenceScreen)
        return lines
    }

    /** The dialog on screen, as its text, or null. */
    fun dialogText(): String? {
        val dialog: Dialog = ShadowDialog.getLatestDialog() ?: return null
        if (!dialog.isShowing) return null
        return dialog.findViewById<TextView>(android.R.id.message)?.text?.toString()
    }

    fun notificationShown(): Boolean =
        shadowOf(app.getSystemService(Context.NOTIFICATION_SERVICE) as NotificationManager).getNotification(1) != null

    /** What the app stored about the account, the service and the notification. */
    fun storedState(): List<String> = listOf(
        "signed in: ${PreferenceKeyManager.getRunestoneSALoginStatusFromPreference(app)}",
        "terms (customized-service collection) agreed: ${PreferenceKeyManager.getRunestoneSATnCFromPreference(app)}",
        "account user id: \"${PreferenceKeyManager.getRunestoneSAUserIdFromPreference(app)}\"",
        "runestone id: \"${PreferenceKeyManager.getRunestoneIdFromPreference(app)}\"",
        "service on: ${PreferenceKeyManager.getRunestoneStatusFromPreference(app)}, " +
            "paused: ${PreferenceKeyManager.getRunestonePausedFromPreference(app)}",
        "notification shown: ${notificationShown()}"
    )
}

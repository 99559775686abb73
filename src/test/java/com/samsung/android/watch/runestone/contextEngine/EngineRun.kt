package com.samsung.android.watch.runestone.contextEngine

import android.app.AlarmManager
import android.app.Application
import android.content.Intent
import android.location.Location
import android.location.LocationManager
import android.os.Looper
import android.os.SystemClock
import com.samsung.android.hardware.sensormanager.SemSensorManager
import com.samsung.android.watch.runestone.mobileSync.ModeService
import com.samsung.android.watch.runestone.mobileSync.RunestoneModeMonitor
import com.samsung.android.watch.runestone.mobileSync.runestone_mode_e
import com.samsung.android.watch.runestone.start.WatchHost
import com.samsung.android.watch.runestone.utils.PreferenceKeyManager
import com.samsung.android.watch.runestone.utils.SensitiveInfoType
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadow.api.Shadow
import org.robolectric.shadows.ShadowAlarmManager
import org.robolectric.shadows.ShadowContextImpl
import org.robolectric.shadows.ShadowLooper
import java.io.File
import java.lang.reflect.Modifier
import java.util.concurrent.TimeUnit

/**
 * The watch's part for the engine tests: it grants what a wearer grants, offers the vendor sensor service,
 * stores what the phone's config message would store (service on, standalone mode, location allowed) and
 * starts the engine through ModeService as the mode change does. The app's singletons outlive a
 * Robolectric test in the shared sandbox, so [reset] drops them before and after each test.
 */
object EngineRun {
    val app: Application get() = WatchHost.app

    fun reset() {
        // an earlier test's engine lets go of what outlives it (the sensor manager's listeners)
        InferenceEngineManager.getInstance()?.contextEngineStop(ContextAnalyzerRunType.CONTEXT_ANALYZER_RUN_TYPE_ALL)
        WatchHost.tearDown()
        for (field in singletonFields) field.set(null, null)
    }

    fun start(): InferenceEngineManager {
        WatchHost.grantPermissions()
        Shadow.extract<ShadowContextImpl>(app.baseContext).setSystemService("sem_sensor", SemSensorManager.getInstance())
        PreferenceKeyManager.setRunestoneStatusToPreference(app, true)
        PreferenceKeyManager.setSensitiveInfoStatusToPreference(app, SensitiveInfoType.LC, true)
        RunestoneModeMonitor.runestoneSetCurrentMode(app, runestone_mode_e.STANDALONE_MODE)
        ModeService.runestoneStart(app)
        settle()
        return InferenceEngineManager.getInstance()!!
    }

    /** Runs what is due on the main looper and on the app's own handler threads, a few rounds. */
    fun settle(rounds: Int = 8) {
        repeat(rounds) {
            ShadowLooper.idleMainLooper()
            for (looper in ShadowLooper.getAllLoopers()) {
                // a thread the app ends meanwhile (its looper quit) has nothing left to run
                if (looper != Looper.getMainLooper() && looper.thread.isAlive) runCatching { shadowOf(looper).idle() }
            }
        }
        ShadowLooper.idleMainLooper()
    }

    /** Lets [ms] pass on the host's clock (delayed posts), then settles. */
    fun pass(ms: Long) {
        ShadowLooper.idleMainLooper(ms, TimeUnit.MILLISECONDS)
        settle()
    }

    fun broadcast(action: String) {
        app.sendBroadcast(Intent(action))
        settle()
    }

    /** The alarms the app has set whose broadcast carries [action]. */
    fun alarms(action: String): List<ShadowAlarmManager.ScheduledAlarm> =
        shadowOf(app.getSystemService(AlarmManager::class.java)).scheduledAlarms
            .filter { it.operation != null && shadowOf(it.operation).savedIntent.action == action }

    /** Fires the alarms set for [action] as AlarmManager would when they come due, then settles. */
    fun fireAlarms(action: String): Int {
        val due = alarms(action)
        due.forEach { shadowOf(app.getSystemService(AlarmManager::class.java)).fireAlarm(it) }
        settle()
        return due.size
    }

    /** Providers a watch with location on offers; call before [start] (the logger listens from its start). */
    fun locationOn() {
        val lm = shadowOf(app.getSystemService(LocationManager::class.java))
        lm.setLocationEnabled(true)
        listOf(LocationManager.NETWORK_PROVIDER, LocationManager.GPS_PROVIDER, LocationManager.PASSIVE_PROVIDER)
            .forEach { lm.setProviderEnabled(it, true) }
    }

    /**
     * A network fix as the location service reports it. A minute passes on the host's clock first: the
     * logger's passive listener asks for at most one fix a minute.
     */
    fun fix(lat: Double, lon: Double, accuracy: Float = 20f, time: Long = System.currentTimeMillis()) {
        pass(61_000)
        val location = Location(LocationManager.NETWORK_PROVIDER).apply {
            latitude = lat; longitude = lon; this.accuracy = accuracy; this.time = time
            elapsedRealtimeNanos = SystemClock.elapsedRealtimeNanos()
        }
        shadowOf(app.getSystemService(LocationManager::class.java)).simulateLocation(location)
        settle()
    }

    private val singletonName = Regex("[ms][A-Z]\\w*|instance")

    /** Static fields holding an instance of their own class (the app's getInstance singletons). */
    private val singletonFields by lazy {
        val loader = InferenceEngineManager::class.java.classLoader
        val base = "com/samsung/android/watch/runestone/"
        val own = File(InferenceEngineManager::class.java.getResource("InferenceEngineManager.class")!!.toURI())
        val root = File(own.path.substringBefore(base))
        File(root, base).walk().filter { it.name.endsWith(".class") }.mapNotNull { file ->
            val name = file.relativeTo(root).path.removeSuffix(".class").replace(File.separatorChar, '.')
            runCatching { Class.forName(name, false, loader) }.getOrNull()
        }.flatMap { cls ->
            cls.declaredFields.filter {
                Modifier.isStatic(it.modifiers) && !Modifier.isFinal(it.modifiers) && it.name.matches(singletonName) &&
                    it.type == cls
            }.asSequence()
        }.onEach { it.isAccessible = true }.toList()
    }
}

package com.braderel.pro.host

import android.app.Activity
import android.app.Service
import android.content.Context
import android.content.Intent
import android.graphics.Bitmap
import android.graphics.Canvas
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Looper
import android.provider.Settings
import com.braderel.pro.stubs.backend.BackendServer
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.nio.file.Path

/**
 * The host's part, as a phone's launcher and Android do it: starts the app from its launcher intent,
 * follows the activities it starts, and idles the main looper while the app's background work runs.
 * Everything the app itself does (Application, Koin, screens) comes from the app.
 */
class AppHost {
    val controllers = mutableListOf<ActivityController<out Activity>>()
    val current: Activity get() = controllers.last().get()

    /** Starts the activity that the manifest gives the MAIN/LAUNCHER intent, as the launcher does. */
    fun launch(): Activity {
        val app = RuntimeEnvironment.getApplication()
        giveAndroidId(app)
        // The phone is online: its active network (Wi-Fi) reaches the internet.
        val cm = app.getSystemService(ConnectivityManager::class.java)
        if (cm.getNetworkCapabilities(cm.activeNetwork)?.hasCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET) != true) {
            val caps = ShadowNetworkCapabilities.newInstance()
            shadowOf(caps).addCapability(NetworkCapabilities.NET_CAPABILITY_INTERNET)
            shadowOf(caps).addTransportType(NetworkCapabilities.TRANSPORT_WIFI)
            shadowOf(cm).setNetworkCapabilities(cm.activeNetwork, caps)
        }
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        return start(intent)
    }

    fun start(intent: Intent): Activity {
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers += controller
        return controller.get()
    }

    /**
     * Idles the main looper for up to [millis] of real time (the app's coroutines and OkHttp run on their
     * own threads), starting each activity that the current one starts, until [until] holds.
     */
    fun runUntil(millis: Long = 20_000, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        while (System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle()
            runStartedServices()
            followStartedActivity()
            retireFinishedActivities()
            if (until()) return true
            Thread.sleep(1)     // a phone's main thread takes up posted work at once, not after a pause
        }
        return until()
    }

    private val finishedAt = mutableMapOf<ActivityController<out Activity>, Long>()

    /**
     * As Android does with an activity that called finish(): it is paused at once (its receivers registered in
     * onResume go), then stopped and destroyed once the next screen has been up a moment.
     */
    private fun retireFinishedActivities() {
        for (c in controllers) {
            if (!c.get().isFinishing) continue
            val since = finishedAt[c]
            if (since == null) {
                finishedAt[c] = System.currentTimeMillis()
                c.pause()
            } else if (since > 0 && System.currentTimeMillis() - since > 1_000) {
                finishedAt[c] = -1
                c.stop().destroy()
            }
        }
    }

    private fun followStartedActivity() {
        val started = controllers.lastOrNull()?.let { shadowOf(it.get()).nextStartedActivity } ?: return
        if (started.component?.packageName != RuntimeEnvironment.getApplication().packageName) return
        retireFinishedActivities()     // Android pauses the finishing activity before the next one is created
        start(started)
    }

    /**
     * Runs each service of the app that was started (startService/startForegroundService), as Android does:
     * created, then given the start command. An IntentService does its work on its own thread.
     */
    private fun runStartedServices() {
        val app = RuntimeEnvironment.getApplication()
        while (true) {
            val started = shadowOf(app).nextStartedService ?: return
            if (started.component?.packageName != app.packageName) continue
            @Suppress("UNCHECKED_CAST")
            val cls = Class.forName(started.component!!.className) as Class<Service>
            Robolectric.buildService(cls, started).create().startCommand(0, ++serviceStartId)
        }
    }

    private var serviceStartId = 0

    /** Draws an activity's window (the current one by default) into a PNG (works under @GraphicsMode(NATIVE)). */
    fun screenshot(file: File, activity: Activity = current) {
        val root = activity.window.decorView
        val bitmap = Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888)
        root.draw(Canvas(bitmap))
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        const val DEVICE_ANDROID_ID = "5f2b9c0d4e6a7b81"

        /** A phone has an ANDROID_ID from its first boot; Robolectric's device has none. */
        fun giveAndroidId(context: Context) {
            if (Settings.Secure.getString(context.contentResolver, Settings.Secure.ANDROID_ID) == null)
                Settings.Secure.putString(context.contentResolver, Settings.Secure.ANDROID_ID, DEVICE_ANDROID_ID)
        }

        /** The backend's replacement, in-process on a free port; the app is pointed at it by its setting. */
        fun startBackend(): BackendServer {
            val backend = BackendServer.start(0, Path.of(System.getProperty("backend.keystore")), "changeit".toCharArray())
            System.setProperty("app.api.url", backend.baseUrl())
            System.setProperty("app.geo.url", backend.baseUrl() + "v1/")
            return backend
        }
    }
}

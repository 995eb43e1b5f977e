package com.braderel.pro.host

import android.app.Activity
import android.app.Application
import android.app.LocaleManager
import android.app.ResourcesManager
import android.app.Service
import android.content.ComponentName
import android.content.Context
import android.content.Intent
import android.content.pm.PackageManager
import android.content.res.Configuration
import android.location.LocationManager
import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Rect
import android.net.ConnectivityManager
import android.net.NetworkCapabilities
import android.os.Bundle
import android.os.LocaleList
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout
import androidx.lifecycle.Lifecycle
import androidx.lifecycle.LifecycleOwner
import com.braderel.pro.stubs.backend.BackendServer
import com.google.firebase.FirebaseApp
import org.koin.core.context.stopKoin
import com.google.android.gms.maps.model.LatLng
import io.reactivex.schedulers.Schedulers
import org.robolectric.Robolectric
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.shadows.ShadowChoreographer
import org.robolectric.shadows.ShadowNetworkCapabilities
import java.io.File
import java.net.HttpURLConnection
import java.net.URL
import java.net.URLEncoder
import java.nio.file.Path
import java.time.Duration

/**
 * The host's part, as a phone's launcher and Android do it: starts the app from its launcher intent, keeps the back
 * stack of the activities it starts (results, resuming the one below), runs the main looper on a clock that moves
 * with real time while the app's background work runs, and answers permission requests as the user.
 * Everything the app itself does (Application, Koin, screens) comes from the app.
 */
class AppHost {
    /** Every activity the host started, in order (finished ones stay listed; [current] is the top of the back stack). */
    val controllers = mutableListOf<ActivityController<out Activity>>()
    /** The top of the back stack: the latest started activity that isn't finishing. */
    val current: Activity get() = (controllers.lastOrNull { !it.get().isFinishing } ?: controllers.last()).get()
    /** Intents the app started that leave it (dialer, browser, share sheet, system settings), in order. */
    val outside = mutableListOf<Intent>()
    /** The user's answer to each runtime permission the app asks for: Allow unless a test says otherwise. */
    var allow: (permission: String) -> Boolean = { true }
    /** The permissions of each request the app made, in order. */
    val permissionRequests = mutableListOf<List<String>>()
    /** The Google map of the current activity (the renderer's stand-in, see GoogleMapStandIn.kt). */
    val map: HostMap get() = HostMaps.maps.lastOrNull { it.activity === current && it.view?.isAttachedToWindow == true }
        ?: error("${current.javaClass.simpleName} shows no Google map")
    /** Where the device is (the fused location client's fix); setting it moves the device. */
    var location: LatLng
        get() = HostLocation.fix
        set(value) { HostLocation.fix = value }

    init {
        running = this
        HostMaps.maps.clear()
        HostLocation.reset()
        // Frames follow the host's moving clock, as on a phone (Robolectric's default moves the clock on for each frame).
        ShadowChoreographer.setPaused(true)
    }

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
        // Its location setting is on.
        shadowOf(app.getSystemService(LocationManager::class.java)).setLocationEnabled(true)
        val intent = app.packageManager.getLaunchIntentForPackage(app.packageName)
            ?: error("no launcher activity in the manifest")
        return start(intent)
    }

    fun start(intent: Intent): Activity {
        followAppLocales()
        if (controllers.isEmpty()) RuntimeEnvironment.getApplication().registerActivityLifecycleCallbacks(PlainActivityStates(plainStates))
        @Suppress("UNCHECKED_CAST")
        val cls = Class.forName(intent.component!!.className) as Class<Activity>
        val controller = Robolectric.buildActivity(cls, intent).setup()
        controllers += controller
        return controller.get()
    }

    /**
     * Runs the phone for up to [millis] of real time until [until] holds: the main looper's clock advances with the
     * real time that passes and its due work runs (the app's coroutines and OkHttp run on their own threads); the
     * activities the app starts are started, finished ones leave the back stack (the one below gets its result and is
     * resumed), started services run, and permission requests are answered.
     */
    fun runUntil(millis: Long = 20_000, until: () -> Boolean = { false }): Boolean {
        val end = System.currentTimeMillis() + millis
        val looper = shadowOf(Looper.getMainLooper())
        var last = System.nanoTime()
        while (System.currentTimeMillis() < end) {
            val now = System.nanoTime()
            looper.idleFor(Duration.ofNanos(now - last))
            last = now
            runStartedServices()
            followStartedActivities()
            followAppLocales()
            retireFinishedActivities()
            if (until()) return true
            Thread.sleep(1)     // a phone's main thread takes up posted work at once, not after a pause
        }
        return until()
    }

    private val finishedAt = mutableMapOf<ActivityController<out Activity>, Long>()
    /** Who started each activity for a result: that activity, the request code, and the intent as it was started. */
    private val resultTo = mutableMapOf<ActivityController<out Activity>, Triple<ActivityController<out Activity>, Int, Intent>>()

    /** The state of each activity as Android's activity callbacks report it, for those that are no LifecycleOwner. */
    private val plainStates = mutableMapOf<Activity, Lifecycle.State>()

    private fun state(c: ActivityController<out Activity>) =
        (c.get() as? LifecycleOwner)?.lifecycle?.currentState ?: plainStates[c.get()] ?: Lifecycle.State.INITIALIZED

    /**
     * As Android does with an activity that finished: it is paused at once; if it was on top, the one below it is
     * started again, gets the result if it had asked for one, and is resumed; the finished one is stopped and
     * destroyed once that screen has been up a moment.
     */
    private fun retireFinishedActivities() {
        for (c in controllers.toList()) {
            if (!c.get().isFinishing) continue
            val since = finishedAt[c]
            if (since == null) {
                finishedAt[c] = System.currentTimeMillis()
                if (state(c).isAtLeast(Lifecycle.State.RESUMED)) c.pause()
                val below = controllers.lastOrNull { !it.get().isFinishing }?.takeIf { controllers.indexOf(it) < controllers.indexOf(c) }
                if (below != null) relaunchIfStale(below)
                if (below != null && state(below) == Lifecycle.State.CREATED) below.restart()
                if (below != null && state(below) == Lifecycle.State.CREATED) below.start()
                resultTo.remove(c)?.let { (to, code, intent) ->
                    if (code >= 0 && !to.get().isFinishing) shadowOf(to.get()).receiveResult(intent, shadowOf(c.get()).resultCode, shadowOf(c.get()).resultIntent)
                }
                if (below != null && !state(below).isAtLeast(Lifecycle.State.RESUMED)) below.resume().postResume()
            } else if (since > 0 && System.currentTimeMillis() - since > 1_000) {
                finishedAt[c] = -1
                if (state(c).isAtLeast(Lifecycle.State.STARTED)) c.stop()
                c.destroy()
            }
        }
    }

    /**
     * As a phone does when the app's process ends: its open activities are closed (finished, stopped, destroyed, so
     * their presenters stop their work) and the app's Rx threads stop, so no timer or delayed request of this test's
     * app fires in the next test.
     */
    private fun endProcess() {
        for (c in controllers.reversed()) {
            if (state(c) == Lifecycle.State.DESTROYED) continue
            c.get().finish()
            if (state(c).isAtLeast(Lifecycle.State.RESUMED)) c.pause()
            if (state(c).isAtLeast(Lifecycle.State.STARTED)) c.stop()
            c.destroy()
        }
        Schedulers.shutdown()
        Schedulers.start()
    }

    /** The app's own languages as last applied (AppCompatDelegate.setApplicationLocales hands them to LocaleManager). */
    private var appLocales: LocaleList? = null
    /** Activities below the top that are relaunched with the new configuration when they come back on top. */
    private val stale = mutableSetOf<ActivityController<out Activity>>()

    /**
     * As Android 13+ does when the app's own languages are set (at its start too): the app's configuration and default
     * locale take them, the top activity is recreated at once, and each one below when it comes back on top.
     */
    private fun followAppLocales() {
        val app = RuntimeEnvironment.getApplication()
        val wanted = app.getSystemService(LocaleManager::class.java).applicationLocales
        if (wanted == appLocales || wanted.isEmpty) return
        appLocales = wanted
        val config = Configuration(app.resources.configuration).apply { setLocales(wanted); seq = 0 }
        LocaleList.setDefault(wanted)
        ResourcesManager.getInstance().applyConfigurationToResources(config, null)
        app.resources.updateConfiguration(config, app.resources.displayMetrics)
        app.onConfigurationChanged(config)
        stale += controllers.filter { !it.get().isFinishing }
        controllers.lastOrNull { !it.get().isFinishing }?.let { relaunchIfStale(it) }
    }

    private fun relaunchIfStale(c: ActivityController<out Activity>) {
        if (!stale.remove(c)) return
        val res = c.get().resources
        res.updateConfiguration(Configuration(res.configuration).apply { setLocales(appLocales) }, res.displayMetrics)
        // Robolectric's recreate() wants the new window's first frame at once (after the frame already asked for);
        // then frames follow the clock again.
        ShadowChoreographer.setPaused(false)
        shadowOf(Looper.getMainLooper()).idleFor(ShadowChoreographer.getFrameDelay())
        try { c.recreate() } finally { ShadowChoreographer.setPaused(true) }
    }

    /**
     * The activities the app started since the last look, in order: the app's own are started on top of the current
     * one (which is paused, then stopped unless the new one lets it show through); a permission request is answered
     * as the user does; anything else leaves the app and is kept in [outside].
     */
    private fun followStartedActivities() {
        val app = RuntimeEnvironment.getApplication()
        while (controllers.isNotEmpty()) {
            val started = shadowOf(app).nextStartedActivityForResult ?: return
            shadowOf(app).nextStartedActivity      // the same start, in the list of plain starts
            val requester = controllers.lastOrNull { !it.get().isFinishing } ?: controllers.last()
            if (started.intent.action == PERMISSIONS_REQUEST) { answerPermissions(requester, started.intent); continue }
            val component = started.intent.component ?: app.packageManager.resolveActivity(started.intent, 0)?.activityInfo
                ?.let { ComponentName(it.packageName, it.name) }
            if (component?.packageName != app.packageName) { outside += started.intent; continue }
            val intent = Intent(started.intent).setComponent(component)
            if (clearFor(intent)) continue
            // Android pauses the current activity (and one that is finishing) before the next one is created.
            (controllers.filter { it.get().isFinishing } + requester).filter { state(it).isAtLeast(Lifecycle.State.RESUMED) }.forEach { it.pause() }
            start(intent)
            resultTo[controllers.last()] = Triple(requester, started.requestCode, started.intent)
            if (!requester.get().isFinishing && state(requester).isAtLeast(Lifecycle.State.STARTED) && !seeThrough(controllers.last().get())) requester.stop()
        }
    }

    /**
     * FLAG_ACTIVITY_CLEAR_TASK finishes the whole stack; FLAG_ACTIVITY_CLEAR_TOP finishes what is above an activity
     * of the same class already on the stack, and that one too unless FLAG_ACTIVITY_SINGLE_TOP asks for it to get
     * the intent (onNewIntent) instead. True when the intent went to an activity already there.
     */
    private fun clearFor(intent: Intent): Boolean {
        val live = controllers.filter { !it.get().isFinishing }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TASK != 0) live.forEach { it.get().finish() }
        if (intent.flags and Intent.FLAG_ACTIVITY_CLEAR_TOP == 0) return false
        val existing = live.lastOrNull { it.get().javaClass.name == intent.component!!.className } ?: return false
        live.drop(live.indexOf(existing) + 1).forEach { it.get().finish() }
        if (intent.flags and Intent.FLAG_ACTIVITY_SINGLE_TOP == 0) { existing.get().finish(); return false }
        existing.newIntent(intent)
        return true
    }

    private fun seeThrough(activity: Activity): Boolean {
        val a = activity.theme.obtainStyledAttributes(intArrayOf(android.R.attr.windowIsTranslucent, android.R.attr.windowIsFloating))
        return (a.getBoolean(0, false) || a.getBoolean(1, false)).also { a.recycle() }
    }

    /**
     * The platform's permission dialog: the user taps Allow (or Deny, as [allow] says) for each permission; those
     * allowed are granted, and the requesting activity, paused while the dialog is up, gets the answer as the permission
     * controller gives it and is resumed. As on Android 11+, a permission denied twice is denied for good: later
     * requests get no dialog, and no rationale is due.
     */
    private fun answerPermissions(controller: ActivityController<out Activity>, request: Intent) {
        val requester = controller.get()
        val resumed = state(controller).isAtLeast(Lifecycle.State.RESUMED)
        if (resumed) controller.pause()
        val names = request.getStringArrayExtra(EXTRA_PERMISSION_NAMES) ?: emptyArray()
        permissionRequests += names.toList()
        val pm = shadowOf(requester.packageManager)
        val results = names.map { name ->
            if (name !in deniedForGood && allow(name)) {
                shadowOf(requester.application).grantPermissions(name)
                pm.setShouldShowRequestPermissionRationale(name, false)
                PackageManager.PERMISSION_GRANTED
            } else {
                shadowOf(requester.application).denyPermissions(name)
                if (!deniedOnce.add(name)) deniedForGood += name
                pm.setShouldShowRequestPermissionRationale(name, name !in deniedForGood)
                PackageManager.PERMISSION_DENIED
            }
        }
        shadowOf(requester).receiveResult(request, Activity.RESULT_OK,
            Intent().putExtra(EXTRA_PERMISSION_NAMES, names).putExtra(EXTRA_PERMISSION_RESULTS, results.toIntArray()))
        if (resumed) controller.resume().postResume()
    }

    private val deniedOnce = mutableSetOf<String>()
    private val deniedForGood = mutableSetOf<String>()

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

    /**
     * The user's finger on [view], as on a phone: the view is brought into sight as the user scrolls to it (no sheet is
     * dragged); it must be shown, have a size, and the point touched ([x], [y]: fractions of its width and height, its
     * centre unless given) must lie in its visible part, inside its window and the screen; then a touch goes down at that
     * point through the window and comes up [holdMs] later (a long press when held), a moment after the last touch (the
     * app's buttons ignore taps closer than 400 ms).
     */
    fun tap(view: View, x: Float = 0.5f, y: Float = 0.5f, holdMs: Long = 50) = touch(view, x, y, 0f, 0f, holdMs)

    /** The user's finger put on [view] at ([x], [y]) as [tap] does, then drawn by ([dx], [dy]) px over [millis] and lifted (a sheet or list follows). */
    fun drag(view: View, dx: Float, dy: Float, x: Float = 0.5f, y: Float = 0.5f, millis: Long = 300) = touch(view, x, y, dx, dy, millis)

    private fun touch(view: View, x: Float, y: Float, dx: Float, dy: Float, millis: Long) {
        val looper = shadowOf(Looper.getMainLooper())
        looper.idleFor(Duration.ofSeconds(1))
        val name = runCatching { view.resources.getResourceEntryName(view.id) }.getOrDefault(view.javaClass.simpleName)
        check(view.isShown) { "$name is not shown" }
        view.requestRectangleOnScreen(Rect(0, 0, view.width, view.height), true)
        looper.idleFor(Duration.ofMillis(50))
        check(view.width > 0 && view.height > 0) { "$name is ${view.width}x${view.height} px" }
        val window = view.rootView
        val (px, py) = pointInWindow(view, x, y)
        check(inSight(view, x, y)) { "$name: ($px, $py) lies outside its visible part ${Rect().also { view.getGlobalVisibleRect(it) }}" }
        val onScreen = IntArray(2).also { window.getLocationOnScreen(it) }
        val screen = view.resources.displayMetrics
        check(px < window.width && py < window.height && onScreen[0] + px < screen.widthPixels && onScreen[1] + py < screen.heightPixels) {
            "$name: ($px, $py) lies outside its ${window.width}x${window.height} window or the ${screen.widthPixels}x${screen.heightPixels} screen"
        }
        val down = SystemClock.uptimeMillis()
        val event = { action: Int, f: Float -> window.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, px + dx * f, py + dy * f, 0)) }
        event(MotionEvent.ACTION_DOWN, 0f)
        // idleFor moves the clock in one jump before running what is due: a held finger is held in 50 ms steps, so the
        // view's own timers (pressed state, then long press) run when they fall due.
        val moves = dx != 0f || dy != 0f
        val steps = if (moves) 10 else maxOf(1L, millis / 50).toInt()
        for (k in 1..steps) {
            looper.idleFor(Duration.ofMillis(millis / steps))
            if (moves) event(MotionEvent.ACTION_MOVE, k / steps.toFloat())
        }
        event(MotionEvent.ACTION_UP, 1f)
        looper.idle()
    }

    /** Whether the point ([x], [y]: fractions of its size) of [view] lies in its visible part, as a finger's touch needs. */
    fun inSight(view: View, x: Float = 0.5f, y: Float = 0.5f): Boolean {
        val (px, py) = pointInWindow(view, x, y)
        return Rect().let { view.getGlobalVisibleRect(it) && it.contains(px.toInt(), py.toInt()) }
    }

    private fun pointInWindow(view: View, x: Float, y: Float): Pair<Float, Float> {
        val at = IntArray(2).also { view.getLocationInWindow(it) }
        return Pair(at[0] + view.width * x, at[1] + view.height * y)
    }

    /**
     * Draws [activity]'s frames, as the phone's renderer does, until its [drawer] has slid open or shut (a drawer slides
     * as it is drawn), then the frame after, which takes a shut drawer's shade (scrim) off the screen. False if it did not.
     */
    fun drawerSlid(drawer: DrawerLayout, open: Boolean, activity: Activity = current): Boolean {
        val slid = runUntil { drawFrame(activity); if (open) drawer.isDrawerOpen(GravityCompat.START) else !drawer.isDrawerVisible(GravityCompat.START) }
        drawFrame(activity)
        return slid
    }

    /** Draws an activity's window (the current one by default) once, as the phone's renderer does each frame (a drawer's slide moves on frames). */
    fun drawFrame(activity: Activity = current): Bitmap {
        val root = activity.window.decorView
        return Bitmap.createBitmap(maxOf(root.width, 1), maxOf(root.height, 1), Bitmap.Config.ARGB_8888).also { root.draw(Canvas(it)) }
    }

    /** Draws an activity's window (the current one by default) into a PNG (works under @GraphicsMode(NATIVE)). */
    fun screenshot(file: File, activity: Activity = current) {
        val bitmap = drawFrame(activity)
        file.parentFile?.mkdirs()
        file.outputStream().use { bitmap.compress(Bitmap.CompressFormat.PNG, 100, it) }
    }

    companion object {
        /** The platform's permission request (PackageManager.ACTION_REQUEST_PERMISSIONS and its extras). */
        private const val PERMISSIONS_REQUEST = "android.content.pm.action.REQUEST_PERMISSIONS"
        private const val EXTRA_PERMISSION_NAMES = "android.content.pm.extra.REQUEST_PERMISSIONS_NAMES"
        private const val EXTRA_PERMISSION_RESULTS = "android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS"

        const val DEVICE_ANDROID_ID = "5f2b9c0d4e6a7b81"

        /** The host of the test that runs now. */
        private var running: AppHost? = null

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

        /**
         * The user's submit of a page's form, as the browser sends it (Robolectric's WebView runs no form): a POST of
         * its [fields] to [url], the page's own address (the backend's pages give their forms no action), its answer read.
         */
        fun postForm(url: String, vararg fields: Pair<String, String>) {
            val c = URL(url).openConnection() as HttpURLConnection
            c.requestMethod = "POST"
            c.doOutput = true
            c.readTimeout = 10_000
            c.outputStream.use { out -> out.write(fields.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }.toByteArray()) }
            c.inputStream.use { it.readBytes() }
        }

        /** Ends a test's app as the next test needs: its process ended, Koin and Firebase stopped, the backend and its settings gone. */
        fun stopApp(backend: BackendServer?) {
            running?.endProcess()
            running = null
            stopKoin()
            FirebaseApp.clearInstancesForTest()
            backend?.stop()
            System.clearProperty("app.api.url")
            System.clearProperty("app.geo.url")
        }
    }
}

/** Records an activity's state from the callbacks Android gives the Application (a plain Activity has no Lifecycle). */
private class PlainActivityStates(private val states: MutableMap<Activity, Lifecycle.State>) : Application.ActivityLifecycleCallbacks {
    override fun onActivityCreated(activity: Activity, savedInstanceState: Bundle?) { states[activity] = Lifecycle.State.CREATED }
    override fun onActivityStarted(activity: Activity) { states[activity] = Lifecycle.State.STARTED }
    override fun onActivityResumed(activity: Activity) { states[activity] = Lifecycle.State.RESUMED }
    override fun onActivityPaused(activity: Activity) { states[activity] = Lifecycle.State.STARTED }
    override fun onActivityStopped(activity: Activity) { states[activity] = Lifecycle.State.CREATED }
    override fun onActivitySaveInstanceState(activity: Activity, outState: Bundle) {}
    override fun onActivityDestroyed(activity: Activity) { states[activity] = Lifecycle.State.DESTROYED }
}

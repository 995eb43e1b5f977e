package com.braderel.pro.host

import android.app.Activity
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.ImageView
import android.widget.TextView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.FragmentActivity
import com.google.firebase.FirebaseApp
import java.io.File
import org.junit.After
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * The app's start (tools/start.sh), not a test: launches the app from its launcher intent against the backend's
 * replacement that start.sh runs as its own process (system properties app.api.url / app.geo.url), follows the
 * activities it opens until it waits for the user, and prints and draws (target/screens/NN-Activity.png) each screen.
 */
@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
class AppStart {
    private val host = AppHost()
    private val screens = File(System.getProperty("app.screens", "target/screens"))

    @After
    fun stop() {
        stopKoin()
        FirebaseApp.clearInstancesForTest()
    }

    @Test
    fun start() {
        val api = System.getProperty("app.api.url") ?: error("-Dapp.api.url=<the backend's URL> is not set")
        println("START app.api.url=$api app.geo.url=${System.getProperty("app.geo.url")}")
        screens.mkdirs()
        screens.listFiles { f -> f.name.endsWith(".png") }?.forEach { it.delete() }

        host.launch()
        var shown = 0
        while (shown < MAX_SCREENS) {
            val screen = host.current
            // The screen settles (its requests answered) or the app moves on to another activity.
            val movedOn = host.runUntil(SETTLE_MS) { host.current !== screen }
            record(++shown, screen, if (movedOn) "left for ${host.current.javaClass.simpleName}" else "waits for the user")
            if (!movedOn) break
        }
    }

    private fun record(n: Int, activity: Activity, state: String) {
        val file = File(screens, "%02d-%s.png".format(n, activity.javaClass.simpleName))
        host.screenshot(file, activity)
        println("SCREEN $n ${activity.javaClass.name} ($state${if (activity.isFinishing) ", finishing" else ""})")
        println("  shows: ${describe(activity)}")
        println("  png:   ${file.path}")
    }

    /** What is visible: the texts, fields, buttons and images of the window, and any dialog on top. */
    private fun describe(activity: Activity): String {
        val parts = mutableListOf<String>()
        walk(activity.window.decorView, parts, activity)
        (activity as? FragmentActivity)?.supportFragmentManager?.fragments
            ?.filterIsInstance<DialogFragment>()?.filter { it.dialog?.isShowing == true }
            ?.forEach { d ->
                val inner = mutableListOf<String>()
                d.dialog?.window?.decorView?.let { walk(it, inner, activity) }
                parts += "dialog ${d.javaClass.simpleName} {${inner.joinToString("; ")}}"
            }
        return parts.distinct().take(25).joinToString("; ").ifEmpty { "(nothing visible)" }
    }

    private fun walk(view: View, out: MutableList<String>, activity: Activity) {
        if (view.visibility != View.VISIBLE) return
        val name = if (view.id > 0) runCatching { activity.resources.getResourceEntryName(view.id) }.getOrNull() else null
        when (view) {
            is EditText -> out += "field ${name ?: ""}=\"${view.text}\"" + (view.hint?.let { " (hint \"$it\")" } ?: "")
            is Button -> if (view.text.isNotBlank()) out += "button \"${view.text}\""
            is TextView -> if (view.text.isNotBlank()) out += "\"${view.text.toString().replace('\n', ' ').take(60)}\""
            is ImageView -> if (name != null && view.drawable != null) out += "image $name"
        }
        if (view is ViewGroup) for (k in 0 until view.childCount) walk(view.getChildAt(k), out, activity)
    }

    companion object {
        /** How long a screen may stay unchanged before the app is taken to wait for the user. */
        const val SETTLE_MS = 8_000L
        /** A start that keeps moving between screens is cut off after this many. */
        const val MAX_SCREENS = 20
    }
}

package com.braderel.pro.host

// TEMPORARY scratch check of the host developer (to be deleted before the report).
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import com.braderel.pro.R
import com.braderel.pro.stubs.backend.BackendServer
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.main.taxi.MainTaxiActivity
import com.braderel.pro.ui.view.PinView
import com.google.firebase.FirebaseApp
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf

@RunWith(RobolectricTestRunner::class)
@org.robolectric.annotation.GraphicsMode(org.robolectric.annotation.GraphicsMode.Mode.NATIVE)
@org.robolectric.annotation.Config(qualifiers = "w360dp-h640dp-xhdpi")
class HostScratchCheck {
    private val host = AppHost()
    private var backend: BackendServer? = null

    @After
    fun stop() {
        stopKoin(); FirebaseApp.clearInstancesForTest(); backend?.stop()
        System.clearProperty("app.api.url"); System.clearProperty("app.geo.url")
    }

    private fun texts(v: View, out: MutableList<String> = mutableListOf()): List<String> {
        if (v.visibility != View.VISIBLE) return out
        if (v is TextView && v.text.isNotBlank()) out += v.text.toString()
        if (v is ViewGroup) for (k in 0 until v.childCount) texts(v.getChildAt(k), out)
        return out
    }

    @Test
    fun mainTaxiAfterLogin() {
        val backend = AppHost.startBackend().also { backend = it }
        host.launch()
        assertTrue(host.runUntil { host.current is LoginActivity && host.current.findViewById<EditText>(R.id.et_phone)?.text?.isNotEmpty() == true })
        println("SCRATCH perms asked: ${host.permissionRequests}")
        host.current.findViewById<EditText>(R.id.et_phone).setText("+79990000000")
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        host.current.findViewById<View>(R.id.btn_continue).performClick()
        assertTrue(host.runUntil { host.current.findViewById<PinView>(R.id.code_view) != null })
        host.current.findViewById<PinView>(R.id.code_view).value = backend.lastSmsCode("79990000000")!!
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        host.current.findViewById<View>(R.id.btn_continue).performClick()
        assertTrue(host.runUntil { host.current is MainTaxiActivity })
        val ok = host.runUntil(15_000) { host.current.findViewById<TextView>(R.id.tv_search_address)?.text?.isNotBlank() == true }
        println("SCRATCH address shown=$ok: " + host.current.findViewById<TextView>(R.id.tv_search_address)?.text)
        println("SCRATCH texts: " + texts(host.current.window.decorView).take(30))
        println("SCRATCH camera: " + host.map.camera + " objects: " + host.map.objects)
        println("SCRATCH outside: " + host.outside.map { it.action } + " perms: " + host.permissionRequests)
        host.screenshot(java.io.File("/tmp/host-main.png"))
        println("SCRATCH markers come: " + host.runUntil(10_000) { host.map.markers.isNotEmpty() })
        val m0 = host.map.markers.first()
        host.map.dragTo(m0.position!!)
        host.runUntil(2_000)
        println("SCRATCH after drag to marker: " + host.map.camera.target + " address " + host.current.findViewById<TextView>(R.id.tv_search_address)?.text)
        host.map.tapMarker(m0)
        host.runUntil(2_000)
        println("SCRATCH after tap camera: " + host.map.camera.target)
        val f = HostMap::class.java.getDeclaredField("listeners").apply { isAccessible = true }
        @Suppress("UNCHECKED_CAST") val ls = f.get(host.map) as MutableMap<String, Any?>
        println("SCRATCH listeners: " + ls.filterValues { it != null }.keys)
        val counts = mutableMapOf<String, Int>()
        for (k in listOf("setOnCameraIdleListener", "setOnCameraMoveStartedListener")) {
            val orig = ls[k] ?: continue
            val itf = orig.javaClass.interfaces.first { it.name.startsWith("com.google.android.gms.maps.internal") }
            ls[k] = java.lang.reflect.Proxy.newProxyInstance(itf.classLoader, arrayOf(itf)) { _, m, args ->
                counts.merge(k + ":" + (args?.toList() ?: ""), 1, Int::plus); m.invoke(orig, *(args ?: emptyArray())) }
        }
        host.map.dragTo(com.google.android.gms.maps.model.LatLng(55.751, 37.597))
        host.runUntil(5_000)
        println("SCRATCH after drag: " + host.map.camera.target + " address: " + host.current.findViewById<TextView>(R.id.tv_search_address)?.text)
        println("SCRATCH polygons: " + host.map.polygons + " events " + counts)
        val main = host.current
        main.startActivityForResult(android.content.Intent(main, com.braderel.pro.ui.map.MapActivity::class.java), 77)
        println("SCRATCH map activity: " + host.runUntil(5_000) { host.current is com.braderel.pro.ui.map.MapActivity })
        host.runUntil(5_000)
        println("SCRATCH map activity camera: " + host.map.camera + " main state " + (main as androidx.lifecycle.LifecycleOwner).lifecycle.currentState)
        host.current.setResult(android.app.Activity.RESULT_OK, android.content.Intent().putExtra("k", 1))
        host.current.onBackPressed()
        println("SCRATCH back: " + host.runUntil(5_000) { host.current === main && (main as androidx.lifecycle.LifecycleOwner).lifecycle.currentState == androidx.lifecycle.Lifecycle.State.RESUMED })
        host.runUntil(3_000)
        println("SCRATCH states: " + host.controllers.map { it.get().javaClass.simpleName + ":" + (it.get() as androidx.lifecycle.LifecycleOwner).lifecycle.currentState })
        assertTrue(ok)
    }
}

package com.braderel.pro

import android.content.Intent
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.host.AppHost
import com.braderel.pro.host.ShadowPushTokenRpc.Companion.DEVICE_PUSH_TOKEN
import com.braderel.pro.stubs.backend.BackendServer
import com.braderel.pro.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.main.provider.MainProviderActivity
import com.braderel.pro.ui.main.taxi.MainTaxiActivity
import com.braderel.pro.ui.other.country.CountryActivity
import com.braderel.pro.ui.profile.ProfileActivity
import com.braderel.pro.ui.splash.SplashActivity
import com.braderel.pro.ui.splash.SplashPresenter
import com.braderel.pro.ui.view.PinView
import com.braderel.pro.util.ErrorUtils
import java.net.ServerSocket
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/**
 * Start-up jobs from the launcher: J1 (splash loads the tenant's data and routes), J2 (log in by phone and SMS code),
 * J33 (the device's push token reaches the backend), then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class StartupJobsTest {
    private val host = AppHost()
    private var backend: BackendServer? = null
    private val app get() = RuntimeEnvironment.getApplication()

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    @After
    fun stop() {
        AppHost.stopApp(backend)
    }

    @Test
    fun j1_launcherLoadsTenantDataAndOpensTheLoginScreen() {
        val backend = AppHost.startBackend().also { backend = it }
        backend.advanceTime(3600)                       // the server's clock is an hour ahead: ping must tell
        assertTrue(host.launch() is SplashActivity)

        // The backend's tenant disables unauthorised clients, so a fresh install goes to the login screen.
        assertTrue("no login screen", host.runUntil { host.current is LoginActivity })
        assertFalse(host.current.intent.getBooleanExtra("arg_allow_back_action", true))
        assertTrue(host.controllers.first().get().isFinishing)
        val prefs = koin<PreferencesHelper>()
        assertEquals(listOf("1", "2"), runBlocking { koin<TenantRepository>().getTenantCityListAsync() }.map { it.cityId })
        assertEquals("map", prefs.getText("PREF_FIRST_SCREEN"))
        assertEquals("60", prefs.getText("RESENDING_SMS_VIA"))
        assertTrue(host.runUntil(5_000) { profile().inaccuracy < -3_500_000 })
    }

    @Test
    fun j2_logInByPhoneAndSmsCode() {
        val backend = AppHost.startBackend().also { backend = it }
        host.launch()
        assertTrue("no login screen", host.runUntil { host.current is LoginActivity })

        // The flag opens the countries, by name in the app's language, with their masks; the chosen one is the profile's.
        click(host.current.findViewById<View>(R.id.country_picker).findViewById(com.hbb20.R.id.rlClickConsumer))
        assertTrue("no country names", host.runUntil {
            host.current is CountryActivity && countryRows().map { findText(it, R.id.tv_name) }.containsAll(listOf("Россия", "Казахстан"))
        })
        click(countryRows().first { findText(it, R.id.tv_name) == "Россия" })
        assertTrue("no login screen", host.runUntil { host.current is LoginActivity })
        // Back on the login screen, the app reads the chosen country and sets the phone field again, empty, for its mask
        // (a few ms later, longer under load): the user types after a moment, not before it.
        host.runUntil(1_000)
        assertEquals("Россия", profile().country)

        val phone = DEMO_PHONE
        enterPhone(phone)
        val code = backend.lastSmsCode(phone)
        assertNotNull(code)

        enterCode(if (code == "000000") "111111" else "000000")
        val wrong = app.getString(ErrorUtils.getErrorDescription("SMS_CODE_INVALID"))
        assertTrue("no error shown", host.runUntil { snackbarText() == wrong })
        assertTrue(host.current is LoginActivity)

        enterCode(code!!)
        assertTrue("not logged in", host.runUntil { host.current is MainTaxiActivity })
        val profile = profile()
        assertTrue(profile.authorized)
        assertEquals(phone, profile.phone)
        assertEquals(DEMO_CLIENT_ID, profile.clientId)
    }

    @Test
    fun j33_devicePushTokenReachesTheBackend() {
        val backend = AppHost.startBackend().also { backend = it }
        host.launch()
        val prefs = koin<PreferencesHelper>()
        // The registration service gets the device's token in the background: in time for this start's splash, or
        // stored for the next start.
        assertTrue("no token", host.runUntil { host.current is LoginActivity && prefs.getText("device_token") == DEVICE_PUSH_TOKEN })

        host.current.onBackPressed()                       // the user leaves, and starts the app again
        val splash = host.launch()
        assertTrue("token not sent", host.runUntil {
            splash.isFinishing && host.current is LoginActivity && prefs.isPrefEnabled("is_token_send_to_server")
        })

        // The backend keeps the token by device; a client who gives their phone on this device owns it.
        enterPhone(DEMO_PHONE)
        assertEquals(DEVICE_PUSH_TOKEN, backend.pushTokenFor(DEMO_PHONE))
    }

    // ---- the rules ----

    @Test
    fun splashRoutesAnUnauthorisedClientToTheMapWhenTheTenantAllowsIt() {
        val prefs = koin<PreferencesHelper>()
        prefs.setPref("DISABLE_UNAUTHORIZED_CLIENT", false)
        val intent = route(Profile(authorized = false))
        assertEquals(MainTaxiActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("arg_checking_order_status_required", false))
    }

    @Test
    fun splashRoutesAnAuthorisedClientWithMissingRequiredFieldsToTheProfile() {
        val prefs = koin<PreferencesHelper>()
        prefs.setPref("REQUIRE_FILING_PROFILE", true)
        prefs.saveText("FILING_PROFILE_FIELDS", "[name,email]")
        val intent = route(Profile(authorized = true, phone = DEMO_PHONE, name = "Demo", email = ""))
        assertEquals(ProfileActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("arg_filing_required", false))
        assertTrue(intent.getBooleanExtra("arg_is_back_to_main", false))
    }

    @Test
    fun splashRoutesAnAuthorisedClientToTheShopWhenItIsTheFirstScreen() {
        val prefs = koin<PreferencesHelper>()
        prefs.setPref("DISABLE_UNAUTHORIZED_CLIENT", true)
        prefs.saveText("PREF_FIRST_SCREEN", "shop")
        val intent = route(Profile(authorized = true, phone = DEMO_PHONE))
        assertEquals(MainProviderActivity::class.java.name, intent.component?.className)
        assertTrue(intent.getBooleanExtra("arg_checking_order_status_required", false))
    }

    @Test
    fun splashShowsNoConnectionDialogWhenTheBackendIsUnreachable() {
        val port = ServerSocket(0).use { it.localPort }    // nothing listens there any more
        System.setProperty("app.api.url", "https://localhost:$port/")
        System.setProperty("app.geo.url", "https://localhost:$port/v1/")
        val splash = host.launch() as SplashActivity

        assertTrue("no dialog", host.runUntil {
            splash.supportFragmentManager.fragments.any { it is HasNoConnectionDialog && it.dialog?.isShowing == true }
        })
        val dialog = splash.supportFragmentManager.fragments.filterIsInstance<HasNoConnectionDialog>().single().dialog!!
        assertEquals(app.getString(R.string.button_repeat), dialog.findViewById<Button>(R.id.btn_left).text.toString())
        assertTrue(dialog.findViewById<TextView>(R.id.tv_message).text.isNotEmpty())
        assertTrue(host.current is SplashActivity)
    }

    // ---- helpers ----

    private fun route(profile: Profile): Intent =
        koin<SplashPresenter>().apply { this.profile = profile }.prepareNextActivity(app)

    private fun profile(): Profile = runBlocking { koin<ProfileRepository>().getProfileAsync() }

    /** Types the phone on the login phone screen and continues; waits for the code screen. */
    private fun enterPhone(phone: String) {
        assertTrue("no phone field", host.runUntil { host.current.findViewById<EditText>(R.id.et_phone)?.text?.isNotEmpty() == true })
        host.current.findViewById<EditText>(R.id.et_phone).setText("+$phone")
        assertEquals(phone, (host.current as LoginActivity).phone)
        click(host.current.findViewById(R.id.btn_continue))
        assertTrue("no code screen", host.runUntil { host.current.findViewById<PinView>(R.id.code_view) != null })
    }

    /** Types the code as a user does: a finger on a cell, delete for the digits there, the code's keys; then continues. */
    private fun enterCode(code: String) {
        val pin = host.current.findViewById<PinView>(R.id.code_view)
        click(pin.getChildAt(0))
        (List(pin.pinLength) { KeyEvent.KEYCODE_DEL } + code.map { KeyEvent.KEYCODE_0 + (it - '0') }).forEach { key ->
            host.current.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_DOWN, key))
            host.current.window.decorView.dispatchKeyEvent(KeyEvent(KeyEvent.ACTION_UP, key))
        }
        assertEquals(code, pin.value)
        click(host.current.findViewById(R.id.btn_continue))
    }

    private fun click(view: View) = host.tap(view)

    private fun countryRows(): List<View> =
        host.current.findViewById<RecyclerView>(R.id.rv_country)?.let { rv -> (0 until rv.childCount).map { rv.getChildAt(it) } }.orEmpty()

    private fun snackbarText(): String? =
        findText(host.current.window.decorView, com.google.android.material.R.id.snackbar_text)

    private fun findText(view: View, id: Int): String? {
        if (view.id == id && view is TextView) return view.text.toString()
        if (view is ViewGroup) for (k in 0 until view.childCount) findText(view.getChildAt(k), id)?.let { return it }
        return null
    }

    /** Sets one of the tenant's settings in the backend's data (backend-data.json's "settings"), as its operator would. */
    companion object {
        /** The client the backend's data starts with (backend-data.json). */
        const val DEMO_PHONE = "79990000000"
        const val DEMO_CLIENT_ID = "100"
    }
}

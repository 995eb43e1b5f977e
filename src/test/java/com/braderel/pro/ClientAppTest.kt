/*
 * Robolectric tests of the started application and of SettingsMapper. They check that Koin serves
 * working repositories and that a tenant settings response becomes stored flags, a payment type
 * and a first-screen config. Both tests read the same GlobalContext the application filled, and
 * tearDown resets it for the next test's application.
 */
package com.braderel.pro

import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.response.tenant.Settings
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.tenant.SettingsMapper
import com.google.firebase.FirebaseApp
import com.google.gson.Gson
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment

/** The Application as the manifest starts it: Koin and the app modules, and the settings it stores. */
@RunWith(RobolectricTestRunner::class)
class ClientAppTest {
    @After
    fun tearDown() {
        // Each test gets a fresh application that starts Koin again, and Koin refuses to start
        // while an instance is still running.
        stopKoin()
        FirebaseApp.clearInstancesForTest()
    }

    @Test
    fun applicationStartsKoinWithWorkingRepositories() {
        assertTrue(RuntimeEnvironment.getApplication() is ClientApp)
        val koin = GlobalContext.get()
        // With no user choice stored, the language reads "ru".
        assertEquals("ru", koin.get<PreferencesHelper>().getText("lang"))

        val profiles = koin.get<ProfileRepository>()
        profiles.insertProfile(Profile(phone = "79990000000", cityId = "1"))
        assertEquals("79990000000", profiles.getProfile().phone)
    }

    @Test
    fun settingsMapperStoresFlagsPaymentAndFirstScreen() {
        val koin = GlobalContext.get()
        val prefs = koin.get<PreferencesHelper>()
        val profiles = koin.get<ProfileRepository>()
        val tenant = koin.get<TenantRepository>()
        // The mapper is built by hand from Koin's own instances, so its writes land in the stores
        // the asserts read.
        val mapper = SettingsMapper(prefs, profiles, tenant)
        val settings = Gson().fromJson(
            """{"DISABLE_UNAUTHORIZED_CLIENT":"1","DISPLAY_CARD_TERMINAL":"1","DISPLAY_NEWS":"0",
               "first_screen":{"type_screen":"shop","blocks":[{"type":"badge","view":"list","badge_id":"7"}]}}""",
            Settings::class.java
        )
        // The same response is mapped twice, to prove that a repeated sync does not pile up stored
        // rows.
        mapper.responseToCached(settings)
        mapper.responseToCached(settings)
        Thread.sleep(500)       // the mapper adds the payment type on the IO dispatcher: let both syncs' inserts land

        // A flag of "1" reads as enabled and "0" as disabled.
        assertTrue(prefs.isPrefEnabled("DISABLE_UNAUTHORIZED_CLIENT"))
        assertFalse(prefs.isPrefEnabled("DISPLAY_NEWS"))
        assertEquals("shop", prefs.getText("PREF_FIRST_SCREEN"))
        // DISPLAY_CARD_TERMINAL at "1" makes the mapper insert a CARD_TERMINAL payment type.
        assertNotNull(profiles.getPaymentByType("CARD_TERMINAL"))
        // A badge block stores its badge id as the view; a second sync replaces, not duplicates.
        val config = tenant.getScreenConfig(2)!!
        assertNull(tenant.getScreenConfig(1))
        assertEquals("7", tenant.getBlock(config.id.toString())!!.value)

        // This response has DISPLAY_CARD_TERMINAL at "0" and no first_screen. So the card-terminal
        // payment is removed, and the first screen falls back to "map".
        mapper.responseToCached(Gson().fromJson("""{"DISPLAY_CARD_TERMINAL":"0"}""", Settings::class.java))
        assertEquals(null, profiles.getPaymentByType("CARD_TERMINAL"))
        assertEquals("map", prefs.getText("PREF_FIRST_SCREEN"))
    }
}

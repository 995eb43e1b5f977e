/*
 * Runs the app's repository calls against a BackendServer that is started fresh for each test,
 * then checks the answers and the state the backend keeps. Coroutine calls are unwrapped by
 * success, which turns an Error or any other non-Success result into a test failure. Rx-style
 * calls report to a Recorder, which pumps the main looper until enough answers arrive. Some tests
 * also reach into the backend: they read the SMS code it sent, move its clock forward or post a
 * card form, so status changes can be checked step by step.
 */
package com.braderel.pro.data

import android.app.Application
import android.os.Looper
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestCallbackListener
import com.braderel.pro.data.network.RequestResult
import com.braderel.pro.data.network.response.order.CreateOrderResult
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.repository.LoginRepository
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.data.repository.profile.ProfileRepository
import com.braderel.pro.data.repository.tenant.TenantRepository
import com.braderel.pro.data.storage.mappers.tariff.TariffResponseToTariffMapper
import com.braderel.pro.host.AppHost
import com.braderel.pro.stubs.backend.BackendServer
import com.google.firebase.FirebaseApp
import java.util.UUID
import kotlinx.coroutines.runBlocking
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.koin.core.context.stopKoin
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * The app's jobs against the backend's replacement, through the repositories and Retrofit client
 * that the app's own Koin modules build (the manifest's ClientApp starts them).
 */
@RunWith(RobolectricTestRunner::class)
class BackendJobsTest {
    /**
     * Recreated in start for every test, so no test sees orders, profiles or cards left by
     * another.
     */
    private lateinit var backend: BackendServer
    private lateinit var app: Application

    /** The client the replacement starts with (backend-data.json). */
    private val demo = Profile(clientId = "100", phone = "79990000000", cityId = "1")

    /**
     * Resolves T from the global Koin context the application started, so tests use the same wired
     * repositories and client as the app.
     */
    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    @Before
    fun start() {
        // The backend is started before the application is fetched, and giveAndroidId runs before
        // any repository call is made.
        backend = AppHost.startBackend()
        app = RuntimeEnvironment.getApplication()
        AppHost.giveAndroidId(app)
    }

    @After
    fun stop() {
        backend.stop()
        // Koin and Firebase are torn down so the next test's application can set them up again
        // from scratch.
        stopKoin()
        FirebaseApp.clearInstancesForTest()
    }

    /** Records what an Rx repository call reports; Rx delivers on the main looper. */
    private class Recorder : RequestCallbackListener {
        /**
         * Holds both answers and errors in arrival order; one Recorder can be reused, with each
         * await counting from the first event.
         */
        val events = mutableListOf<Any?>()
        override fun onError(throwable: Throwable?) { events += throwable }
        override fun onSuccess(result: Int) { events += result }
        override fun onSuccess(first: String?, second: String?) { events += first to second }
        override fun onSuccess(result: CreateOrderResult?) { events += result }
        override fun onSuccess(result: OrderInfo?) { events += result }

        /**
         * Waits until at least count events exist and returns the count-th one. For example,
         * await(2) on a Recorder that already holds one answer returns the second answer.
         */
        fun await(count: Int = 1): Any? {
            val end = System.currentTimeMillis() + 20_000
            while (events.size < count && System.currentTimeMillis() < end) {
                // Idling the main looper runs any delivery Rx has queued there; without it, the
                // loop would only time out after 20 seconds.
                shadowOf(Looper.getMainLooper()).idle()
                Thread.sleep(20)
            }
            assertTrue("no answer (got $events)", events.size >= count)
            // An error event becomes a test failure that carries the original cause, so callers
            // can cast the result directly.
            return events[count - 1].also { if (it is Throwable) throw AssertionError("call failed", it) }
        }
    }

    private fun <T> success(result: RequestResult<T>): T {
        // Error is rethrown with its cause, and any other non-Success result, such as a Warning,
        // fails the assertion below.
        if (result is RequestResult.Error) throw AssertionError("call failed", result.throwable)
        assertTrue("expected Success, got $result", result is RequestResult.Success)
        return (result as RequestResult.Success).data
    }

    @Test
    fun loginByPhoneAndSmsCode() = runBlocking {
        val login = koin<LoginRepository>()
        val profile = Profile(phone = "79161234567", cityId = "1")
        val sent = success(login.sendPhoneRequest(profile.phone, "FCM", profile))
        assertEquals(60, sent.result?.waitSeconds)

        // The backend keeps the code it generated for this phone; a different six-digit code is
        // picked so the first attempt is certain to be wrong.
        val code = backend.lastSmsCode(profile.phone)!!
        val wrongCode = if (code == "000000") "111111" else "000000"
        val wrong = login.sendPasswordFromSms(wrongCode, "FCM", profile)
        // A wrong code is not an Error but a Warning, whose info names the reason.
        assertEquals("SMS_CODE_INVALID", (wrong as RequestResult.Warning).info)

        val accepted = success(login.sendPasswordFromSms(code, "FCM", profile)).result!!
        assertEquals(1, accepted.acceptResult)
        // The new client id must exceed the seeded demo client's id of 100.
        assertTrue(accepted.clientProfile!!.clientId > 100)
    }

    @Test
    fun cityListAndSettings() = runBlocking {
        val tenant = koin<TenantRepository>()
        val cities = success(tenant.getTenantCity(Profile())).result.cityList!!
        assertEquals(listOf("Moscow", "Kazan"), cities.map { it.cityName })
        assertEquals("RUB", cities[0].currency)

        val settings = success(tenant.getSettingsRequest(Profile())).result!!.settings!!
        assertEquals("60", settings.resendingSmsVia)
    }

    @Test
    fun taxiOrderFromTariffsToCompletion() = runBlocking {
        val tenant = koin<TenantRepository>()
        val orders = koin<OrderRepository>()
        val tariffs = success(tenant.tariffListRequest(demo)).result
        val economy = tariffs.first { it.tariffId == "1" }
        assertEquals("Economy", economy.tariffName)

        // The order is composed locally as a temp order; its generated id is needed to attach
        // route points.
        val order = Order(BusinessConstants.STATUS_TEMP).apply {
            tariffId = economy.tariffId; orderType = "TAXI"; uuid = UUID.randomUUID().toString()
        }
        order.id = orders.insertOrder(order)
        listOf(
            Address("Moscow", "Tverskaya St", "13", "", "", "55.7610", "37.6090", "Tverskaya St, 13"),
            Address("Moscow", "Arbat St", "10", "", "", "55.7520", "37.5930", "Arbat St, 10"),
        ).forEachIndexed { i, a -> orders.insertAddressI(a.apply { type = "house"; orderId = order.id; position = i }) }
        val route = orders.getAddresses(order.id)!!
        assertEquals(listOf("Tverskaya St", "Arbat St"), route.map { it.street })

        // The price is asked for the locally stored route, and summaryCost arrives as a string
        // that must parse to a positive number.
        val price = success(orders.orderPriceRequest(app, order, null, demo, route)).result!!.costResult!!
        assertTrue("cost ${price.summaryCost}", price.summaryCost!!.toDouble() > 0)

        // createOrderRequest takes the cached tariff form, so the tariff from the network is
        // mapped first.
        val tariff = koin<TariffResponseToTariffMapper>().responseToCached(economy)
        val created = Recorder()
        orders.createOrderRequest(app, order, null, demo, tariff, route, null, false, null, null, null, null, null, null, null, null, created)
        val orderId = (created.await() as CreateOrderResult).orderId.toString()
        assertTrue(orderId.toInt() > 0)

        // A fresh Recorder for each call, so await(1) returns this call's answer and not an
        // earlier one.
        fun info(): OrderInfo = Recorder().also {
            orders.requestOrderInfo(demo, withRouteLine = false, orderId = orderId, orderType = "TAXI", listener = it)
        }.await() as OrderInfo

        val fresh = info()
        assertEquals("new", fresh.statusGroup)
        assertEquals(2, fresh.address.size)
        // The backend's status depends on its own clock: 10 seconds on, the order has a car; 600
        // more, it is completed.
        backend.advanceTime(10)
        val assigned = info()
        assertEquals("car_assigned", assigned.statusGroup)
        assertNotNull(assigned.carData)
        backend.advanceTime(600)
        assertEquals("completed", info().statusGroup)
    }

    @Test
    fun shopProviderItems() = runBlocking {
        // Sections and their items must come back in the backend's seeded order.
        val items = success(koin<ShopRepository>().getProviderItems(demo, "1", null)).result!!.sections
        assertEquals(listOf("Pizza", "Drinks"), items.map { it.name })
        assertEquals(listOf("Margherita", "Pepperoni", "Four Cheese"), items[0].items.map { it.name })
    }

    @Test
    fun profileUpdateIsReadBack() = runBlocking {
        val changed = demo.copy(name = "Ivan", surname = "Petrov", email = "ivan@example.com")
        // The update is sent with the changed copy, but the profile is read back using the
        // original demo, so the fields must come from the backend.
        val updated = success(koin<OrderRepository>().updateProfileRequest(changed, null)).result!!
        assertEquals(1, updated.updateResult)

        val read = success(koin<ProfileRepository>().getProfileRequest(demo)).result!!.clientProfile!!
        assertEquals(listOf("Ivan", "Petrov", "ivan@example.com"), listOf(read.name, read.surname, read.email))
    }

    @Test
    fun ownAddressIsCreatedAndListed() = runBlocking {
        val tenant = koin<TenantRepository>()
        val home = Address("Moscow", "Arbat St", "10", "", "2", "55.7520", "37.5930", "Home").apply { type = "home" }
        success(tenant.createClientOwnAddress(demo, home))

        // Only one saved address should match the street, and single fails if the create call
        // produced a duplicate.
        val saved = success(tenant.favoriteAddressRequest(demo)).result.single { it.address.street == "Arbat St" }
        assertEquals("home", saved.type)
        assertEquals(listOf("Arbat St", "10", "2"), listOf(saved.address.street, saved.address.house, saved.address.porch))
        // Latitude is sent as the string "55.7520" and read back as a number, so it is compared
        // within a tolerance.
        assertEquals(55.752, saved.address.lat!!, 1e-6)
    }

    @Test
    fun cardBindingGoesFromPendingToBound() {
        val profiles = koin<ProfileRepository>()
        val created = Recorder()
        // Two bindings are started; only the second one has its form posted, so the two can be
        // told apart.
        profiles.createCardRequest(demo, created)
        profiles.createCardRequest(demo, created)
        created.await(2)
        // Events are read by index because both answers land in the same Recorder in call order.
        val (left, _) = created.events[0] as Pair<*, *>
        val (orderId, url) = created.events[1] as Pair<*, *>
        // The returned URL must point at the backend's own card-binding page.
        assertTrue("$url", "$url".startsWith(backend.baseUrl() + "card_bind/"))
        AppHost.postForm("$url", "pan" to "4111111111111111")          // the bank page's form, as the user sends it

        val checks = Recorder()
        profiles.checkCardBinding(demo, left as String, checks)          // its page was never sent: no card
        // All checks share one Recorder, so each await index is the running count of answers.
        assertEquals(1, checks.await(1))
        profiles.checkCardBinding(demo, orderId as String, checks)
        // The first check after the form is posted answers 20, and the next one for the same order
        // answers 0.
        assertEquals(20, checks.await(2))
        profiles.checkCardBinding(demo, orderId, checks)
        assertEquals(0, checks.await(3))
    }
}

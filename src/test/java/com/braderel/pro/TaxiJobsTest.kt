package com.braderel.pro

import android.app.DatePickerDialog
import android.app.TimePickerDialog
import android.content.DialogInterface
import android.content.Intent
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.TextView
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import android.widget.EditText
import com.braderel.pro.host.AppHost
import com.braderel.pro.stubs.backend.BackendServer
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.main.taxi.MainTaxiActivity
import com.braderel.pro.ui.main.taxi.fragments.MainFragment
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity
import com.braderel.pro.ui.payment.PaymentActivity
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.tracking.offers.OfferListActivity
import com.braderel.pro.ui.view.PinView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import java.time.Duration
import java.util.Calendar
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Assert.fail
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast
import org.robolectric.Shadows.shadowOf

/** Taxi ordering on the main map screen (J7, J8, J9, J17, J26, J29, J30, J31), then the rules they rest on. */
@RunWith(RobolectricTestRunner::class)
class TaxiJobsTest {
    private val host = AppHost()
    private var backend: BackendServer? = null

    private inline fun <reified T : Any> koin(): T = GlobalContext.get().get()

    @After
    fun stop() {
        AppHost.stopApp(backend)
    }

    @Test
    fun j7_orderTaxiOnTheMapWithCostAndCarsNearby() {
        openMainScreen()
        pickFirstStep("Profsoyuznaya St, 61")
        waitFor("no cost") { selectedCost().isNotEmpty() && tariffNames().contains("Comfort") }
        assertTrue(selectedCost(), selectedCost().endsWith(" " + app.getString(R.string.currency_rubble)))   // in the city's currency
        assertTrue("no cars asked for", backend!!.received("get_cars").isNotEmpty())
        // "Оформить заказ" lies within the resting sheet: the user taps it without dragging the sheet up.
        assertEquals(BottomSheetBehavior.STATE_COLLAPSED, BottomSheetBehavior.from(view(R.id.bottom_container)).state)
        assertEquals(app.getString(R.string.button_checkout), (view(R.id.tv_checkout) as TextView).text.toString())
        click(view(R.id.action_button))
        waitFor("no tracking") { host.current is TrackingActivity }
        // The tracking shows where the ride goes.
        waitFor("no destination") { host.current.findViewById<TextView>(R.id.tv_add_address)?.run { isShown && text.startsWith("Profsoyuznaya St, 61") } == true }
        val order = placedOrder()
        assertEquals("1", order["tariff_id"])
        assertEquals("Tverskaya St, 7 | Profsoyuznaya St, 61", order["addresses"])
        // No price was asked for before a tariff was known.
        assertEquals(emptyList<String>(), backend!!.received("create_order").map { it["tariff_id"] }.filter { it.isNullOrEmpty() })
    }

    @Test
    fun j8_stepByStepOrder() {
        openMainScreen()
        pickFirstStep("Tverskaya St, 13")
        selectTariff("Step by step")
        click(view(R.id.action_button))
        waitFor("no step screen") { host.current is StepOrderActivity }
        assertEquals("8", host.current.intent.getStringExtra("arg_tariff_id"))
        // Its address search is centred on the map's marker, where the device is, not on a fixed place.
        val (lat, lon) = host.current.intent.getStringArrayListExtra("user_coords")!!.map { it.toDouble() }
        assertEquals(55.7585, lat, 1e-3)
        assertEquals(37.613, lon, 1e-3)
        // Wishes, payment, comment: "Continue" on each step, then the order on the last one.
        repeat(3) { if (host.current.findViewById<View>(R.id.btn_checkout)?.isShown != true) { click(view(R.id.btn_continue)); host.runUntil(1_000) } }
        waitFor("no last step") { host.current.findViewById<View>(R.id.btn_checkout)?.isShown == true }
        click(view(R.id.btn_checkout))
        val order = placedOrder()
        assertEquals("8", order["tariff_id"])
        assertEquals("Tverskaya St, 7 | Tverskaya St, 13", order["addresses"])
    }

    @Test
    fun j9_pickAddressesFromSavedAndHistoryListsAndAutocomplete() {
        openMainScreen()
        val items = texts(view(R.id.rv_address_selection))
        assertTrue(items.toString(), items.containsAll(listOf("Profsoyuznaya St, 61", "Tverskaya St, 13", "Arbat St, 10")))
        pickFirstStep("Arbat St, 10")
        waitFor("no destination") { (view(R.id.tv_add_address) as TextView).text.startsWith("Arbat St, 10") }
        click(view(R.id.tv_add_address))
        // The destination's picker offers the point on the map and the addresses it knows.
        waitFor("no autocomplete") { texts(dialogRoot()).containsAll(listOf(app.getString(R.string.select_on_map), "Arbat St, 10")) }
    }

    @Test
    fun j17_priceOfferOpensTheDriversOffers() {
        openMainScreen()
        pickFirstStep("Tverskaya St, 13")
        selectTariff("Your price")
        waitFor("no cost") { selectedCost("Your price").isNotEmpty() }
        val cost = selectedCost("Your price").filter { it.isDigit() }.toDouble()
        click(view(R.id.action_button))
        waitFor("no price dialog") { dialogRoot()?.findViewById<TextView>(R.id.tv_price)?.text?.isNotEmpty() == true }
        val root = dialogRoot()!!
        repeat(30) { click(root.findViewById(R.id.btn_minus)) }     // the price stops at the tariff's floor
        click(root.findViewById(R.id.card_order_with_price))
        // The price goes down by the tariff's step, to 20 % under the cost at most.
        assertEquals(cost * 0.8, placedOrder()["offered_price"]!!.toDouble(), 0.01)
        // The waiting screen asks for the drivers' offers; once one came, their list opens.
        val start = System.currentTimeMillis()
        waitFor("no offers", 15_000) { host.current is OfferListActivity && recycler(R.id.rv_drivers).childCount > 0 }
        assertEquals("Предложения", (host.current as OfferListActivity).supportActionBar?.title)
        // The user takes an offer with its own button: the order gets that driver, and the tracking screen shows it.
        val name = texts(tapRow(R.id.rv_drivers, R.id.btn_accept) { true }.findViewById(R.id.tv_name))[0].substringBefore(" ")
        waitFor("no driver") { host.current is TrackingActivity && texts(host.current.window.decorView).any { it.contains(name) } }
        assertEquals("accept", backend!!.received("update_order_offer_response").last()["status"])
        assertEquals("car_assigned", backend!!.lastOrder()!!["group"])
        // Each poll schedules the next once: the offers at most every 3 s; the tracking screen asks for the order 5 s later, once.
        val offers = backend!!.received("offer_order_worker_responses").size
        assertTrue("$offers offer polls", offers <= (System.currentTimeMillis() - start) / 3000 + 2)
        host.runUntil(1_000)
        val polled = backend!!.received("get_order_info").size
        assertTrue(host.runUntil(10_000) { backend!!.received("get_order_info").size > polled })
        host.runUntil(500)
        assertEquals(polled + 1, backend!!.received("get_order_info").size)
    }

    @Test
    fun j26_contactUsOpensTheDiallerAndMessengers() {
        openMainScreen()
        pickFirstStep("Tverskaya St, 13")
        waitFor("no contact us") { host.current.findViewById<View>(R.id.ll_contact_us).isShown }
        click(host.current.findViewById(R.id.ll_contact_us))
        waitFor("no call dialog") { dialogRoot()?.findViewById<View>(R.id.ll_type_list) != null }
        val rows = dialogRoot()!!.findViewById<ViewGroup>(R.id.ll_type_list)
        assertEquals(listOf("Dispatcher", "Support", "WhatsApp", "Viber", "Website"), texts(rows))
        click(rows.getChildAt(0))
        waitFor("no dial") { host.outside.any { it.action == Intent.ACTION_DIAL } }
        assertEquals("tel:+74950000000", host.outside.last().data.toString())
    }

    @Test
    fun j29_orderForALaterTime() {
        openMainScreen()
        pickFirstStep("Tverskaya St, 13")
        assertTrue(host.runUntil { selectedCost().isNotEmpty() })
        release(view(R.id.tv_preorder))
        val date = ShadowDialog.getLatestDialog() as DatePickerDialog
        val at = Calendar.getInstance().apply { add(Calendar.DAY_OF_MONTH, 1) }
        date.updateDate(at.get(Calendar.YEAR), at.get(Calendar.MONTH), at.get(Calendar.DAY_OF_MONTH))
        click(date.getButton(DialogInterface.BUTTON_POSITIVE))
        host.runUntil(300)
        val time = ShadowDialog.getLatestDialog() as TimePickerDialog
        time.updateTime(12, 0)
        click(time.getButton(DialogInterface.BUTTON_POSITIVE))
        host.runUntil(300)
        waitFor("no time") { (view(R.id.tv_preorder) as TextView).text.contains(":") }
        click(view(R.id.action_button))
        assertEquals("true", placedOrder()["preorder"])
    }

    @Test
    fun j30_orderForAnotherPassenger() {
        openMainScreen()
        pickFirstStep("Tverskaya St, 13")
        waitFor("no options") { view(R.id.tv_order_for_friend).isShown }
        release(view(R.id.tv_order_for_friend))
        waitFor("no passenger dialog") { dialogRoot()?.findViewById<View>(R.id.et_name) != null }
        dialogRoot()!!.findViewById<EditText>(R.id.et_name).setText("Anna")
        dialogRoot()!!.findViewById<EditText>(R.id.et_surname).setText("Petrova")
        click(dialogRoot()!!.findViewById(R.id.btn_save))
        assertTrue(host.runUntil { (view(R.id.tv_order_for_friend) as TextView).text.contains("Anna Petrova") })
        click(view(R.id.action_button))
        assertEquals("Anna Petrova", placedOrder()["passenger"])
    }

    @Test
    fun j31_unpaidPrepaidOrderShowsTheWarningThenTheBoundCardPaysANewOne() {
        openMainScreen()
        pickFirstStep("Tverskaya St, 13")
        selectTariff("Business")
        val rejected = orderBusiness()
        host.runUntil(6_000)
        val polls = backend!!.received("get_order_info").size
        assertTrue("polled $polls times in 6 s", polls in 1..3)
        backend!!.advanceTime(400)
        waitFor("no warning") { texts(dialogRoot()).contains(app.getString(R.string.error_failed_order_payment)) }
        assertTrue(host.current is MainTaxiActivity)
        // Then by the card, the route and tariff shown again: a new order, not the rejected one once more.
        click(dialogRoot()!!.findViewById(R.id.cv_got_it))
        chooseTheBoundCard()
        orderBusiness(rejected["id"])
        assertEquals("CARD", backend!!.received("create_order").last()["pay_type"])
        // The bank takes the prepayment from the card; the app's polling of the order then opens its tracking.
        waitFor("no tracking") { host.current is TrackingActivity }
    }

    @Test
    fun aWishAndACommentGoWithTheOrder() {
        openMainScreen()
        pickFirstStep("Tverskaya St, 13")
        selectTariff("Comfort")
        waitFor("no wishes row") { view(R.id.tv_wishes).isShown }
        release(view(R.id.tv_wishes))
        waitFor("no wishes") { texts(dialogRoot()?.findViewById(R.id.rv_wishes)).contains("Child seat") }
        tapRow(R.id.rv_wishes, R.id.btn_plus) { texts(it).contains("Child seat") }
        click(dialogRoot()!!.findViewById(R.id.btn_save_wishes))
        release(view(R.id.tv_comment))
        waitFor("no comment dialog") { dialogRoot()?.findViewById<View>(R.id.btn_save_addresses) != null }
        dialogRoot()!!.findViewById<View>(R.id.item_comment).findViewById<EditText>(R.id.ed_comment).setText(" Gate 2 ")
        click(dialogRoot()!!.findViewById(R.id.btn_save_addresses))
        click(view(R.id.action_button))
        val order = placedOrder()
        assertEquals("""[{"option_id":"1","quantity":"1"}]""", order["options"])
        assertEquals("Gate 2", order["comment"])
    }

    // ---- the rules ----

    @Test
    fun tariffGroupsFilterTheListAndSwitchTheTariff() {
        openMainScreen()
        pickFirstStep("Tverskaya St, 13")
        waitFor("no groups") { texts(view(R.id.rv_tariff_groups)) == listOf("Taxi", "Delivery", "Boats") }
        tapRow(R.id.rv_tariff_groups) { texts(it) == listOf("Boats") }
        waitFor("no boats") { tariffNames() == listOf("Boat rental") }
        assertEquals(app.getString(R.string.action_continue), (view(R.id.tv_checkout) as TextView).text.toString())
    }

    private fun dump(tag: String) {
        val a = host.current
        if (a !is MainTaxiActivity) { println("EXPLORE [$tag] current=" + a.javaClass.simpleName + " " + texts(a.window.decorView)); return }
        println("EXPLORE [$tag] current=" + a.javaClass.simpleName)
        for (id in listOf(R.id.layout_find_address, R.id.layout_parent_full, R.id.rv_tariff, R.id.rv_tariff_groups, R.id.other_buttons,
                R.id.button_container, R.id.pointer, R.id.tv_big_warning))
            println("EXPLORE   " + a.resources.getResourceEntryName(id) + " visible=" + a.findViewById<View>(id)?.isShown)
        println("EXPLORE   tariffs=" + tariffNames() + " groups=" + texts(a.findViewById(R.id.rv_tariff_groups)))
        println("EXPLORE   addresses: " + a.findViewById<TextView>(R.id.tv_search_address)?.text + " / " + a.findViewById<TextView>(R.id.tv_add_address)?.text)
        val pr = mainFragment().presenter
        println("EXPLORE   presenter tariff=" + pr.tariff + " list=" + pr.tariffList.size + " groups=" + pr.tariffGroupList.size + " addresses=" +
            pr.addressList.map { it.label } + " location=" + (a as MainTaxiActivity).currentLocation + " toast=" + ShadowToast.getTextOfLatestToast())
        println("EXPLORE   order=" + backend!!.lastOrder() + " outside=" + host.outside + " dialog=" + texts(dialogRoot()))
        for (p in listOf("create_order", "costing_order", "get_cars", "get_order_info", "get_client_own_addresses", "get_client_history_address",
                "offer_order_worker_responses", "get_tariffs_list"))
            println("EXPLORE   " + p + " x" + backend!!.received(p).size + " last=" + backend!!.received(p).lastOrNull())
    }

    private val app get() = RuntimeEnvironment.getApplication()

    /** Lets the app run until [cond] holds; otherwise shows what the screen and the backend had, and fails. */
    private fun waitFor(tag: String, millis: Long = 20_000, cond: () -> Boolean) {
        if (!host.runUntil(millis, cond)) { dump(tag); fail(tag) }
    }

    /** The order the app placed in this test, after [before] (the backend's data starts with a past one). */
    private fun placedOrder(before: String? = seedOrder): Map<String, String> {
        waitFor("no order") { backend!!.lastOrder()?.get("id").let { it != null && it != before } }
        return backend!!.lastOrder()!!
    }

    private var seedOrder: String? = null

    private fun view(id: Int): View = host.current.findViewById(id)

    private fun recycler(id: Int): RecyclerView = host.current.findViewById(id)

    /** The launcher, the login, then the main screen with its first step (the tenant's AUTO_FIND_FIRST_ADDRESS). */
    private fun openMainScreen() {
        backend = AppHost.startBackend()
        seedOrder = backend!!.lastOrder()?.get("id")
        host.launch()
        logIn()
        waitFor("no first step") { texts(view(R.id.rv_address_selection)).contains("Tverskaya St, 13")
            && (host.current as MainTaxiActivity).currentLocation != null && mainFragment().presenter.tariffGroupList.isNotEmpty()
            && pickupSettled() }
    }

    /**
     * The pickup's reverse came back and no request of the app is on its way (its Rx workers ended, their answers ran):
     * the app keeps whichever reverse answer comes last, and one landing after the first step's tap drops the destination.
     */
    private fun pickupSettled() = mainFragment().presenter.addressList.firstOrNull()?.label in listOf("Tverskaya St, 7", "Red Square")
        && Thread.getAllStackTraces().keys.none { it.isAlive && it.name.startsWith("RxNewThreadScheduler") } && shadowOf(Looper.getMainLooper()).isIdle

    /** Taps an address of the first step's list (brought up first if it lies below the sheet); the sheet then shows the route and the tariffs. */
    private fun pickFirstStep(label: String) {
        tapRow(R.id.rv_address_selection, inSheet = true) { texts(it).contains(label) }
        waitFor("no tariffs") { view(R.id.layout_parent_full).isShown && tariffNames().contains("Economy") }
    }

    /** A row of the sheet that lies below its resting height (its middle out of sight): the user drags the sheet up by its top edge, and it settles open. */
    private fun bringUp(row: View) {
        val sheet = BottomSheetBehavior.from(view(R.id.bottom_container))
        if (sheet.state == BottomSheetBehavior.STATE_EXPANDED || host.inSight(row)) return
        host.drag(view(R.id.bottom_container), 0f, -600f, y = 0.05f)
        waitFor("sheet not open") { sheet.state == BottomSheetBehavior.STATE_EXPANDED }
    }

    private fun mainFragment() =
        (host.current as MainTaxiActivity).supportFragmentManager.findFragmentById(R.id.main_fragment) as MainFragment

    /** The client's bound card, chosen in Payment from the drawer; back on the map. */
    private fun chooseTheBoundCard() {
        click(view(R.id.fab_menu))
        assertTrue("drawer closed", host.drawerSlid(view(R.id.drawer_layout) as DrawerLayout, open = true))
        tapRow(R.id.rv_side_nav_options) { texts(it).contains(app.getString(R.string.menu_payment_title)) }
        waitFor("no payment screen") { host.current is PaymentActivity }
        tapRow(R.id.rv_payment) { texts(it).contains("555555******4444") }
        host.current.onBackPressed()
        waitFor("no map screen") { host.current is MainTaxiActivity && pickupSettled() }
        // The drawer, closed as Payment opened, slides away on the map's frames.
        assertTrue("drawer shown", host.drawerSlid(view(R.id.drawer_layout) as DrawerLayout, open = false))
    }

    /** The route's Business order, once its cost is shown: the order placed after [before]. */
    private fun orderBusiness(before: String? = seedOrder): Map<String, String> {
        waitFor("no cost") { selectedCost("Business").isNotEmpty() }
        click(view(R.id.action_button))
        return placedOrder(before)
    }

    /** Scrolls the tariff list to a tariff and taps it. */
    private fun selectTariff(name: String) {
        val rv = recycler(R.id.rv_tariff)
        val main = mainFragment()
        rv.scrollToPosition(main.presenter.tariffList.indexOfFirst { it.tariffName == name })
        waitFor("no $name") { tariffNames().contains(name) }
        tapRow(R.id.rv_tariff) { it.findViewById<TextView>(R.id.tv_name).text == name }
        assertTrue(host.runUntil { main.presenter.tariff?.tariffName == name })
    }

    /** The cost shown on a tariff's card (the selected one shows it), or "". */
    private fun selectedCost(name: String = "Economy"): String {
        val rv = host.current.findViewById<RecyclerView>(R.id.rv_tariff) ?: return ""
        return (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { it.findViewById<TextView>(R.id.tv_name).text == name }
            ?.findViewById<TextView>(R.id.tv_cost)?.takeIf { it.isShown }?.text?.toString() ?: ""
    }

    /** The content of the dialog on top (a bottom sheet or a plain dialog), or null. */
    private fun dialogRoot(): View? = ShadowDialog.getLatestDialog()?.takeIf { it.isShowing }?.window?.decorView

    /** A finger lifted on a row of the sheet that acts on touch (its start, away from its end icon), brought up first. */
    private fun release(v: View) {
        bringUp(v)
        host.tap(v, x = 0.1f)
        host.runUntil(500)
    }

    private fun texts(v: View?): List<String> = when (v) {
        is TextView -> listOf(v.text.toString())
        is ViewGroup -> (0 until v.childCount).flatMap { texts(v.getChildAt(it)) }
        else -> emptyList()
    }

    private fun tariffNames(): List<String> {
        val rv = host.current.findViewById<RecyclerView>(R.id.rv_tariff) ?: return emptyList()
        return (0 until rv.childCount).mapNotNull { rv.getChildAt(it).findViewById<TextView>(R.id.tv_name)?.text?.toString() }
    }

    // ---- helpers ----

    private fun logIn() {
        assertTrue("no login screen", host.runUntil { host.current is LoginActivity })
        assertTrue(host.runUntil { host.current.findViewById<EditText>(R.id.et_phone)?.text?.isNotEmpty() == true })
        host.current.findViewById<EditText>(R.id.et_phone).setText("+" + StartupJobsTest.DEMO_PHONE)
        click(host.current.findViewById(R.id.btn_continue))
        assertTrue(host.runUntil { host.current.findViewById<PinView>(R.id.code_view) != null })
        host.current.findViewById<PinView>(R.id.code_view).value = backend!!.lastSmsCode(StartupJobsTest.DEMO_PHONE)!!
        click(host.current.findViewById(R.id.btn_continue))
        assertTrue("not logged in", host.runUntil { host.current is MainTaxiActivity })
    }

    /**
     * Taps a list's row that [match]es, found after the pause, with the list at rest and only while its holder has a position (rows are rebound meanwhile);
     * a row of the sheet's own list ([inSheet]) is brought up first.
     */
    private fun tapRow(id: Int, button: Int = View.NO_ID, inSheet: Boolean = false, match: (View) -> Boolean): View {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        val rv = dialogRoot()?.findViewById(id) ?: recycler(id)
        val row = { (0 until rv.childCount).map { rv.getChildAt(it) }.firstOrNull { rv.getChildViewHolder(it).bindingAdapterPosition != RecyclerView.NO_POSITION && match(it) } }
        waitFor("no row") { !rv.isAnimating && row() != null }     // the list at rest, as the user taps it
        if (inSheet) bringUp(row()!!)
        val tapped = row()!!
        click(if (button == View.NO_ID) tapped else tapped.findViewById(button))
        return tapped
    }

    private fun click(view: View) = host.tap(view)
}

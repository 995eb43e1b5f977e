package com.braderel.pro

import android.app.Dialog
import android.content.Intent
import android.view.View
import android.view.ViewGroup
import android.webkit.WebView
import android.widget.EditText
import android.widget.ImageButton
import android.widget.RatingBar
import android.widget.TextView
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.app.AppCompatDelegate
import androidx.appcompat.view.menu.ActionMenuItemView
import androidx.appcompat.widget.Toolbar
import androidx.drawerlayout.widget.DrawerLayout
import androidx.recyclerview.widget.RecyclerView
import androidx.fragment.app.DialogFragment
import androidx.fragment.app.Fragment
import androidx.fragment.app.FragmentActivity
import com.braderel.pro.host.AppHost
import com.braderel.pro.stubs.backend.BackendServer
import com.braderel.pro.ui.main.taxi.MainTaxiActivity
import com.braderel.pro.ui.main.taxi.fragments.MainFragment
import com.braderel.pro.ui.orders.OrdersActivity
import com.braderel.pro.ui.other.browse.BrowseActivity
import com.braderel.pro.ui.other.filling_profile.ProfileFillingActivity
import com.braderel.pro.ui.other.referral.ReferralActivity
import com.braderel.pro.ui.other.settings.SettingsActivity
import com.braderel.pro.ui.own_addresses.OwnAddressActivity
import com.braderel.pro.ui.payment.PaymentActivity
import com.braderel.pro.ui.profile.ProfileActivity
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.tracking.detail_order.DetailOrderActivity
import com.braderel.pro.ui.view.PinView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.gson.JsonElement
import com.google.gson.JsonObject
import com.google.gson.JsonParser
import java.net.URL
import java.net.URLEncoder
import javax.net.ssl.HttpsURLConnection
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowDialog
import org.robolectric.shadows.ShadowToast

/**
 * Tracking, order details and the account screens from the launcher: J3 (required profile), J4 (profile), J6 (settings),
 * J16 (tracking), J18 (orders), J19 (order details), J20 (own addresses), J21 (payment methods), J22 (promo codes),
 * J23 (referral), J25 (help); then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class AccountJobsTest {
    private val host = AppHost()
    private lateinit var backend: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @After
    fun stop() {
        AppHost.stopApp(backend)
        AppParams.isTasi = false
    }

    @Test
    fun j4_editProfileSendsNoUnpickedBirthDateAndWarnsOfABadEmail() {
        logIn()
        drawer(0, "Demo User")                                 // the drawer's header
        assertTrue("no profile", host.runUntil { host.current is ProfileActivity })
        editProfile { it.findViewById<EditText>(R.id.et_surname).setText("Tester") }
        assertTrue("not saved", host.runUntil { profileOnBackend()["surname"].asString == "Tester" })
        assertEquals("", profileOnBackend()["birth"].asString)    // no date was picked: none is sent

        editProfile { it.findViewById<EditText>(R.id.et_email).setText("demo@") }
        assertTrue("no warning", host.runUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.error) })
        assertEquals("demo@example.com", profileOnBackend()["email"].asString)
    }

    @Test
    fun j3_newClientFillsTheRequiredProfileAfterLogin() {
        logIn(NEW_PHONE) { dialogShown(R.id.btn_save_profile) }
        // The sheet opens fully, then shows the profile.
        val dialog = awaitDialog { it.findViewById<View>(R.id.btn_save_profile) != null && (it as BottomSheetDialog).behavior.state == BottomSheetBehavior.STATE_EXPANDED }
        dialog.findViewById<EditText>(R.id.et_name).setText("Anna")
        click(dialog.findViewById(R.id.btn_save_profile))
        assertEquals(app.getString(R.string.empty), dialog.findViewById<EditText>(R.id.et_email).error)   // email is required too
        dialog.findViewById<EditText>(R.id.et_email).setText("anna@example.com")
        click(dialog.findViewById(R.id.btn_save_profile))
        assertTrue("no map", host.runUntil { host.current is MainTaxiActivity })
        assertEquals("Anna", profileOnBackend(NEW_PHONE)["name"].asString)
        assertEquals("anna@example.com", profileOnBackend(NEW_PHONE)["email"].asString)
    }

    @Test
    fun j6_switchTheMapAndTheLanguageInSettings() {
        logIn()
        for ((map, fragment) in listOf(R.string.map_yandex to "FragmentYMap", R.string.map_google to "FragmentGMap")) {
            drawer(R.string.menu_options_title)
            assertTrue("no settings", host.runUntil { host.current is SettingsActivity })
            tapText(app.getString(map))
            click(host.current.findViewById(R.id.btn_save))
            host.current.onBackPressed()
            assertTrue("no $fragment", host.runUntil { host.current is MainTaxiActivity && fragments().any { it.javaClass.simpleName == fragment } })
            toTariffs()
        }
        drawer(0, "Настройки")                                 // the app starts in Russian
        assertTrue("no settings", host.runUntil { host.current is SettingsActivity && findText(roots(), "Язык") != null })
        tapText("English")
        click(host.current.findViewById(R.id.btn_save))
        assertEquals("en", AppCompatDelegate.getApplicationLocales().toLanguageTags())    // asked of the system
        // The phone applies it: the settings screen, then the map screen below it, show English.
        assertTrue("not in English", host.runUntil { host.current is SettingsActivity && findText(roots(), "Language") != null })
        host.current.onBackPressed()
        drawer(0, "Settings")
    }

    @Test
    fun j20_addAnOwnAddress() {
        logIn()
        drawer(R.string.menu_my_addresses_title)
        assertTrue("no addresses screen", host.runUntil { host.current is OwnAddressActivity })
        clickMenu(R.id.action_add_address)
        val dialog = awaitDialog { it.findViewById<View>(R.id.ed_street) != null }
        dialog.findViewById<EditText>(R.id.ed_street).setText("Arbat")
        // The list then shows the matches (after its pause for typing) instead of the addresses it opened with.
        val list = listOf(dialog.window!!.decorView)
        assertTrue("no matches", host.runUntil { findText(list, "Arbat St, 10") != null && findText(list, "Profsoyuznaya St, 61") == null })
        tapText("Arbat St, 10")
        assertTrue("not saved", host.runUntil {
            apiList("get_client_own_addresses", "phone" to StartupJobsTest.DEMO_PHONE)
                .any { it.asJsonObject["address"].asJsonObject["label"].asString == "Arbat St, 10" }
        })
        assertTrue("not listed", host.runUntil { host.current is OwnAddressActivity && findText(roots(), "Arbat St, 10") != null })
        val addresses = host.current
        tapUp()
        assertTrue("not left", host.runUntil { addresses.isFinishing })
    }

    @Test
    fun j16_trackACardOrderCallTheDriverAndTipAtTheEnd() {
        logIn()
        drawer(R.string.menu_payment_title)
        tapText(CARD)                                           // pays by the client's card
        host.current.onBackPressed()
        val id = orderFromTheMap()
        assertEquals("The driver waits 5 minutes free of charge", host.current.findViewById<TextView>(R.id.tv_additional_info).text)
        backend.advanceTime(10)                                 // a car is found
        val title = host.current.findViewById<TextView>(R.id.tv_title)
        assertTrue("no car", host.runUntil { title.text == "The driver is on the way to you" })
        click(host.current.findViewById(R.id.btn_contact_us))
        tapText(app.getString(R.string.executor))
        assertTrue("no dialer", host.runUntil { host.outside.isNotEmpty() })
        assertEquals("tel:+" + orderOnBackend(id)["car_data"].asJsonObject["driver_phone"].asString, host.outside.last().data.toString())
        backend.advanceTime(300)                                // the ride ends, paid by card
        assertTrue("no tips", host.runUntil { host.current is DetailOrderActivity && host.current.findViewById<View>(R.id.layout_worker_tips).isShown })
    }

    @Test
    fun j18_ordersHistoryListsPastOrdersAgainAfterAnOrdersDetails() {
        logIn()
        drawer(R.string.menu_my_orders_title)
        assertTrue("no order", host.runUntil { host.current is OrdersActivity && findText(roots(), "Arbat St, 10") != null })
        assertTrue(findText(roots(), app.getString(R.string.status_completed)) != null)
        tapText("Arbat St, 10")
        assertTrue("no details", host.runUntil { host.current is DetailOrderActivity && host.current.findViewById<View>(R.id.l_rating).isShown })
        val details = host.current
        details.onBackPressed()
        assertTrue("no list", host.runUntil { host.current is OrdersActivity && details.isDestroyed })     // the details are gone
        host.current.onBackPressed()
        // Later, the list again: asked of the backend once more, and shown.
        val asked = backend.received("get_orders_list").size
        drawer(R.string.menu_my_orders_title)
        assertTrue("no order again", host.runUntil { host.current is OrdersActivity && findText(roots(), "Arbat St, 10") != null })
        assertTrue(backend.received("get_orders_list").size > asked)
    }

    @Test
    fun j18_ordersHistoryLoadsTheNextPageAtTheListsEnd() {
        logIn()
        // Fifty newer orders, each cancelled, fill the first page; the past order comes on the second.
        repeat(50) {
            val id = api("create_order", "tariff_id" to "1", "phone" to StartupJobsTest.DEMO_PHONE, "idempotent_key" to "page$it",
                "address" to """[{"lat":"55.7585","lon":"37.613","label":"Tverskaya St, 7"}]""")["order_id"].asString
            api("reject_order", "order_id" to id, "phone" to StartupJobsTest.DEMO_PHONE)
        }
        drawer(R.string.menu_my_orders_title)
        assertTrue("no older order", host.runUntil(40_000) {
            host.current is OrdersActivity && findText(roots(), "Arbat St, 10").also { if (it == null) swipeUp() } != null
        })
        // The second page came back short: no further page is asked for.
        assertEquals(listOf("2"), backend.received("get_orders_list").map { it["page"] }.filter { it != "1" })
    }

    @Test
    fun j19_rateAPastOrderAndOpenItsReport() {
        logIn()
        drawer(R.string.menu_my_orders_title)
        assertTrue("no order", host.runUntil { host.current is OrdersActivity && findText(roots(), "Arbat St, 10") != null })
        val listed = generateSequence(findText(roots(), "Arbat St, 10")) { it.parent as? View }.firstNotNullOf { it.findViewById<TextView>(R.id.tv_date) }.text.toString()
        tapText("Arbat St, 10")
        assertTrue("no details", host.runUntil { host.current is DetailOrderActivity && host.current.findViewById<View>(R.id.l_rating).isShown && host.current.findViewById<View>(R.id.rb_review).width > 0 })
        // The details give the order's time as the list does, in its city's time.
        assertEquals(listed, host.current.findViewById<TextView>(R.id.tv_date).text.toString())
        tapStar(host.current.findViewById(R.id.rb_review), 4)
        val dialog = awaitDialog { it.findViewById<View>(R.id.cv_done) != null }
        assertEquals(4f, dialog.findViewById<RatingBar>(R.id.rb_review).rating)
        dialog.findViewById<EditText>(R.id.ed_comment).setText("Quick and polite")
        click(dialog.findViewById(R.id.cv_done))
        assertTrue("not rated", host.runUntil { orderOnBackend(5000).get("rating")?.asInt == 4 })
        // The app says so in a snackbar over the bottom of the screen, where the report's link now lies: the user waits for it to go.
        val screen = { listOf(host.current.window.decorView) }
        assertTrue("no confirmation", host.runUntil { findText(screen(), app.getString(R.string.button_done)) != null })

        // The completed order's report: the backend's page of it opens in the app's browser.
        assertTrue("no report", host.runUntil { findText(screen(), app.getString(R.string.button_done)) == null && host.current.findViewById<View>(R.id.tv_receipt).isShown })
        click(host.current.findViewById(R.id.tv_receipt))
        val page = (URL(pageUrl()).openConnection() as HttpsURLConnection).apply { readTimeout = 10_000 }.inputStream.reader().readText()
        assertTrue(page, "Arbat St, 10" in page && "Cost: " + orderOnBackend(5000)["summary_cost"].asString in page)
    }

    @Test
    fun j21_addACardThroughTheBankPageThenDeleteIt() {
        logIn()
        drawer(R.string.menu_payment_title)
        assertTrue("no card", host.runUntil { host.current is PaymentActivity && findText(roots(), CARD) != null })
        click(host.current.findViewById(R.id.add_card))
        assertTrue("no bank page", host.runUntil { host.current is BrowseActivity })
        host.current.onBackPressed()                            // the user leaves the bank's page unsent: no card
        assertTrue("no failure", host.runUntil { ShadowToast.getTextOfLatestToast() == app.getString(R.string.payment_adding_card_error) })
        assertEquals(listOf(CARD), cardsOnBackend())
        click(host.current.findViewById(R.id.add_card))
        AppHost.postForm(pageUrl(), "pan" to "4111111111111111")  // the user sends the page's form with the number
        host.current.onBackPressed()                            // and leaves the bank's page
        assertTrue("card not listed", host.runUntil { host.current is PaymentActivity && findText(roots(), NEW_CARD) != null })
        assertTrue(cardsOnBackend().contains(NEW_CARD))
        // The refreshed list holds each card once.
        assertEquals(1, roots().flatMap { all(it) }.count { it is TextView && it.isShown && it.text.toString() == CARD })
        // The check ends with that list: cash chosen now stays chosen past a 5 s poll, and no more lists are asked for.
        val cash = app.getString(R.string.payment_type_cash)
        tapText(cash)
        val cashChosen = { generateSequence(findText(roots(), cash)) { it.parent as? View }.firstOrNull { it.hasOnClickListeners() }?.findViewById<View>(R.id.iv_selected)?.isShown == true }
        assertTrue("cash not chosen", host.runUntil { cashChosen() })
        val asked = backend.received("get_client_cards").size
        host.runUntil(6_000)
        assertTrue("cash not kept", cashChosen())
        assertEquals(asked, backend.received("get_client_cards").size)

        var row: View = findText(roots(), NEW_CARD)!!
        while (!row.isLongClickable) row = row.parent as View
        host.tap(row, holdMs = 1000)
        click((ShadowDialog.getLatestDialog() as AlertDialog).getButton(AlertDialog.BUTTON_POSITIVE))
        assertTrue("not deleted", host.runUntil { !cardsOnBackend().contains(NEW_CARD) && findText(roots(), NEW_CARD) == null })
    }

    @Test
    fun j22_applyAPromoCodeAndSeeItInCoupons() {
        logIn()
        drawer(R.string.menu_coupons)
        // The backend's clock is put on to 17:00 (the coupon ends a year on, at that hour), so its end shows in 24-hour time.
        backend.advanceTime(((17 - java.util.Calendar.getInstance().get(java.util.Calendar.HOUR_OF_DAY) + 24) % 24) * 3600L)
        assertEquals(app.getString(R.string.coupon_added_status_success), enterPromoCode("welcome10"))
        assertTrue("not listed", host.runUntil { findText(roots(), "Welcome discount") != null })
        val end = roots().flatMap { all(it) }.single { it.id == R.id.tv_expiration_date } as TextView
        assertTrue(end.text.toString(), Regex(" 17:\\d\\d:\\d\\d$").containsMatchIn(end.text))
        // Its line tells what the discount is on: the order.
        assertTrue(findText(roots(), app.getString(R.string.coupon_discount_on_first_order, "10")) != null)
        assertEquals(app.getString(R.string.coupon_warning_not_found), enterPromoCode("NOSUCHCODE"))
    }

    @Test
    fun j23_joinTheReferralProgrammeAndShareTheCode() {
        logIn()
        drawer(R.string.menu_invite)
        assertTrue("no programme", host.runUntil { host.current is ReferralActivity && findText(roots(), "Invite a friend") != null })
        tapText(app.getString(R.string.action_continue))
        val code = { host.current.findViewById<TextView>(R.id.tv_code) }       // the list is shown again
        assertTrue("no code", host.runUntil { code().isShown && code().text.isNotEmpty() })
        tapText(app.getString(R.string.referral_share))
        assertTrue("not shared", host.runUntil { host.outside.isNotEmpty() })
        val shared = host.outside.last().getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertTrue(shared.getStringExtra(Intent.EXTRA_TEXT)!!.endsWith(" " + code().text))
    }

    @Test
    fun j25_helpShowsTheTenantsHelpPage() {
        logIn()
        drawer(R.string.menu_help)
        assertTrue("no help page", host.runUntil {
            host.current is BrowseActivity &&
                shadowOf(host.current.findViewById<WebView>(R.id.webview)).lastLoadDataWithBaseURL?.data?.contains("Call the dispatcher") == true
        })
    }

    // ---- the rules ----

    @Test
    fun trackingTitleFollowsTheStatusAPaymentChangeKeepsThePickupAndCashGetsNoTips() {
        logIn()
        val id = orderFromTheMap()
        val title = host.current.findViewById<TextView>(R.id.tv_title)
        host.runUntil(5_000) { title.text.isNotEmpty() }
        assertEquals(app.getString(R.string.search_suitable_executor), title.text.toString())
        val pickup = pickupOnBackend(id)
        // The payment lies below the resting sheet, under the buttons: the user drags the sheet up.
        host.drag(host.current.findViewById(R.id.bottom_container), 0f, -600f, y = 0.05f)
        click(host.current.findViewById(R.id.block_payment))
        tapText(app.getString(R.string.payment_type_cash))
        assertTrue("not updated", host.runUntil { orderOnBackend(id)["payment"].asJsonObject["type"].asString == "CASH" })
        assertEquals(pickup, pickupOnBackend(id))
        backend.advanceTime(10)
        assertTrue("no car", host.runUntil { title.text == "The driver is on the way to you" })
        backend.advanceTime(300)
        assertTrue("no details", host.runUntil { host.current is DetailOrderActivity && host.current.findViewById<View>(R.id.l_rating).isShown })
        assertFalse(host.current.findViewById<View>(R.id.layout_worker_tips).isShown)
    }

    @Test
    fun requiredProfileOpensTheOrganisationFormOnlyInTheTasiFlavour() {
        AppParams.isTasi = true
        logIn(NEW_PHONE) { host.current is ProfileFillingActivity }
    }

    @Test
    fun promoCodeDialogRefusesAnEmptyOrUsedCode() {
        logIn()
        drawer(R.string.menu_coupons)
        assertEquals(app.getString(R.string.coupon_warning_is_wrong), enterPromoCode(""))
        assertEquals(app.getString(R.string.coupon_added_status_success), enterPromoCode("WELCOME10"))
        assertEquals(app.getString(R.string.coupon_warning_is_wrong), enterPromoCode("WELCOME10"))
    }

    // ---- helpers ----

    /** Starts the backend and the app from the launcher, and logs in by phone and SMS code; waits for the map. */
    private fun logIn(phone: String = StartupJobsTest.DEMO_PHONE, until: () -> Boolean = { host.current is MainTaxiActivity }) {
        backend = AppHost.startBackend()
        host.launch()
        assertTrue("no login screen", host.runUntil { host.current.findViewById<EditText>(R.id.et_phone)?.text?.isNotEmpty() == true })
        host.current.findViewById<EditText>(R.id.et_phone).setText("+$phone")
        click(host.current.findViewById(R.id.btn_continue))
        assertTrue("no code screen", host.runUntil { host.current.findViewById<PinView>(R.id.code_view) != null })
        host.current.findViewById<PinView>(R.id.code_view).value = backend.lastSmsCode(phone)!!
        click(host.current.findViewById(R.id.btn_continue))
        assertTrue("not logged in", host.runUntil(until = until))
    }

    private fun editProfile(fill: (Dialog) -> Unit) {
        clickMenu(R.id.action_edit_profile)
        val dialog = awaitDialog { it.findViewById<View>(R.id.btn_save_profile) != null }
        assertTrue(host.runUntil { dialog.findViewById<EditText>(R.id.et_name).text.isNotEmpty() })
        fill(dialog)
        click(dialog.findViewById(R.id.btn_save_profile))
    }

    /**
     * On the map screen: once the pickup is found (Tverskaya St, 7, where the device is, or Red Square, the city centre's
     * place, when that reverse answer comes last: the app keeps the last one, as TaxiJobsTest's pickupSettled allows) and the first step offers the
     * destinations, picks one; the tariffs are then shown.
     */
    private fun toTariffs() {
        val tariffs = { host.current.findViewById<View>(R.id.layout_parent_full).isShown }
        assertTrue("no pickup", host.runUntil {
            host.current is MainTaxiActivity && host.current.findViewById<TextView>(R.id.tv_search_address).text.let { it.startsWith("Tverskaya St, 7") || it.startsWith("Red Square") } &&
                (tariffs() || findText(roots(), "Profsoyuznaya St, 61") != null) &&
                // as TaxiJobsTest waits: two overlapping city detections can leave the tariff list empty (see the note)
                ((host.current as MainTaxiActivity).supportFragmentManager.findFragmentById(R.id.main_fragment) as MainFragment)
                    .presenter.tariffGroupList.isNotEmpty()
        })
        if (!tariffs()) tapText("Profsoyuznaya St, 61")          // the route is kept when the screen comes back
        assertTrue("no tariffs", host.runUntil { tariffs() && findText(roots(), "Economy") != null })
    }

    /** From the map screen's first step to the tariffs; taps the order button; the order's id. */
    private fun orderFromTheMap(): Long {
        toTariffs()
        click(host.current.findViewById(R.id.action_button))
        assertTrue("no tracking", host.runUntil { host.current is TrackingActivity })
        return (host.current as TrackingActivity).orderId.toLong()
    }

    private fun pickupOnBackend(id: Long) = orderOnBackend(id)["address"].asJsonArray[0].asJsonObject["label"].asString

    /** In the coupons screen: opens the code dialog, enters the code, taps OK; the status the dialog then shows. */
    private fun enterPromoCode(code: String): String {
        assertTrue("no coupons screen", host.runUntil { host.current.findViewById<View>(R.id.tv_enter_coupon) != null })
        click(host.current.findViewById(R.id.tv_enter_coupon))
        val dialog = awaitDialog { it.findViewById<View>(R.id.ed_coupon)?.isShown == true }
        dialog.findViewById<EditText>(R.id.ed_coupon).setText(code)
        click(dialog.findViewById(R.id.btn_activate_bonus))
        val status = dialog.findViewById<TextView>(R.id.tv_status)
        assertTrue("no answer", host.runUntil { status.isShown && status.text.isNotEmpty() })
        val text = status.text.toString()
        click(dialog.findViewById(R.id.btn_activate_bonus))     // "Got it" closes it
        assertTrue(host.runUntil { !dialog.isShowing })
        return text
    }

    /** A touch on the [star]th star of a rating bar, as a finger gives it. */
    private fun tapStar(bar: RatingBar, star: Int) {
        val x = bar.paddingLeft + (bar.width - bar.paddingLeft - bar.paddingRight) * (star - 0.5f) / bar.numStars
        host.tap(bar, x = x / bar.width)
    }

    /** The address of the page the app's browser shows, once it is open. */
    private fun pageUrl(): String {
        var url: String? = null
        assertTrue("no page", host.runUntil {
            url = (host.current as? BrowseActivity)?.let { shadowOf(it.findViewById<WebView>(R.id.webview)).lastLoadedUrl }
            url != null
        })
        return url!!
    }

    private fun fragments(): List<Fragment> {
        fun all(f: Fragment): List<Fragment> = listOf(f) + f.childFragmentManager.fragments.flatMap { all(it) }
        return (host.current as FragmentActivity).supportFragmentManager.fragments.flatMap { all(it) }
    }

    private fun dialogShown(viewId: Int) = (host.current as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
        .filterIsInstance<DialogFragment>().any { it.dialog?.isShowing == true && it.dialog?.findViewById<View>(viewId) != null }

    private fun orderOnBackend(id: Long): JsonObject =
        api("get_order_info", "order_id" to id.toString(), "phone" to StartupJobsTest.DEMO_PHONE)["order_info"].asJsonObject

    private fun cardsOnBackend(): List<String> =
        apiList("get_client_cards", "phone" to StartupJobsTest.DEMO_PHONE).map { it.asString }

    private fun profileOnBackend(phone: String = StartupJobsTest.DEMO_PHONE): JsonObject =
        api("get_client_profile", "phone" to phone)["client_profile"].asJsonObject

    /** The backend's answer (its result) to a GET, as any client of it would ask. */
    private fun apiResult(path: String, vararg params: Pair<String, String>): JsonElement {
        val query = params.joinToString("&") { it.first + "=" + URLEncoder.encode(it.second, "UTF-8") }
        val c = URL(backend.baseUrl() + path + "?" + query).openConnection() as HttpsURLConnection
        c.readTimeout = 10_000
        return JsonParser.parseString(c.inputStream.reader().readText()).asJsonObject["result"]
    }

    private fun api(path: String, vararg params: Pair<String, String>) = apiResult(path, *params).asJsonObject

    private fun apiList(path: String, vararg params: Pair<String, String>) = apiResult(path, *params).asJsonArray.toList()

    /** The shown dialog (of a DialogFragment of the current activity) that [match]es. */
    private fun awaitDialog(match: (Dialog) -> Boolean): Dialog {
        var found: Dialog? = null
        assertTrue("no dialog", host.runUntil {
            found = (host.current as FragmentActivity).supportFragmentManager.fragments.filterIsInstance<DialogFragment>()
                .mapNotNull { it.dialog }.lastOrNull { it.isShowing && match(it) }
            found != null
        })
        return found!!
    }

    /** Opens the drawer (its menu button) and taps an item: the string [label], or [text]. */
    private fun drawer(label: Int, text: String = app.getString(label)) {
        assertTrue("no map screen", host.runUntil { host.current is MainTaxiActivity })
        click(host.current.findViewById(R.id.fab_menu))
        val drawer = host.current.findViewById<DrawerLayout>(R.id.drawer_layout)
        assertTrue("drawer closed", host.drawerSlid(drawer, open = true))
        val map = host.current
        tapText(text)
        // The app closes the drawer as it opens the item: it slides shut on the map's frames, whatever is on top.
        assertTrue("drawer open", host.drawerSlid(drawer, open = false, map))
    }

    /** A swipe up on each list of the screen that can scroll further down, as the user looks for an item. */
    private fun swipeUp() {
        for (r in roots()) for (v in all(r)) if (v is RecyclerView && v.isShown && v.canScrollVertically(1)) v.scrollBy(0, v.height / 2)
    }

    /** A tap on the visible text's view (or the nearest clickable view holding it) in the current screen or its dialogs. */
    private fun tapText(text: String) {
        var view: View? = null
        assertTrue("no '$text' on screen", host.runUntil { view = findText(roots(), text); if (view == null) swipeUp(); view != null })
        var v: View = view!!
        while (!v.isClickable && !v.hasOnClickListeners() && v.parent is View) v = v.parent as View
        click(v)
    }

    private fun roots(): List<View> = listOf(host.current.window.decorView) +
        ((host.current as? FragmentActivity)?.supportFragmentManager?.fragments.orEmpty()
            .filterIsInstance<DialogFragment>().mapNotNull { it.dialog?.takeIf { d -> d.isShowing }?.window?.decorView })

    private fun findText(roots: List<View>, text: String): View? {
        fun find(v: View): View? {
            if (v.visibility != View.VISIBLE) return null
            if (v is TextView && v.text.toString() == text) return v
            if (v is ViewGroup) for (k in 0 until v.childCount) find(v.getChildAt(k))?.let { return it }
            return null
        }
        return roots.reversed().firstNotNullOfOrNull { find(it) }
    }

    /** A tap on a toolbar action of the current screen. */
    private fun clickMenu(id: Int) {
        var item: View? = null
        assertTrue("no menu item", host.runUntil {
            item = all(host.current.window.decorView).firstOrNull { it is ActionMenuItemView && it.itemData.itemId == id }
            item != null
        })
        click(item!!)
    }

    /** A tap on the up arrow of the current screen's toolbar. */
    private fun tapUp() {
        val bar = all(host.current.window.decorView).first { it is Toolbar && it.isShown } as Toolbar
        click(all(bar).first { it is ImageButton && it.contentDescription == bar.navigationContentDescription })
    }

    private fun all(v: View): List<View> = listOf(v) + ((v as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { all(g.getChildAt(it)) } } ?: emptyList())

    private fun click(view: View) = host.tap(view)

    private companion object {
        const val NEW_PHONE = "79990000123"
        /** The card the user binds on the bank's page, masked. */
        const val NEW_CARD = "411111******1111"
        /** The demo client's card in the backend's data. */
        const val CARD = "555555******4444"
    }
}

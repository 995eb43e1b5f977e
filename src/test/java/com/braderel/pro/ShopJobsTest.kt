package com.braderel.pro

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.NumberPicker
import android.widget.SeekBar
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import androidx.viewpager2.widget.ViewPager2
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.OrderTimeInterval
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.data.repository.order.OrderRepository
import com.braderel.pro.host.AppHost
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.stubs.backend.BackendServer
import com.braderel.pro.ui.dialog.provider_addresses_polygon.ProviderPolygonInfoDialog
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.choose_city.ChooseCityActivity
import com.braderel.pro.ui.main.provider.MainProviderActivity
import com.braderel.pro.ui.orders.OrdersActivity
import com.braderel.pro.ui.other.settings.SettingsActivity
import com.braderel.pro.ui.shop.search_items.SearchProductActivity
import com.braderel.pro.ui.other.news.NewsActivity
import com.braderel.pro.ui.shop.ShopRootActivity
import com.braderel.pro.ui.shop.checkout.ShopCheckoutActivity
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.view.PinView
import com.melmetor.mistoryview.StoryDisplayActivity
import java.time.Duration
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.koin.core.context.GlobalContext
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf

/**
 * Shop jobs from the launcher against the backend's shop-first tenant: J10 (shop home), J11 (catalogue and product),
 * J12 (cart), J13 (checkout), J16 (a shop order's tracking, also from My orders), J14 (favourites), J15 (search), J24 (news reader), J5 (city, from Settings and, with
 * location off, from the shop home); then the rules they rest on.
 */
@RunWith(RobolectricTestRunner::class)
class ShopJobsTest {
    private val host = AppHost()
    private lateinit var backend: BackendServer
    private val app get() = RuntimeEnvironment.getApplication()

    @Before
    fun start() {
        System.setProperty("backend.first_screen", "shop")
        backend = AppHost.startBackend()
    }

    @After
    fun stop() {
        AppHost.stopApp(backend)
        System.clearProperty("backend.first_screen")
    }

    @Test
    fun j10_shopHomeShowsAddressStoriesCatalogueAndNews() {
        val home = shopHome()
        assertTrue(host.runUntil { home.findViewById<TextView>(R.id.tv_address)!!.text.isNotEmpty() })
        val shown = shownTexts(home.findViewById(R.id.rv_content)!!)
        // "Popular" is the backend's badge name (the block of that badge's products).
        for (text in listOf("Welcome", "Pepperoni", "Popular", "New Comfort cars", app.getString(R.string.search_products), app.getString(R.string.promotions)))
            assertTrue("$text not shown in $shown", text in shown)
        // The delivery address: a tap opens the address choice; the client's home address takes effect.
        val address = home.findViewById<TextView>(R.id.tv_address)!!
        host.tap(address)
        assertTrue("no address choice", host.runUntil { (dialogView(home, R.id.rv_addresses) as? RecyclerView)?.adapter?.itemCount ?: 0 > 1 })
        click(itemWithText(dialogView(home, R.id.rv_addresses) as RecyclerView, "Profsoyuznaya St, 61"))
        val taken = host.runUntil { "Profsoyuznaya St" in address.text }
        assertTrue("address not taken: ${address.text}", taken)
        // The product filter (its button an image, its save button a word): only the products with a thin dough stay.
        val filter = home.findViewById<android.widget.ImageView>(R.id.fab_filter)!!
        assertTrue("blank filter button", filter.drawable != null)
        click(filter)
        assertTrue("no filter", host.runUntil { (dialogView(home, R.id.ll_type_list) as? RecyclerView)?.adapter?.itemCount ?: 0 > 0 })
        sheetOpen(home)
        click(itemWithText(dialogView(home, R.id.ll_type_list) as RecyclerView, "Thin"))
        val done = dialogView(home, R.id.btn_save_product_filter) as TextView
        assertEquals(app.getString(R.string.button_done), done.text.toString())
        click(done)
        val filtered = host.runUntil { shownTexts(home.findViewById(R.id.rv_content)!!, nested = false).let { "Margherita" in it && "Pepperoni" !in it } }
        assertTrue("not filtered: ${shownTexts(home.findViewById(R.id.rv_content)!!, nested = false)}", filtered)
        // The stories: a tap opens them; tapping through the first story's two pages turns to the next story.
        click(itemWithText(home.findViewById(R.id.rv_content)!!, "Welcome"))
        assertTrue("no stories", host.runUntil { host.current is StoryDisplayActivity })
        val pager = (host.current.findViewById<ViewGroup>(android.R.id.content)!!.getChildAt(0) as ViewPager2)
        repeat(2) { tapRight(pager) }
        assertTrue("not paged", host.runUntil { pager.currentItem == 1 })
        // The last story has one page: a tap ends the stories, and the shop home is back.
        tapRight(pager)
        assertTrue("stories not ended", host.runUntil { host.current === home })
    }

    @Test
    fun j11_productCardAddsToCart() {
        val home = shopHome()
        openProductCard(home, "Margherita")
        // The card's sum (the full price struck, then the price to pay): both sizes, 40 cm at its discounted 690 and 30 cm at 550,
        // the Jalapeno's 50, then twice that.
        for (size in listOf("40 cm", "30 cm")) click(findView(dialogView(home, android.R.id.content)!!) { it is TextView && it.text.startsWith(size) }!!)
        click(itemWithText(dialogView(home, R.id.rv_additives) as RecyclerView, "Jalapeno"))
        val sum = dialogView(home, R.id.tv_sum) as TextView
        assertTrue("sum ${sum.text}", host.runUntil { sum.text.endsWith(" 1290 ₽") })
        click(dialogView(home, R.id.btn_plus)!!)
        assertTrue("sum ${sum.text}", host.runUntil { sum.text.endsWith(" 2580 ₽") })
        click(dialogView(home, R.id.btn_add_to_cart)!!)
        val bar = home.findViewById<TextView>(R.id.tv_button_text)!!
        assertTrue("no checkout bar", host.runUntil { dialogView(home, R.id.btn_add_to_cart) == null && home.findViewById<View>(R.id.bottom_container)!!.visibility == View.VISIBLE && bar.text.startsWith("2680") })
        // The home's bar sums the cart itself, the additive once per size: (550 + 50 + 690 + 50) × 2. A home row's price puts the
        // product in the cart; the row's plus makes it two: 2680 and 2 × 720.
        val row = itemWithText(home.findViewById(R.id.rv_content)!!, "Four Cheese")
        val count = row.findViewById<TextView>(R.id.tv_count)!!
        click(row.findViewById(R.id.layout_button)!!)
        assertTrue("not added: ${count.text}", host.runUntil { count.text == "1" && bar.text.startsWith("3400") })
        click(row.findViewById(R.id.btn_plus)!!)
        assertTrue("row ×${count.text}, bar ${bar.text}", host.runUntil { count.text == "2" && bar.text.startsWith("4120") })
        val cart = toCart(home)
        assertTrue("cart not ×2", host.runUntil { itemWithText(cart.findViewById(R.id.rv_cart)!!, "Four Cheese").findViewById<TextView>(R.id.tv_count)!!.text.toString() == "2" })
        // Margherita's one row names both sizes, in the card's order: (550 + 690 + the Jalapeno's 50) × 2, and the full (550 + 750 + 50) × 2 below.
        val margherita = { itemWithText(cart.findViewById(R.id.rv_cart)!!, "Margherita").let { "${it.findViewById<TextView>(R.id.tv_variant)!!.text} ${it.findViewById<TextView>(R.id.tv_cost)!!.text}" } }
        assertTrue("row ${margherita()}", host.runUntil { margherita() == "30 cm, 40 cm 2580 ₽\n2700 ₽" })
        // Its bar, as the backend prices it: the 2580 and 1440, the cutlery's 10, and no courier cost on an order this large.
        val cartBar = cart.findViewById<TextView>(R.id.tv_button_text)!!
        assertTrue("cart bar ${cartBar.text}", host.runUntil { cartBar.text.startsWith("4030") })
    }

    @Test
    fun j12_cartShowsTheItemQuantityAndTotal() {
        val cart = openCart()
        val rv = cart.findViewById<RecyclerView>(R.id.rv_cart)!!
        // The provider adds a cutlery set to the cart. The cart asks its price as it opens: the 590, the cutlery's 10 and the
        // courier's 150, on the screen and on its bottom bar.
        val summary = cart.findViewById<TextView>(R.id.tv_summary)!!
        val bar = cart.findViewById<TextView>(R.id.tv_button_text)!!
        assertTrue("not priced: ${summary.text} | ${bar.text}", host.runUntil { summary.text.startsWith("750") && bar.text.startsWith("750") })
        assertTrue("no cutlery", app.getString(R.string.cutlery) in shownTexts(rv))
        val item = itemWithText(rv, "Pepperoni")
        assertEquals("1", item.findViewById<TextView>(R.id.tv_count)!!.text.toString())
        assertTrue("blank plus or minus", listOf(R.id.btn_plus, R.id.btn_minus).all { item.findViewById<android.widget.ImageButton>(it)!!.drawable != null })
        click(item.findViewById(R.id.btn_plus)!!)
        assertTrue(host.runUntil { itemWithText(rv, "Pepperoni").findViewById<TextView>(R.id.tv_count)!!.text.toString() == "2" })
        assertTrue(host.runUntil { summary.text.startsWith("1340") })
        // Pickup: no delivery cost, and the backend prices a pickup.
        click(itemWithText(cart.findViewById(R.id.rv_delivery_type)!!, app.getString(R.string.delivery_type_pickup)))
        assertTrue(host.runUntil { summary.text.startsWith("1190") })
        assertTrue("\"delivery_type\":\"pickup\"" in lastAsked("delivery_info"))
        // The stored order keeps its type and takes the delivery type.
        val stored = GlobalContext.get().get<OrderRepository>().getTempOrder()!!
        assertEquals("SHOP pickup", "${stored.orderType} ${stored.deliveryType}")
        // The promo code row: a code the backend doesn't know is not found; welcome10 takes 10 % off the 1190.
        val promoRow = findView(cart.findViewById(R.id.content)!!) { it is TextView && it.text == app.getString(R.string.enter_promo_code) }
        for ((code, answer) in listOf("nosuch" to R.string.promo_code_warning_not_found, "welcome10" to R.string.promo_code_description_success)) {
            click(promoRow!!)
            assertTrue("no promo dialog", host.runUntil { dialogView(cart, R.id.ed_coupon)?.isShown == true })
            (dialogView(cart, R.id.ed_coupon) as EditText).setText(code)
            click(dialogView(cart, R.id.btn_activate_bonus)!!)
            assertTrue(code, host.runUntil { listOf(R.id.tv_status, R.id.tv_status_description).any { (dialogView(cart, it) as? TextView)?.text == app.getString(answer) } })
            pressBackOnDialog(cart)
            assertTrue(host.runUntil { dialogView(cart, R.id.ed_coupon) == null })
        }
        assertTrue(host.runUntil { summary.text.startsWith("1071") })
        // An offer under the cart joins it: the backend prices the cart with it (product 104).
        click(itemWithText(cart.findViewById(R.id.rv_offers)!!, "Lemonade").findViewById(R.id.button_add_to_cart)!!)
        assertTrue("offer not added", host.runUntil { "\"product_id\":\"104\"" in lastAsked("delivery_info") })
        // The order goes with the code.
        click(cart.findViewById(R.id.action_button)!!)
        assertTrue("no checkout", host.runUntil { (host.current as? ShopCheckoutActivity)?.findViewById<TextView>(R.id.tv_action_button)?.text?.isNotEmpty() == true })
        click(host.current.findViewById(R.id.action_button)!!)
        assertTrue("no tracking", host.runUntil { host.current is TrackingActivity })
        assertEquals("welcome10", backend.received("create_order").last()["promo_code"])
    }

    @Test
    fun cartUnderTheMinimumSumIsBlockedUntilRaisedOverIt() {
        val home = shopHome()
        openProductCard(home, "Lemonade")
        click(dialogView(home, R.id.btn_add_to_cart)!!)
        assertTrue(host.runUntil { home.findViewById<View>(R.id.bottom_container)!!.visibility == View.VISIBLE })
        click(home.findViewById(R.id.action_button)!!)
        // A lemonade (150) and the cutlery's 10 to deliver, under the Pizza Place's 500: once priced (with the courier's 150), the bar is off.
        assertTrue("no cart", host.runUntil { host.current is ShopRootActivity })
        val cart = host.current as ShopRootActivity
        val bar = cart.findViewById<View>(R.id.action_button)!!
        assertTrue("not blocked", host.runUntil { cart.findViewById<TextView>(R.id.tv_button_text)!!.text.startsWith("310") && !bar.isEnabled })
        click(bar)
        host.runUntil(2000) { false }
        assertTrue("checkout opened", host.current === cart)
        // Four lemonades (610) are over the minimum: the bar opens the checkout again.
        val rv = cart.findViewById<RecyclerView>(R.id.rv_cart)!!
        for (n in 2..4) {
            click(itemWithText(rv, "Lemonade").findViewById(R.id.btn_plus)!!)
            assertTrue(host.runUntil { itemWithText(rv, "Lemonade").findViewById<TextView>(R.id.tv_count)!!.text == "$n" })
        }
        assertTrue("still blocked", host.runUntil { cart.findViewById<TextView>(R.id.tv_button_text)!!.text.startsWith("760") && bar.isEnabled })
        toCheckout(cart)
    }

    @Test
    fun j13_checkoutCreatesTheOrder() {
        val checkout = toCheckout(openCart())
        // The delivery time, once the checkout's loading screen is gone: the user turns the date wheel to tomorrow and the
        // time wheel to its second slot.
        click(checkout.findViewById(R.id.tv_time)!!)
        assertTrue("no dates", host.runUntil { dialogView(checkout, R.id.interval_date)?.isEnabled == true })
        turn(dialogView(checkout, R.id.interval_date) as NumberPicker)
        // The dialog asks tomorrow's price; its time wheel hides while it loads and comes back with tomorrow's slots.
        val tomorrow = java.text.SimpleDateFormat("dd.MM.yyyy", java.util.Locale.US).format(java.util.Date(System.currentTimeMillis() + 86_400_000))
        assertTrue("no intervals", host.runUntil { "\"date\":\"$tomorrow\"" in lastAsked("timeToOrder") && dialogView(checkout, R.id.progress)?.isShown == false &&
            (dialogView(checkout, R.id.interval_value) as NumberPicker).let { it.isShown && it.displayedValues?.firstOrNull() == "09:00-10:00" } })
        turn(dialogView(checkout, R.id.interval_value) as NumberPicker)
        click(dialogView(checkout, R.id.cv_save)!!)
        // The checkout asks the price for that time; a loading screen covers it until the answer.
        val tvTime = checkout.findViewById<TextView>(R.id.tv_time)!!
        val timed = host.runUntil { "10:00" in tvTime.text && !checkout.findViewById<View>(R.id.fullscreen_dialog)!!.isShown &&
            "10:00-11:00" in lastAsked("timeToOrder") }
        assertTrue("no time: ${tvTime.text}", timed)
        // Bonuses: the tariff lets them pay 5% of the 750 order, 37 of the client's 50; the user spends them all.
        click(checkout.findViewById(R.id.bonus_selector)!!)
        assertTrue("no bonuses", host.runUntil { (dialogView(checkout, R.id.bonus_count) as? SeekBar)?.max == 37 })
        (dialogView(checkout, R.id.bonus_count) as SeekBar).progress = 37
        click(dialogView(checkout, R.id.btn_save)!!)
        // The screen shows what is sent: the 37 bonuses, and the price asked with them (still the order's 750).
        assertTrue("price not asked with the bonuses", host.runUntil { backend.received("create_order").last()["bonus_payment"] == "37" })
        val total = checkout.findViewById<TextView>(R.id.tv_action_button)!!
        val shown = host.runUntil { checkout.findViewById<TextView>(R.id.tv_bonus)!!.text == "37" && total.text.startsWith("750") }
        assertTrue("bonuses ${checkout.findViewById<TextView>(R.id.tv_bonus)!!.text}, total ${total.text}", shown)
        // The flat's number and floor typed on the checkout go with the delivery address.
        checkout.findViewById<EditText>(R.id.et_apt)!!.setText("45")
        checkout.findViewById<EditText>(R.id.et_floor)!!.setText("7")
        click(checkout.findViewById(R.id.action_button)!!)
        assertTrue("no tracking", host.runUntil { host.current is TrackingActivity })
        val sent = backend.received("create_order").last()
        val address = java.net.URLDecoder.decode(sent["address"], "UTF-8")
        assertTrue(address, "\"apt\":\"45\"" in address && "\"floor\":\"7\"" in address)
        val time = java.net.URLDecoder.decode(sent["timeToOrder"], "UTF-8")
        assertEquals("37", sent["bonus_payment"])
        assertTrue(time, "\"date\":\"$tomorrow\"" in time && "\"value\":\"10:00-11:00\"" in time)
        assertEquals("true", backend.lastOrder()!!["preorder"])
    }

    @Test
    fun checkoutKeepsTheBoundCardChosenAfterTheBalanceRefresh() {
        val cart = openCart()
        val card = app.getString(R.string.card) + "\n555555******4444"
        var checkout = toCheckout(cart)
        click(itemWithText(checkout.findViewById(R.id.rv_payments)!!, card))
        // Back in the cart and on to the checkout again, which asks the balances anew: the card stays chosen and pays.
        checkout.onBackPressed()
        assertTrue(host.runUntil { host.current === cart })
        checkout = toCheckout(cart)
        assertTrue("card not chosen", host.runUntil { (itemWithText(checkout.findViewById(R.id.rv_payments)!!, card).findViewById<View>(R.id.iv_image) as android.widget.Checkable).isChecked })
        click(checkout.findViewById(R.id.action_button)!!)
        assertTrue("no tracking", host.runUntil { host.current is TrackingActivity })
        val sent = backend.received("create_order").last()
        assertEquals("CARD 555555******4444", "${sent["pay_type"]} ${java.net.URLDecoder.decode(sent["pan"], "UTF-8")}")
    }

    @Test
    fun j16_shopOrderTrackingShowsTheOrderAndFollowsIt() {
        click(openCart(listOf("Four Cheese", "Margherita")).findViewById(R.id.action_button)!!)
        // The user orders once the checkout shows the delivery time, the total and the payment types.
        assertTrue("no checkout", host.runUntil { (host.current as? ShopCheckoutActivity)?.let { c ->
            c.findViewById<TextView>(R.id.tv_time)!!.text.isNotEmpty() && c.findViewById<TextView>(R.id.tv_action_button)!!.text.isNotEmpty() &&
                (c.findViewById<RecyclerView>(R.id.rv_payments)!!.adapter?.itemCount ?: 0) > 0 } == true })
        click(host.current.findViewById(R.id.action_button)!!)      // as soon as possible, cash
        assertTrue("no tracking", host.runUntil { host.current is TrackingActivity })
        val shown = shopOrderShown(host.current as TrackingActivity)
        assertEquals("+$DEMO_PHONE", shown[1])
        assertEquals(app.getString(R.string.payment_type_cash), shown[2])
        assertTrue(shown.toString(), shown[3].isNotEmpty())
        // The items line opens the order's items, a row each (the user scrolls through them); Back closes them.
        click(host.current.findViewById(R.id.tv_cart_summary)!!)
        val names = mutableSetOf<String>()
        val listed = host.runUntil { (dialogView(host.current as TrackingActivity, R.id.rv_cart) as? RecyclerView)?.let { rows ->
            (0 until rows.childCount).mapTo(names) { rows.getChildAt(it).findViewById<TextView>(R.id.tv_name)!!.text.toString() }
            rows.scrollBy(0, rows.height) }
            names.containsAll(listOf("Four Cheese", "Margherita", app.getString(R.string.cutlery))) }
        assertTrue("no items: $names", listed)
        pressBackOnDialog(host.current as TrackingActivity)
        // The shop delivers it: the tracking follows.
        backend.advanceTime(2 * 86_400)
        val tracking = host.current as TrackingActivity
        assertTrue("not delivered", host.runUntil { delivered(tracking) })
        // The same order from My orders.
        tracking.onBackPressed()
        val main = host.runUntil { host.current is MainProviderActivity }
        assertTrue("no shop home", main)
        openDrawer(host.current as MainProviderActivity)
        click(itemWithText(host.current.findViewById(R.id.rv_side_nav_options)!!, app.getString(R.string.menu_my_orders_title)))
        assertTrue("no orders", host.runUntil { (host.current as? OrdersActivity)?.findViewById<RecyclerView>(R.id.rv_orders)?.childCount ?: 0 > 0 })
        click(host.current.findViewById<RecyclerView>(R.id.rv_orders)!!.getChildAt(0))
        assertTrue("no tracking", host.runUntil { host.current is TrackingActivity })
        val again = host.current as TrackingActivity
        assertEquals(shown, shopOrderShown(again))
        assertTrue("not delivered", host.runUntil { delivered(again) })
    }

    @Test
    fun j24_newsReaderShowsTheTextAndDate() {
        val home = shopHome()
        openDrawer(home)
        click(itemWithText(home.findViewById(R.id.rv_side_nav_options)!!, app.getString(R.string.news_and_promotions)))
        assertTrue("no news list", host.runUntil { (host.current as? NewsActivity)?.findViewById<RecyclerView>(R.id.rv_news)?.adapter?.itemCount ?: 0 > 0 })
        val news = host.current as NewsActivity
        click(itemWithText(news.findViewById(R.id.rv_news)!!, "New Comfort cars"))
        assertTrue("no reader", host.runUntil { (dialogView(news, R.id.tv_text) as? TextView)?.text?.isNotEmpty() == true })
        assertEquals("Ten new cars joined the Comfort class.", (dialogView(news, R.id.tv_text) as TextView).text.toString())
        // Published a day before the backend started: the reader gives that day, not 1970.
        val day = java.text.SimpleDateFormat("dd MMMM", java.util.Locale.getDefault()).format(java.util.Date(System.currentTimeMillis() - 86_400_000))
        assertTrue((dialogView(news, R.id.tv_date) as TextView).text.startsWith(day))
    }

    @Test
    fun j14_favouritesListTheClientsFavourites() {
        val home = shopHome()
        // The product card's heart makes the Margherita a favourite at the backend.
        openProductCard(home, "Margherita")
        click(dialogView(home, R.id.iv_favorite)!!)
        assertTrue("not sent", host.runUntil { backend.received("set_product_favorite").lastOrNull()?.let { it["item_id"] == "101" && it["is_favorite"] == "1" } == true })
        home.supportFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>().forEach { it.dismiss() }
        click(itemWithText(home.findViewById(R.id.rv_content)!!, app.getString(R.string.search_products)).findViewById(R.id.cv_favorite)!!)
        assertTrue("no favourites", host.runUntil {
            (host.current as? ShopRootActivity)?.findViewById<RecyclerView>(R.id.rv_favorites)?.let { shownTexts(it).containsAll(listOf("Pepperoni", "Margherita")) } == true
        })
        // The toolbar's up arrow, the only back control the screen shows, leads back to the shop home.
        val toolbar = host.current.findViewById<android.view.ViewGroup>(R.id.toolbar_layout)!!
        click(findView(toolbar) { it is android.widget.ImageButton && it.contentDescription == app.getString(androidx.appcompat.R.string.abc_action_bar_up_description) }!!)
        assertTrue("not back home", host.runUntil { host.current === home })
    }

    @Test
    fun j15_searchFindsAProduct() {
        val home = shopHome()
        click(itemWithText(home.findViewById(R.id.rv_content)!!, app.getString(R.string.search_products)).findViewById(R.id.tv_search)!!)
        assertTrue("no search", host.runUntil { host.current is SearchProductActivity })
        val search = host.current as SearchProductActivity
        search.findViewById<EditText>(R.id.ed_query)!!.setText("four")
        assertTrue("not found", host.runUntil { "Four Cheese" in shownTexts(search.findViewById(R.id.rv_content)!!) })
        // Its price button puts it in the cart, and the cart bar leads to the cart that holds it.
        click(itemWithText(search.findViewById(R.id.rv_content)!!, "Four Cheese").findViewById(R.id.layout_button)!!)
        assertTrue("no cart bar", host.runUntil { search.findViewById<View>(R.id.bottom_container)!!.visibility == View.VISIBLE && host.inSight(search.findViewById(R.id.action_button)!!) })
        click(search.findViewById(R.id.action_button)!!)
        assertTrue("not in the cart", host.runUntil { (host.current as? ShopRootActivity)?.findViewById<RecyclerView>(R.id.rv_cart)?.let { "Four Cheese" in shownTexts(it) } == true })
    }

    @Test
    fun j5_cityChosenInSettingsReloadsTheShop() {
        val home = shopHome()
        openDrawer(home)
        click(itemWithText(home.findViewById(R.id.rv_side_nav_options)!!, app.getString(R.string.menu_options_title)))
        assertTrue("no settings", host.runUntil { host.current is SettingsActivity })
        val settings = host.current
        assertEquals(View.VISIBLE, settings.findViewById<View>(R.id.layout_city)!!.visibility)
        click(settings.findViewById(R.id.layout_city)!!)
        assertTrue("no city list", host.runUntil { (host.current as? ChooseCityActivity)?.findViewById<RecyclerView>(R.id.rv_city)?.adapter?.itemCount == 2 })
        click(itemWithText(host.current.findViewById(R.id.rv_city)!!, "Kazan"))
        assertTrue("city not stored", host.runUntil { host.current === settings && settings.findViewById<TextView>(R.id.tv_city)!!.text == "Kazan" })
        settings.onBackPressed()
        assertTrue("shop not reloaded", host.runUntil { host.current === home && "We are in Kazan" in shownTexts(home.findViewById(R.id.rv_content)!!) })
        // Kazan has no single shop: its home lists the city's providers, and one opens its sections.
        assertTrue("no providers", host.runUntil { setOf("Kazan Market", "Groceries").all { it in shownTexts(home.findViewById(R.id.rv_content)!!) } })
        // The drawer left open on the way to Settings slides shut as the home is drawn again.
        assertTrue("drawer not shut", host.drawerSlid(home.findViewById(R.id.drawer_layout)!!, open = false, home))
        click(itemWithText(home.findViewById(R.id.rv_content)!!, "Groceries"))
        assertTrue("not filtered", host.runUntil { backend.received("get_providers").lastOrNull()?.get("specialization_id") == "2" })
        click(itemWithText(home.findViewById(R.id.rv_content)!!, "Kazan Market"))
        assertTrue("provider not opened", host.runUntil { (host.current as? ShopRootActivity)?.intent?.getStringExtra("provider_id") == "2" })
    }

    @Test
    fun withLocationOffTheShopHomeAsksForTheCity() {
        logIn { shadowOf(app.getSystemService(android.location.LocationManager::class.java)).setLocationEnabled(false) }
        // The shop home asks to turn location on; the user declines and picks the city.
        assertTrue("not asked", host.runUntil(40_000) { (host.current as? MainProviderActivity)?.let { dialogView(it, R.id.btn_reject) } != null })
        click(dialogView(host.current as MainProviderActivity, R.id.btn_reject)!!)
        assertTrue("no city list", host.runUntil { (host.current as? ChooseCityActivity)?.findViewById<RecyclerView>(R.id.rv_city)?.adapter?.itemCount == 2 })
        click(itemWithText(host.current.findViewById(R.id.rv_city)!!, "Kazan"))
        assertTrue("no Kazan home", host.runUntil { (host.current as? MainProviderActivity)?.let { "Kazan Market" in shownTexts(it.findViewById(R.id.rv_content)!!) } == true })
    }

    // ---- the rules ----

    @Test
    fun cartTotalTakesDiscountedCostsAdditivesQuantitiesAndCutlery() {
        val shop = GlobalContext.get().get<ShopRepository>()
        shop.insertProductType(ProductType("1011", "30 cm", "550", null, "").apply { productId = "101" })
        shop.insertProductType(ProductType("1012", "40 cm", "750", "690", "").apply { productId = "101" })
        shop.insertCartItem(CartItem("101", "1", "1011", "Margherita", "30 cm", "1", 2, "550", "1", "4").apply { additiveCost = "70" })
        shop.insertCartItem(CartItem("101", "1", "1012", "Margherita", "40 cm", "", 1, "750", "1", "4"))
        shop.insertCartItem(CartItem("cutlery", "", "", "Cutlery", null, "", 3, "10", "1", "4"))
        shop.insertCartItem(CartItem("101", "1", "1011", "Margherita", "30 cm", "", 5, "550", "1", "7"))   // another shop's cart
        assertEquals((550 + 70) * 2 + 690 + 10 * 3.0, shop.getCartSummaryCost("4"), 0.001)
    }

    @Test
    fun chosenDeliveryIntervalStaysWithTheOrder() {
        val orders = GlobalContext.get().get<OrderRepository>()
        val id = orders.insertOrder(Order())
        orders.setOrderProviderAddress(id, "11")
        // The offered slots are kept; the user picks the second one.
        for (value in listOf("09:00-10:00", "10:00-11:00"))
            orders.insertOrderTimeInterval(OrderTimeInterval(date = "17.12.2026", value = value, type = "interval").apply { intervalId = generateUniqueId() })
        orders.setOrderTimeInterval(id, "17.12.2026_10:00-11:00")
        // The order read again (as after the bonus choice) keeps the slot, and the slot its day and time for the backend.
        val chosen = orders.getTempOrder()!!.orderTimeInterval
        assertEquals("17.12.2026_10:00-11:00", chosen)
        assertEquals("17.12.2026 10:00-11:00", orders.getOrderTimeInterval(chosen)!!.let { "${it.date} ${it.value}" })
    }

    // ---- helpers ----

    /** The user taps the product on the shop home; its card opens, ready to add it to the cart. */
    private fun openProductCard(home: MainProviderActivity, name: String) {
        click(itemWithText(home.findViewById(R.id.rv_content)!!, name))
        assertTrue("no product card", host.runUntil { dialogView(home, R.id.btn_add_to_cart)?.hasOnClickListeners() == true })
        sheetOpen(home)
    }

    /** Waits until the bottom sheet over [activity] has slid open: it slides on frames, and a finger that lands while it slides grabs the sheet. */
    private fun sheetOpen(activity: androidx.fragment.app.FragmentActivity) = assertTrue("sheet not open", host.runUntil {
        dialogView(activity, com.google.android.material.R.id.design_bottom_sheet)?.let { BottomSheetBehavior.from(it).state == BottomSheetBehavior.STATE_EXPANDED } == true })

    /** The user taps the menu button; the drawer slides open and its rows can be tapped. */
    private fun openDrawer(home: MainProviderActivity) {
        click(home.findViewById(R.id.fab_menu)!!)
        assertTrue("drawer not open", host.drawerSlid(home.findViewById(R.id.drawer_layout)!!, open = true, home))
    }

    /** The shop home with a Pepperoni in the cart, then the cart (the bottom button). */
    private fun openCart(products: List<String> = listOf("Pepperoni")): ShopRootActivity {
        val home = shopHome()
        for (name in products) {
            openProductCard(home, name)
            // A product sold in several sizes: the user ticks the first (the button stays off until a size is chosen).
            (dialogView(home, R.id.layout_type_list_multi) as ViewGroup).takeIf { it.childCount > 0 }?.let { click(it.getChildAt(0)) }
            click(dialogView(home, R.id.btn_add_to_cart)!!)
            assertTrue("not added", host.runUntil { dialogView(home, R.id.btn_add_to_cart) == null })
        }
        assertTrue(host.runUntil { home.findViewById<View>(R.id.bottom_container)!!.visibility == View.VISIBLE })
        return toCart(home)
    }

    /** The shop home's bottom button opens the cart, once priced: its bar is off while it asks the price as it opens. */
    private fun toCart(home: MainProviderActivity): ShopRootActivity {
        click(home.findViewById(R.id.action_button)!!)
        assertTrue("no cart", host.runUntil { (host.current as? ShopRootActivity)?.let {
            it.findViewById<RecyclerView>(R.id.rv_cart)!!.adapter?.itemCount ?: 0 > 0 && it.findViewById<View>(R.id.action_button)!!.isEnabled } == true })
        return host.current as ShopRootActivity
    }


    /** The cart's bar opens the checkout; it is ready once its loading screen is gone. */
    private fun toCheckout(cart: ShopRootActivity): ShopCheckoutActivity {
        click(cart.findViewById(R.id.action_button)!!)
        assertTrue("no checkout", host.runUntil { (host.current as? ShopCheckoutActivity)?.let {
            it.findViewById<View>(R.id.tv_time)!!.hasOnClickListeners() && !it.findViewById<View>(R.id.fullscreen_dialog)!!.isShown } == true })
        return host.current as ShopCheckoutActivity
    }

    /** A field of the last price or order request the app sent (decoded). */
    private fun lastAsked(field: String) = java.net.URLDecoder.decode(backend.received("create_order").last()[field] ?: "", "UTF-8")

    /** Once the tracking shows the shop order: its address, phone, payment and time. */
    private fun shopOrderShown(tracking: TrackingActivity): List<String> {
        val ids = listOf(R.id.tv_address, R.id.tv_phone, R.id.tv_payment, R.id.tv_order_time)
        val texts = { ids.map { tracking.findViewById<TextView>(it)!!.text.toString() } }
        assertTrue("no order shown: ${texts()}", host.runUntil { texts().all { it.isNotEmpty() } })
        return texts()
    }

    private fun delivered(tracking: TrackingActivity) = tracking.findViewById<View>(R.id.img_right)!!.isEnabled &&
        tracking.findViewById<TextView>(R.id.status_right)!!.text == app.getString(R.string.status_delivered)

    /** Logs in and waits for the loaded shop home. */
    private fun shopHome(): MainProviderActivity {
        logIn()
        assertTrue("no shop home", host.runUntil { host.current is MainProviderActivity })
        val home = host.current as MainProviderActivity
        // The tenant's greeting (the provider's delivery areas) comes up over the loaded home; the user closes it.
        val loaded = host.runUntil(40_000) {
            (home.findViewById<RecyclerView>(R.id.rv_content)!!.adapter?.itemCount ?: 0) >= 9 && dialogView(home, R.id.rv_addresses) != null
        }
        assertTrue("shop home not loaded: ${home.findViewById<RecyclerView>(R.id.rv_content)!!.adapter?.itemCount} ${home.supportFragmentManager.fragments}", loaded)
        home.supportFragmentManager.fragments.filterIsInstance<ProviderPolygonInfoDialog>().single().dialog!!.onBackPressed()
        assertTrue(host.runUntil { dialogView(home, R.id.rv_addresses) == null })
        return home
    }

    /** Launches the app ([device] set up once it runs) and logs the demo client in through the login screens. */
    private fun logIn(device: () -> Unit = {}) {
        host.launch()
        device()
        assertTrue("no login screen", host.runUntil { host.current is LoginActivity })
        assertTrue("no phone field", host.runUntil { host.current.findViewById<EditText>(R.id.et_phone)?.text?.isNotEmpty() == true })
        host.current.findViewById<EditText>(R.id.et_phone).setText("+$DEMO_PHONE")
        click(host.current.findViewById(R.id.btn_continue))
        assertTrue("no code screen", host.runUntil { host.current.findViewById<PinView>(R.id.code_view) != null })
        host.current.findViewById<PinView>(R.id.code_view).value = backend.lastSmsCode(DEMO_PHONE)!!
        click(host.current.findViewById(R.id.btn_continue))
    }

    /** The user taps the wheel below its middle: it scrolls one step on (the test runs the wheel's scroll frames). */
    private fun turn(picker: NumberPicker) {
        val before = picker.value
        // The user taps the wheel once a frame has drawn it (a wheel not yet laid out has no rows to tap).
        assertTrue("wheel not drawn", host.runUntil { picker.isShown && picker.isLaidOut && !picker.isLayoutRequested })
        host.tap(picker, y = 0.95f)
        assertTrue("wheel not turned", host.runUntil(3000) { picker.computeScroll(); picker.value == before + 1 })
    }

    /** A tap on the right of the story page that shows. */
    private fun tapRight(pager: ViewPager2) {
        host.runUntil(500) { false }
        host.tap((pager.getChildAt(0) as RecyclerView).getChildAt(0), x = 0.95f)
    }

    private fun click(view: View) = host.tap(view)

    /** Every text the list shows, scrolling it from the first item to the last. */
    private fun shownTexts(rv: RecyclerView, nested: Boolean = true): Set<String> {
        val out = mutableSetOf<String>()
        settle(rv)
        for (k in 0 until (rv.adapter?.itemCount ?: 0)) {
            settle(rv)
            rv.scrollToPosition(k)
            shadowOf(Looper.getMainLooper()).idleFor(FRAMES)
            texts(rv, out, if (nested) null else rv)
        }
        return out
    }

    /** The texts shown under [v]; with [only], not those of lists inside that list. */
    private fun texts(v: View, out: MutableSet<String>, only: RecyclerView? = null) {
        if (v is TextView && v.visibility == View.VISIBLE) out += v.text.toString()
        if (v is ViewGroup && (only == null || v !is RecyclerView || v === only)) for (k in 0 until v.childCount) texts(v.getChildAt(k), out, only)
    }

    /** The list item (scrolled into view) that shows [text]. */
    private fun itemWithText(rv: RecyclerView, text: String): View {
        settle(rv)
        for (k in 0 until (rv.adapter?.itemCount ?: 0)) {
            settle(rv)
            rv.scrollToPosition(k)
            shadowOf(Looper.getMainLooper()).idleFor(FRAMES)
            findView(rv) { it is TextView && it.text.toString() == text }?.let { v ->
                var item: View = v
                while (item.parent !is RecyclerView) item = item.parent as View
                return item
            }
        }
        error("no item shows $text in ${shownTexts(rv)}")
    }

    /**
     * Waits until the list shows the items it was last given: its adapter diffs them off the main thread and then commits
     * them as a new currentList, and rows change on frames. No commit for 200 ms means none is on its way.
     */
    private fun settle(rv: RecyclerView) {
        var list: List<*>? = null
        var since = 0L
        host.runUntil(2000) {
            val now = System.currentTimeMillis()
            (rv.adapter as? BaseItemsAdapter)?.currentList.let { if (it !== list) { list = it; since = now } }
            now - since >= 200 && !rv.hasPendingAdapterUpdates() && !rv.isAnimating
        }
    }

    private fun findView(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        if (v is ViewGroup) for (k in 0 until v.childCount) findView(v.getChildAt(k), test)?.let { return it }
        return null
    }

    /** The user presses Back on the one dialog fragment over the activity. */
    private fun pressBackOnDialog(activity: androidx.fragment.app.FragmentActivity) =
        activity.supportFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>().single().dialog!!.onBackPressed()

    /** A view of the dialog fragment that is showing over the activity. */
    private fun dialogView(activity: androidx.fragment.app.FragmentActivity, id: Int): View? =
        activity.supportFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>()
            .firstNotNullOfOrNull { it.dialog?.takeIf { d -> d.isShowing }?.findViewById<View>(id) }

    companion object {
        const val DEMO_PHONE = "79990000000"
        /** Long enough for the frames that lay a scrolled list out (frames follow the clock). */
        val FRAMES: Duration = Duration.ofMillis(50)
    }
}

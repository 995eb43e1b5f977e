package com.braderel.pro

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import android.widget.EditText
import android.widget.TextView
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.ProductType
import com.braderel.pro.data.repository.ShopRepository
import com.braderel.pro.host.AppHost
import com.braderel.pro.stubs.backend.BackendServer
import com.braderel.pro.ui.dialog.provider_addresses_polygon.ProviderPolygonInfoDialog
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.choose_city.ChooseCityActivity
import com.braderel.pro.ui.main.provider.MainProviderActivity
import com.braderel.pro.ui.other.settings.SettingsActivity
import com.braderel.pro.ui.shop.search_items.SearchProductActivity
import com.braderel.pro.ui.other.news.NewsActivity
import com.braderel.pro.ui.shop.ShopRootActivity
import com.braderel.pro.ui.shop.checkout.ShopCheckoutActivity
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.view.PinView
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
 * J12 (cart), J13 (checkout), J14 (favourites), J15 (search), J24 (news reader), J5 (city); then the rules they rest on.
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
        assertTrue(home.findViewById<TextView>(R.id.tv_address)!!.text.isNotEmpty())
        val shown = shownTexts(home.findViewById(R.id.rv_content)!!)
        for (text in listOf("Welcome", "Search products", "Promotions", "Pepperoni", "Popular", "New Comfort cars"))
            assertTrue("$text not shown in $shown", text in shown)
    }

    @Test
    fun j11_productCardAddsToCart() {
        val home = shopHome()
        val rv = home.findViewById<RecyclerView>(R.id.rv_content)!!
        click(itemWithText(rv, "Pepperoni"))
        assertTrue("no product card", host.runUntil { dialogView(home, R.id.btn_add_to_cart)?.hasOnClickListeners() == true })
        click(dialogView(home, R.id.btn_add_to_cart)!!)
        assertTrue("no checkout bar", host.runUntil { home.findViewById<View>(R.id.bottom_container)!!.visibility == View.VISIBLE })
        assertTrue(home.findViewById<TextView>(R.id.tv_button_text)!!.text.startsWith("590"))
    }

    @Test
    fun j12_cartShowsTheItemQuantityAndTotal() {
        val cart = openCart()
        val item = itemWithText(cart.findViewById(R.id.rv_cart)!!, "Pepperoni")
        assertEquals("1", item.findViewById<TextView>(R.id.tv_count)!!.text.toString())
        assertTrue(host.runUntil { cart.findViewById<TextView>(R.id.tv_summary)!!.text.startsWith("590") })
        click(item.findViewById(R.id.btn_plus)!!)
        assertTrue(host.runUntil { itemWithText(cart.findViewById(R.id.rv_cart)!!, "Pepperoni").findViewById<TextView>(R.id.tv_count)!!.text.toString() == "2" })
        // The backend's price for the cart: 2 x 590 and the 150 delivery.
        assertTrue(host.runUntil { cart.findViewById<TextView>(R.id.tv_summary)!!.text.startsWith("1330") })
    }

    @Test
    fun j13_checkoutCreatesTheOrder() {
        val cart = openCart()
        click(cart.findViewById(R.id.action_button)!!)
        assertTrue("no checkout", host.runUntil { host.current is ShopCheckoutActivity })
        val checkout = host.current as ShopCheckoutActivity
        // The delivery time: the interval dialog offers the provider's slots; the user saves the first one.
        assertTrue(host.runUntil { checkout.findViewById<View>(R.id.tv_time)!!.hasOnClickListeners() })
        click(checkout.findViewById(R.id.tv_time)!!)
        assertTrue("no intervals", host.runUntil { dialogView(checkout, R.id.interval_value)?.visibility == View.VISIBLE && dialogView(checkout, R.id.cv_save)!!.isEnabled })
        click(dialogView(checkout, R.id.cv_save)!!)
        assertTrue("no time", host.runUntil { checkout.findViewById<TextView>(R.id.tv_time)!!.text.isNotEmpty() })
        click(checkout.findViewById(R.id.action_button)!!)
        assertTrue("no tracking", host.runUntil { host.current is TrackingActivity })
    }

    @Test
    fun j24_newsReaderShowsTheTextAndDate() {
        val home = shopHome()
        click(home.findViewById(R.id.fab_menu)!!)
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
        click(itemWithText(home.findViewById(R.id.rv_content)!!, app.getString(R.string.search_products)).findViewById(R.id.cv_favorite)!!)
        assertTrue("no favourites", host.runUntil {
            (host.current as? ShopRootActivity)?.findViewById<RecyclerView>(R.id.rv_favorites)?.let { "Pepperoni" in shownTexts(it) } == true
        })
    }

    @Test
    fun j15_searchFindsAProduct() {
        val home = shopHome()
        click(itemWithText(home.findViewById(R.id.rv_content)!!, app.getString(R.string.search_products)).findViewById(R.id.tv_search)!!)
        assertTrue("no search", host.runUntil { host.current is SearchProductActivity })
        val search = host.current as SearchProductActivity
        search.findViewById<EditText>(R.id.ed_query)!!.setText("marg")
        assertTrue("not found", host.runUntil { "Margherita" in shownTexts(search.findViewById(R.id.rv_content)!!) })
    }

    @Test
    fun j5_cityChosenInSettingsReloadsTheShop() {
        val home = shopHome()
        click(home.findViewById(R.id.fab_menu)!!)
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

    // ---- helpers ----

    /** The shop home with a Pepperoni in the cart, then the cart (the bottom button). */
    private fun openCart(): ShopRootActivity {
        val home = shopHome()
        click(itemWithText(home.findViewById(R.id.rv_content)!!, "Pepperoni"))
        assertTrue("no product card", host.runUntil { dialogView(home, R.id.btn_add_to_cart)?.hasOnClickListeners() == true })
        click(dialogView(home, R.id.btn_add_to_cart)!!)
        assertTrue(host.runUntil { home.findViewById<View>(R.id.bottom_container)!!.visibility == View.VISIBLE })
        click(home.findViewById(R.id.action_button)!!)
        assertTrue("no cart", host.runUntil { (host.current as? ShopRootActivity)?.findViewById<RecyclerView>(R.id.rv_cart)?.adapter?.itemCount ?: 0 > 0 })
        return host.current as ShopRootActivity
    }


    /** Launches the app, logs the demo client in through the login screens and waits for the loaded shop home. */
    private fun shopHome(): MainProviderActivity {
        host.launch()
        assertTrue("no login screen", host.runUntil { host.current is LoginActivity })
        assertTrue("no phone field", host.runUntil { host.current.findViewById<EditText>(R.id.et_phone)?.text?.isNotEmpty() == true })
        host.current.findViewById<EditText>(R.id.et_phone).setText("+$DEMO_PHONE")
        click(host.current.findViewById(R.id.btn_continue))
        assertTrue("no code screen", host.runUntil { host.current.findViewById<PinView>(R.id.code_view) != null })
        host.current.findViewById<PinView>(R.id.code_view).value = backend.lastSmsCode(DEMO_PHONE)!!
        click(host.current.findViewById(R.id.btn_continue))
        assertTrue("no shop home", host.runUntil { host.current is MainProviderActivity })
        val home = host.current as MainProviderActivity
        // The tenant's greeting (the provider's delivery areas) comes up over the loaded home; the user closes it.
        assertTrue("shop home not loaded", host.runUntil {
            (home.findViewById<RecyclerView>(R.id.rv_content)!!.adapter?.itemCount ?: 0) >= 9 && dialogView(home, R.id.rv_addresses) != null
        })
        home.supportFragmentManager.fragments.filterIsInstance<ProviderPolygonInfoDialog>().single().dialog!!.onBackPressed()
        assertTrue(host.runUntil { dialogView(home, R.id.rv_addresses) == null })
        return home
    }

    /** A tap, a moment after the last one (the app's buttons ignore taps closer than 400 ms). */
    private fun click(view: View) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1))
        assertTrue(view.performClick())
    }

    /** Every text the list shows, scrolling it from the first item to the last. */
    private fun shownTexts(rv: RecyclerView): Set<String> {
        val out = mutableSetOf<String>()
        for (k in 0 until (rv.adapter?.itemCount ?: 0)) {
            rv.scrollToPosition(k)
            shadowOf(Looper.getMainLooper()).idle()
            texts(rv, out)
        }
        return out
    }

    private fun texts(v: View, out: MutableSet<String>) {
        if (v is TextView && v.visibility == View.VISIBLE) out += v.text.toString()
        if (v is ViewGroup) for (k in 0 until v.childCount) texts(v.getChildAt(k), out)
    }

    /** The list item (scrolled into view) that shows [text]. */
    private fun itemWithText(rv: RecyclerView, text: String): View {
        for (k in 0 until (rv.adapter?.itemCount ?: 0)) {
            rv.scrollToPosition(k)
            shadowOf(Looper.getMainLooper()).idle()
            findView(rv) { it is TextView && it.text.toString() == text }?.let { v ->
                var item: View = v
                while (item.parent !is RecyclerView) item = item.parent as View
                return item
            }
        }
        error("no item shows $text")
    }

    private fun findView(v: View, test: (View) -> Boolean): View? {
        if (test(v)) return v
        if (v is ViewGroup) for (k in 0 until v.childCount) findView(v.getChildAt(k), test)?.let { return it }
        return null
    }

    /** A view of the dialog fragment that is showing over the activity. */
    private fun dialogView(activity: androidx.fragment.app.FragmentActivity, id: Int): View? =
        activity.supportFragmentManager.fragments.filterIsInstance<androidx.fragment.app.DialogFragment>()
            .firstNotNullOfOrNull { it.dialog?.takeIf { d -> d.isShowing }?.findViewById<View>(id) }

    companion object {
        const val DEMO_PHONE = "79990000000"
    }
}

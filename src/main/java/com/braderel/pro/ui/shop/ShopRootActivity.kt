/*
 * Hosts the shop flow (provider list, sections, catalog, cart and checkout) inside a Navigation
 * host, and drives the shared toolbar, the collapsible provider header and the bottom action
 * button around it. onCreate reads the launch extras into fields, wires the destination listener
 * and the button click, and only then calls presenter.init. The ShopRootView overrides, such as
 * prepareFirstScreen, showState and showReceivedCartItems, are the Moxy view side that the
 * presenter drives. The button's behaviour depends on presenter.buttonState, which showState
 * writes and the click and back handlers read. Cart and filter results are pushed into the
 * CartFragment or CatalogFragment instances found in the nav host's child fragment manager.
 */
package com.braderel.pro.ui.shop

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.Menu
import android.view.MenuItem
import android.view.View
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.AppCompatTextView
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.coordinatorlayout.widget.CoordinatorLayout
import androidx.fragment.app.FragmentContainerView
import androidx.navigation.NavArgument
import androidx.navigation.NavController
import androidx.navigation.NavGraph
import androidx.navigation.fragment.NavHostFragment
import com.bumptech.glide.load.resource.bitmap.CenterCrop
import com.bumptech.glide.request.RequestOptions
import com.google.android.material.appbar.AppBarLayout
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.braderel.pro.R
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.shop.filter.Property
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.ui.dialog.product_filter.ProductFilterDialog
import com.braderel.pro.ui.dialog.provider_info.ProviderInfoDialog
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.shop.cart.CartFragment
import com.braderel.pro.ui.shop.catalog.CatalogFragment
import com.braderel.pro.ui.view.AspectRatioImageView
import com.braderel.pro.ui.view.behavior.LockableAppBarBehavior
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.CollapsibleAppbar
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * Moxy activity; the toolbar, bottom bar and menu stay in place while child fragments change
 * inside R.id.shop_container.
 */
class ShopRootActivity : MvpLocalizedCompatActivity(R.layout.activity_shop_root), ShopRootView {

    /**
     * Built by Koin through moxyPresenter, so Moxy keeps the same presenter across configuration
     * changes instead of creating a new one.
     */
    val presenter: ShopRootPresenter by moxyPresenter { getKoin().get() }
    /**
     * Holds the clear-cart dialog so that isNotShowing can stop a second one from stacking, and so
     * that its own callbacks can dismiss it.
     */
    var confirmationDialog: ConfirmationDialog? = null
    private var menu: Menu? = null
    private var navHostFragment: NavHostFragment? = null
    private var navGraph: NavGraph? = null
    private lateinit var navController: NavController
    /**
     * Read from extras and passed unchanged to presenter.init.
     */
    private var requiredLoadProvider = false
    /**
     * These ids come from the launch extras and become default navigation arguments in
     * prepareFirstScreen.
     */
    private var addressId: String? = null
    private var providerId: String? = null
    private var sectionId: String? = null
    private var badgeId: String? = null
    private var viewType: String? = null
    private var clearButton: MenuItem? = null
    private var filterButton: MenuItem? = null
    private var dialogFilter: ProductFilterDialog? = null
    private var dialogProvider: ProviderInfoDialog? = null
    /**
     * Last title set through setToolbarText; a single space is the starting value.
     */
    private var titleStr = " "
    private var mainTitle = ""
    /**
     * A navigation destination id (one of the SHOP_SCREEN_TYPE_* ids), not an index; extras and
     * showStartDestination overwrite it, and prepareFirstScreen reads it.
     */
    private var fragmentRouteStartDestination = SHOP_SCREEN_TYPE_CATALOG
    /**
     * Main-thread handler used to defer hideContent and to delay showContent in checkCart.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Decides what the button does in the EMPTY_CART state: finish when opened from a provider,
     * otherwise reset the flow in place.
     */
    private var screenCaller = SHOP_SCREEN_CALLER_PROVIDER
    /**
     * Provider chosen while moving to catalog or sections; the info dialog uses it when providerId
     * is "0".
     */
    private var catalogProviderId: String? = null
    /**
     * When false, updateAppBarState always keeps the header collapsed and locked.
     */
    private var withShowProviderBlock = false
    /**
     * Set when the bottom button opens the cart from another screen.
     */
    var isCartScreenWasStarted = false
    /**
     * Survives between filter dialog openings: each new dialog gets it as the initial selection,
     * and a confirmed choice replaces it with a copy.
     */
    private var selectedFilterItems: MutableList<Property> = mutableListOf()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // Without extras every field keeps its initializer, e.g. catalog as start destination and
        // the provider caller.
        val extras = intent.extras
        if (extras != null) {
            addressId = extras.getString("address_id")
            providerId = extras.getString("provider_id")
            sectionId = extras.getString("section_id")
            badgeId = extras.getString("badge_id")
            viewType = extras.getString("view_type")
            // The default " " is used only when the key is absent or maps to null.
            mainTitle = extras.getString(SHOP_SCREEN_TITLE, " ")
            screenCaller = extras.getString(
                SHOP_SCREEN_CALLER,
                SHOP_SCREEN_CALLER_PROVIDER
            )
            requiredLoadProvider = extras.getBoolean("is_load_provider_required")
            fragmentRouteStartDestination =
                extras.getInt(SHOP_SCREEN_TYPE, SHOP_SCREEN_TYPE_CATALOG)
            withShowProviderBlock =
                extras.getBoolean(SHOP_SCREEN_SHOW_PROVIDER_BLOCK, false)
        }
        // Posted rather than called inline, so the bottom container is hidden once onCreate has
        // returned.
        handler.post {
            hideContent()
        }

        // Assumes R.id.toolbar_layout is a Toolbar; the cast throws otherwise.
        setSupportActionBar(findViewById<View>(R.id.toolbar_layout) as Toolbar)
        if (supportActionBar != null) {
            supportActionBar?.setDisplayHomeAsUpEnabled(true)
        }

        navHostFragment =
            supportFragmentManager.findFragmentById(R.id.shop_container) as NavHostFragment
        // The graph is inflated but not attached yet; prepareFirstScreen first sets its start
        // destination and default arguments, then assigns it to the controller.
        navGraph = navHostFragment!!.navController.navInflater.inflate(R.navigation.shop_navigation)
        navController = navHostFragment!!.navController
        // Runs on each destination change. menu is null until onCreateOptionsMenu, so the clear
        // item and text reset are skipped before that. Outside the cart the button text goes back
        // to the plain checkout label.
        navController.addOnDestinationChangedListener { _, destination, _ ->
            updateAppBarState(providerId)
            if (menu != null) {
                menu!!.findItem(R.id.action_clear).isVisible = destination.id == SHOP_SCREEN_TYPE_CART
                if (destination.id != SHOP_SCREEN_TYPE_CART) {
                    findViewById<AppCompatTextView>(R.id.tv_button_text)!!.text =
                        getString(R.string.checkout)
                }
            }
        }

        findViewById<FloatingActionButton>(R.id.fab_back)!!.setOnClickListener {
            onBackPressed()
        }

        findViewById<CardView>(R.id.action_button)!!.setOnClickListener {
            // BLOCKED does nothing here (showState also disables the card). EMPTY_CART finishes or
            // resets; every other state either checks out from the cart or opens the cart.
            if (presenter.buttonState == "BLOCKED" || presenter.buttonState == "EMPTY_CART") {
                if (presenter.buttonState == "EMPTY_CART") {
                    if (screenCaller == SHOP_SCREEN_CALLER_PROVIDER) {
                        finish()
                    } else {
                        // Reset the shop flow to its first screen
                        setToolbarText(presenter.getTitleText())
                        // The count is read once; each popBackStack call queues one asynchronous
                        // pop on the activity's fragment manager.
                        for (i in 0 until supportFragmentManager.backStackEntryCount) {
                            supportFragmentManager.popBackStack()
                        }
                        // buttonState is set directly, so no views change here. prepareFirstScreen
                        // rebuilds the graph, checkCart("") re-evaluates the bottom bar without
                        // touching the delivery type, and setCost acts only when the cart is
                        // current.
                        presenter.buttonState = "IDLE"
                        presenter.clearShopData()
                        prepareFirstScreen()
                        checkCart("")
                        setCost()
                    }
                }
            } else {
                // On the cart the button means checkout, which needs an authorized profile.
                if (navController.currentDestination != null && navController.currentDestination!!.id == SHOP_SCREEN_TYPE_CART) {
                    if (presenter.profile.authorized) {
                        navController.navigate(R.id.action_nav_checkout_activity)
                    } else {
                        Toast.makeText(
                            this,
                            getString(R.string.auth_required),
                            Toast.LENGTH_LONG
                        ).show()
                        // The extra lets the user back out of login; the result comes back to
                        // onActivityResult under the same request code.
                        val intent = Intent(
                            this@ShopRootActivity,
                            LoginActivity::class.java
                        ).putExtra("arg_allow_back_action", true)

                        startActivityForResult(intent, 2320)
                    }
                } else {
                    // Title is set before navigating. The destination listener then skips the text
                    // reset because the new destination is the cart.
                    supportActionBar?.title = getString(R.string.cart)
                    navController.navigate(R.id.action_nav_cart)
                    isCartScreenWasStarted = true
                }
            }
        }
        // Called last, after navController, the listener and the clicks are ready, because view
        // callbacks such as prepareFirstScreen use navGraph and navController.
        presenter.init(providerId, mainTitle, requiredLoadProvider)
    }

    /**
     * The parameter shadows the field; the destination listener passes the field. Before a graph
     * is set currentDestination is null and nothing changes.
     */
    fun updateAppBarState(providerId: String?) {
        if (withShowProviderBlock) {
            val currentDestination = navController.currentDestination
            if (currentDestination != null) {
                val params: CoordinatorLayout.LayoutParams = findViewById<CollapsibleAppbar>(R.id.app_bar)!!.layoutParams as CoordinatorLayout.LayoutParams
                // Only catalog and sections with a known provider get the expandable header. There
                // it is filled, gets the default draggable behavior, and expands with animation;
                // everywhere else it is locked and collapsed instantly.
                if ((currentDestination.id == SHOP_SCREEN_TYPE_CATALOG || currentDestination.id == SHOP_SCREEN_TYPE_PROVIDER_SECTIONS) && presenter.isProviderExist(
                        providerId
                    )
                ) {
                    prepareProviderDataOnTop()
                    params.behavior = AppBarLayout.Behavior()
                    findViewById<CollapsibleAppbar>(R.id.app_bar)!!.setExpanded(true, true)
                    findViewById<CollapsibleAppbar>(R.id.app_bar)!!.setScrollable(findViewById(R.id.app_bar), true)
                } else {
                    params.behavior = LockableAppBarBehavior()
                    findViewById<CollapsibleAppbar>(R.id.app_bar)!!.setExpanded(false, false)
                    findViewById<CollapsibleAppbar>(R.id.app_bar)!!.setScrollable(findViewById(R.id.app_bar),false)
                }
            }
        } else {
            findViewById<CollapsibleAppbar>(R.id.app_bar)!!.setExpanded(false, false)
            findViewById<CollapsibleAppbar>(R.id.app_bar)!!.setScrollable(findViewById(R.id.app_bar), false)
        }
    }

    /**
     * Updates both the activity title and the action bar title and keeps a copy in titleStr.
     */
    override fun setToolbarText(title: String?) {
        super.setTitle(title)
        titleStr = title!!
        supportActionBar?.title = titleStr
    }

    /**
     * Rebuilds the button label from the presenter's totals, e.g. summary 12.5 and deliveryCost 3
     * give roundPrice(15.5), then the currency symbol, then "|  checkout".
     */
    private fun setCost() {
        if (navController.currentDestination != null && navController.currentDestination!!.id == SHOP_SCREEN_TYPE_CART) {
            // deliveryCost is already zero unless the delivery type is "delivery" (see
            // showReceivedCartItems), so this adds it only for delivery.
            val cost: Double = presenter.getSummaryCost(presenter.tariffId) + presenter.deliveryCost
            val money: String = RoundUtils.roundPrice(cost)
            val balanceCurrencySymbol =
                BusinessUtils.getCurrencySymbol(this, presenter.profile.balanceCurrency)

            findViewById<AppCompatTextView>(R.id.tv_button_text)!!.text =
                "$money $balanceCurrencySymbol  |  ${getString(R.string.checkout)}"
        }
    }

    private fun setBottomTextEmpty() {
        findViewById<AppCompatTextView>(R.id.tv_button_text)!!.text =
            getString(R.string.action_go_to_product_selection)
    }

    override fun setBottomButtonText(text: String?) {
        findViewById<AppCompatTextView>(R.id.tv_button_text)!!.text = text
    }

    /**
     * Only records the id; the graph changes the next time prepareFirstScreen runs.
     */
    override fun showStartDestination(destination: Int) {
        fragmentRouteStartDestination = destination
    }

    /**
     * Stores the state on the presenter, where the click and back handlers read it. LOADING swaps
     * the label for the progress bar; LOADING and BLOCKED disable both views. An unknown string
     * still updates visibility and enabled flags but leaves the colour unchanged.
     */
    override fun showState(state: String?) {
        presenter.buttonState = state!!
        findViewById<ProgressBar>(R.id.loading_bar)!!.visibility =
            if (state == "LOADING") View.VISIBLE else View.GONE
        findViewById<AppCompatTextView>(R.id.tv_button_text)!!.visibility =
            if (state == "LOADING") View.GONE else View.VISIBLE
        findViewById<CardView>(R.id.action_button)!!.isEnabled =
            state != "LOADING" && state != "BLOCKED"
        findViewById<AppCompatTextView>(R.id.tv_button_text)!!.isEnabled =
            state != "LOADING" && state != "BLOCKED"
        when (state) {
            "EMPTY_CART" -> {
                clearButton?.isVisible = false
                setBottomTextEmpty()
                findViewById<CardView>(R.id.action_button)!!.setCardBackgroundColor(accentColor)
            }
            "IDLE" -> findViewById<CardView>(R.id.action_button)!!.setCardBackgroundColor(
                accentColor
            )
            "BLOCKED" -> findViewById<CardView>(R.id.action_button)!!.setCardBackgroundColor(
                getColorFromAttr(R.attr.content_stroke3)
            )
            "LOADING" -> {
                findViewById<CardView>(R.id.action_button)!!.setCardBackgroundColor(accentColor)
            }
        }
    }

    /**
     * Three start cases: cart (header collapsed at once), providerId "0" for the provider list, or
     * the stored destination with default arguments. For example, providerId "15" with nav_catalog
     * opens the catalog with provider_id "15".
     */
    override fun prepareFirstScreen() {
        if (navGraph != null) {
            if (fragmentRouteStartDestination == SHOP_SCREEN_TYPE_CART) {
                navGraph!!.setStartDestination(SHOP_SCREEN_TYPE_CART)
                findViewById<CollapsibleAppbar>(R.id.app_bar)!!.setExpanded(false, false)
            } else if (providerId == "0") {
                navGraph!!.setStartDestination(SHOP_SCREEN_TYPE_PROVIDER)
            } else {
                // Graph-level default arguments, so the start destination can read provider,
                // tariff, section, address, badge and view type without an explicit bundle.
                navGraph!!.addArgument(
                    "provider_id",
                    NavArgument.Builder().setDefaultValue(providerId).build()
                )
                navGraph!!.addArgument(
                    "is_provider_tariff",
                    NavArgument.Builder().setDefaultValue(true).build()
                )
                navGraph!!.addArgument(
                    "tariff_id",
                    NavArgument.Builder().setDefaultValue(presenter.tariffId).build()
                )
                navGraph!!.addArgument(
                    "section_id",
                    NavArgument.Builder().setDefaultValue(sectionId).setIsNullable(true).build()
                )
                navGraph!!.addArgument(
                    "address_id",
                    NavArgument.Builder().setDefaultValue(addressId).setIsNullable(true).build()
                )
                navGraph!!.addArgument(
                    "badge_id",
                    NavArgument.Builder().setDefaultValue(badgeId).setIsNullable(true).build()
                )
                navGraph!!.addArgument(
                    "view_type",
                    NavArgument.Builder().setDefaultValue(viewType).setIsNullable(true).build()
                )
                navGraph!!.addArgument(
                    "badge_name",
                    NavArgument.Builder()
                        .setDefaultValue(intent.extras?.getString("badge_name"))
                        .setIsNullable(true).build()
                )
                navGraph!!.setStartDestination(fragmentRouteStartDestination)
                prepareProviderDataOnTop()
            }

            // Assigning the graph replaces the controller's back stack with the new start
            // destination, which lets the EMPTY_CART reset start over.
            navController.graph = navGraph!!
        }
    }

    /**
     * Fills the collapsible header from the presenter's cached provider; when providerId is null
     * or no provider is found, the header is left as it was.
     */
    private fun prepareProviderDataOnTop() {
        if (providerId != null) {
            val provider = presenter.getProvider(providerId!!)
            if (provider != null) {
                GlideApp.with(this).load(Uri.parse(provider.logo))
                    .placeholder(R.drawable.plholder_tariff)
                    .apply(RequestOptions().transform(CenterCrop()))
                    .into(findViewById<AspectRatioImageView>(R.id.image_logo_top))

                findViewById<TextView>(R.id.tv_provider_name)!!.text = provider.name

                val providerAddress = presenter.getProviderAddress(providerId!!)
                // Open providers show the closing time after the first "-": "09:00-22:00" shows
                // "22:00". With no "-", indexOf gives -1, so substring(0) keeps the whole period.
                if (providerAddress.isWorkingNow) {
                    findViewById<TextView>(R.id.tv_hours)!!.text = ("${getString(R.string.to)} "
                            + providerAddress.period
                        .substring(providerAddress.period.indexOf("-") + 1))
                } else {
                    // Keeps the part before "-", so "09:00-22:00" shows "from 09:00". Here a
                    // period without "-" is kept whole.
                    findViewById<TextView>(R.id.tv_hours)!!.text = ("${getString(R.string.from_time)} "
                            + providerAddress.period
                        .substringBefore("-"))
                }

                // Non-numeric times count as zero: cooking "20" and delivery "x" show 20 minutes.
                val time = (provider.averageCookingTime.toIntOrNull() ?: 0) + (provider.averageDeliveryTime.toIntOrNull() ?: 0)

                findViewById<TextView>(R.id.tv_average_ordering)!!.text = "$time ${getString(R.string.unit_minute)}"
                findViewById<FloatingActionButton>(R.id.fab_info)!!.setOnClickListener {
                    showProviderDialog()
                }
            }
        }
    }

    /**
     * True only when opened by a provider caller with a section id.
     */
    fun isProviderMainMode(): Boolean {
        return screenCaller == SHOP_SCREEN_CALLER_PROVIDER && sectionId != null
    }

    /**
     * Routes by comparing tag with string resources; an unmatched tag does nothing.
     */
    fun changeFragment(tag: String, bundle: Bundle?) {
        if (tag == getString(R.string.fragment_delivery_providers)) {
            navController.navigate(SHOP_SCREEN_TYPE_PROVIDER, bundle)
        } else if (tag == getString(R.string.fragment_delivery_catalog)) {
            catalogProviderId = bundle?.getString("provider_id")
            // The provider list is requested before navigating only when the bundle asks for it.
            if (bundle != null && bundle.getBoolean(SHOP_ACTION_SHOULD_LOAD_PROVIDER)) {
                presenter.requestProviderList(catalogProviderId, false)
            }
            navController.navigate(R.id.action_nav_catalog, bundle)
        } else if (tag == getString(R.string.fragment_delivery_sections)) {
            catalogProviderId = bundle?.getString("provider_id")
            if (bundle != null && bundle.getBoolean(SHOP_ACTION_SHOULD_LOAD_PROVIDER)) {
                presenter.requestProviderList(catalogProviderId, false)
            }
            navController.navigate(R.id.action_nav_section, bundle)
        } else if (tag == getString(R.string.fragment_delivery_cart)) {
            // The button shows loading until the cart's prices arrive.
            showState("LOADING")
            navController.navigate(SHOP_SCREEN_TYPE_CART)
        }
    }

    /**
     * An empty type keeps the current delivery type. With items, the order price is requested only
     * on the cart and only when withCheckingOrder is set, and the bar is shown after 1000 ms. With
     * no items, the bar is hidden everywhere except the cart.
     */
    fun checkCart(type: String, withCheckingOrder: Boolean = true) {
        if (type.isNotEmpty()) presenter.updateDeliveryType(type)
        if (presenter.getCartList().isNotEmpty()) {
            val isCartScreen = navController.currentDestination?.id == SHOP_SCREEN_TYPE_CART
            if (withCheckingOrder && isCartScreen) {
                presenter.getOrderPrice(this, presenter.tariffId, isCartScreen)
            }
            // Show the bottom button once the screen has settled
            handler.postDelayed({
                    showContent()
                }, 1000)
        } else {
            if (navController.currentDestination?.id != SHOP_SCREEN_TYPE_CART) handler.post {
                hideContent()
            }
        }
    }

    fun setOrderPromo(promo: String) {
        presenter.setOrderPromo(promo)
    }

    /**
     * Success and Warning show the fragment container; any other state shows the full-screen panel
     * instead.
     */
    override fun showScreenState(state: ScreenState) {
        findViewById<View>(R.id.fullscreen_dialog)!!.visibility =
            if (state is ScreenState.Success || state is ScreenState.Warning) View.GONE else View.VISIBLE
        findViewById<FragmentContainerView>(R.id.shop_container)!!.visibility =
            if (state is ScreenState.Success || state is ScreenState.Warning) View.VISIBLE else View.GONE

        // A warning keeps the content visible, shows a snackbar and lets each CartFragment show
        // its error.
        if (state is ScreenState.Warning) {
            UiUtils.showSnackBar(state.errorMessage, this)
            for (fragment in navHostFragment?.childFragmentManager?.fragments.orEmpty()) {
                if (fragment is CartFragment) {
                    fragment.showError()
                }
            }
        } else if (state is ScreenState.Error) {
            // Errors reuse the full-screen panel in its "WARNING" look with the error message.
            UiUtils.changeFullscreenDialogState(
                findViewById(R.id.fullscreen_dialog),
                "WARNING",
                null,
                state.errorMessage
            )
        }
    }

    /**
     * For example, summary 20 with delivery 3 and type "pickup" stores deliveryCost 0 and shows
     * 17, while type "delivery" stores 3 and shows 20. The presenter value changes even off the
     * cart; the label and fragment update only on it.
     */
    override fun showReceivedCartItems(
        cartList: List<CartItem>,
        summaryCost: Double,
        summaryCostNoDiscount: Double?,
        deliveryCost: Double,
        deliveryType: String?,
        discount: String?,
        comment: String?,
        removedData: List<Triple<Boolean, String, String>>,
        promoActive: String?
    ) {
        presenter.deliveryCost =
            if (deliveryType == "delivery") deliveryCost else 0.00
        val localSummaryCost: Double =
            if (deliveryType == "delivery") summaryCost else summaryCost - deliveryCost
        if (navController.currentDestination != null && navController.currentDestination!!.id == SHOP_SCREEN_TYPE_CART) {
            val money: String = RoundUtils.roundPrice(localSummaryCost)
            val balanceCurrencySymbol =
                BusinessUtils.getCurrencySymbol(this, presenter.profile.balanceCurrency)
            findViewById<AppCompatTextView>(R.id.tv_button_text)!!.text =
                "$money $balanceCurrencySymbol  |  ${getString(R.string.checkout)}"

            for (fragment in navHostFragment?.childFragmentManager?.fragments.orEmpty()) {
                if (fragment is CartFragment) {
                    // The fragment gets the adjusted summary but the raw deliveryCost argument.
                    fragment.showReceivedCartItems(
                        cartList, localSummaryCost, summaryCostNoDiscount, deliveryCost, deliveryType, discount, comment, removedData, promoActive
                    )
                }
            }
        }
    }

    /**
     * providerId "0" means no fixed provider, so the dialog is given the provider picked in the
     * catalog flow.
     */
    private fun showProviderDialog() {
        if (providerId != null && dialogProvider.isNotShowing()) {
            dialogProvider = ProviderInfoDialog()
            val bundle = Bundle()
            bundle.putString("provider_id", if (providerId == "0") catalogProviderId else providerId)
            dialogProvider?.arguments = bundle
            dialogProvider?.show(supportFragmentManager)
        }
    }

    /**
     * Builds the menu each time it is created. The provider info item starts hidden, the filter
     * item follows the current CatalogFragment, and the clear item appears only on a non-empty
     * cart.
     */
    override fun onCreateOptionsMenu(menu: Menu): Boolean {
        menuInflater.inflate(R.menu.menu_delivery, menu)
        val providerInfoButton = menu.findItem(R.id.action_provider_info)
        providerInfoButton.isVisible = false
        providerInfoButton.setOnMenuItemClickListener {
            showProviderDialog()
            // Returning false lets the normal menu handling continue after the listener.
            false
        }

        filterButton = menu.findItem(R.id.action_filter)
        filterButton?.setOnMenuItemClickListener {
            if (dialogFilter.isNotShowing()) {
                dialogFilter = ProductFilterDialog(
                    selectedFilterItems,
                    object : ProductFilterDialog.ProductFilterListener {
                        override fun onSelected(selectedTypeList: MutableList<Property>) {
                            // The selection is copied before storing, then applied to each
                            // CatalogFragment present.
                            selectedFilterItems = selectedTypeList.toMutableList()
                            for (fragment in navHostFragment?.childFragmentManager?.fragments.orEmpty()) {
                                if (fragment is CatalogFragment) {
                                    fragment.applyFilter(selectedTypeList)
                                }
                            }
                        }
                    },
                ).also {
                    it.show(supportFragmentManager)
                }
            }
            false
        }

        for (fragment in navHostFragment?.childFragmentManager?.fragments.orEmpty()) {
            if (fragment is CatalogFragment) {
                // With no CatalogFragment in the host, the item keeps its menu-resource
                // visibility.
                filterButton?.isVisible = fragment.shouldShowFilterButton()
            }
        }

        clearButton = menu.findItem(R.id.action_clear)
        clearButton?.isVisible =
            (navController.currentDestination != null && navController.currentDestination!!.id == SHOP_SCREEN_TYPE_CART && presenter.getCartList().isNotEmpty())

        clearButton?.setOnMenuItemClickListener { item ->
            if (confirmationDialog.isNotShowing()) {
                confirmationDialog =
                    ConfirmationDialog(
                        getString(R.string.clear_cart_question),
                        object : ConfirmationDialog.ConfirmActionListener {
                            // Order matters: clear the pending request, log the event, delete the
                            // cart for the current tariff, show the empty cart view, switch the
                            // button to EMPTY_CART, hide the tapped item, then dismiss.
                            override fun onAccept() {
                                presenter.clearRequest()
                                AnalyticsHelper.pushEvent(this@ShopRootActivity, "clear_cart")
                                presenter.deleteCart(presenter.tariffId)
                                for (fragment in navHostFragment?.childFragmentManager?.fragments.orEmpty()) {
                                    if (fragment is CartFragment) {
                                        fragment.showFragmentState(true)
                                    }
                                }
                                showState("EMPTY_CART")
                                item.isVisible = false
                                if (confirmationDialog != null) confirmationDialog!!.dismiss()
                            }

                            override fun onReject() {
                                if (confirmationDialog != null) confirmationDialog!!.dismiss()
                            }
                        })

                // Not cancelable, so only accept or reject closes the dialog.
                confirmationDialog?.isCancelable = false
                confirmationDialog?.show(supportFragmentManager)
            }

            false
        }
        // Kept so that the destination listener and onBackPressed can reach the clear item later.
        this.menu = menu
        return super.onCreateOptionsMenu(
            menu
        )
    }

    fun showFilterButton(show: Boolean) {
        // A show request is ignored unless the catalog is the current destination.
        filterButton?.isVisible = show && navController.currentDestination?.id == SHOP_SCREEN_TYPE_CATALOG
    }

    /**
     * Fades and slides the bar down by its own height; if it has no height yet, only the fade is
     * visible.
     */
    private fun hideContent() {
        findViewById<View>(R.id.bottom_container)!!
            .animate()
            .alpha(0f)
            .translationY(findViewById<View>(R.id.bottom_container)!!.height.toFloat())
        findViewById<View>(R.id.bottom_container)!!.hide()
    }

    /**
     * Makes the bar visible first, then slides it back up and fades it in over 700 ms.
     */
    private fun showContent() {
        findViewById<View>(R.id.bottom_container)!!.show()
        findViewById<View>(R.id.bottom_container)!!
            .animate()
            .translationY(0f)
            .alpha(1f)
            .setDuration(700)
    }

    override fun onResume() {
        super.onResume()
        // Passes the presenter's delivery type but skips the order price request, so returning to
        // the screen refreshes the bar without pricing again.
        checkCart(presenter.checkDeliveryType(), false)
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Same request code as the login started from the checkout button; a successful login
        // refreshes the profile.
        if (resultCode == RESULT_OK && requestCode == 2320) {
            presenter.updateProfile()
        }
        // Every fragment in the activity's manager also receives the result.
        for (fragment in supportFragmentManager.fragments) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    /**
     * Resets the bottom bar before leaving a screen. The EMPTY_CART check comes before
     * showState("IDLE") overwrites the state. The activity finishes when the nav stack has nothing
     * left to pop.
     */
    override fun onBackPressed() {
        presenter.clearRequest()
        if (presenter.buttonState == "EMPTY_CART") hideContent()
        findViewById<CardView>(R.id.action_button)!!.isEnabled = true
        findViewById<AppCompatTextView>(R.id.tv_button_text)!!.isEnabled = true
        showState("IDLE")
        menu?.findItem(R.id.action_clear)?.isVisible = false

        if (navController.popBackStack().not()) {
            finish()
        }
    }

    // The toolbar's up arrow does what the screen's back button (fab_back) does.
    override fun onSupportNavigateUp(): Boolean {
        onBackPressed()
        return true
    }

    override fun onDestroy() {
        super.onDestroy()
        // Forget the chosen provider address when leaving with an empty cart and no fixed provider
        if (presenter.getCartList().isEmpty() && (providerId == null || providerId == "0")) {
            presenter.updateOrderProviderAddressId(null)
        }
    }

    /**
     * Extras keys and caller values for intents and bundles, plus the destination ids used as
     * screen types.
     */
    companion object {
        const val SHOP_SCREEN_TYPE = "shop_screen_type"
        const val SHOP_ACTION_SHOULD_LOAD_PROVIDER = "shop_should_load_provider"
        const val SHOP_SCREEN_TITLE = "shop_screen_title"
        const val SHOP_SCREEN_CALLER = "shop_screen_caller"
        const val SHOP_SCREEN_CALLER_PROVIDER = "shop_screen_caller_provider"
        const val SHOP_SCREEN_CALLER_MAP = "shop_screen_caller_map"
        const val SHOP_SCREEN_SHOW_PROVIDER_BLOCK = "shop_screen_show_provider_block"

        @JvmField
        val SHOP_SCREEN_TYPE_CATALOG = R.id.nav_catalog
        @JvmField
        val SHOP_SCREEN_TYPE_CART = R.id.nav_cart
        @JvmField
        val SHOP_SCREEN_TYPE_PROVIDER = R.id.nav_providers
        @JvmField
        val SHOP_SCREEN_TYPE_PROVIDER_SECTIONS = R.id.nav_sections
    }
}

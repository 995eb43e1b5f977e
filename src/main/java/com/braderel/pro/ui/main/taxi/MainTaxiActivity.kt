/*
 * Serves as the taxi app's home screen: a side navigation drawer, a contact button, an
 * active-orders badge, and location tracking that feeds the main map fragment. onCreate wires the
 * view model observers so that a loaded profile rebuilds the drawer and then triggers a city
 * contacts check, and those contacts decide whether the contact button shows. Fused location
 * updates start in onStart and stop in onStop. Each fix updates currentLocation, is posted to the
 * view model and is forwarded to MainFragment. Permission and GPS state are tracked through
 * preference flags that checkLocationPermissionsNew, onRequestPermissionsResult and the GPS dialog
 * read and reset.
 */
package com.braderel.pro.ui.main.taxi

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.BroadcastReceiver
import android.content.Context
import android.content.Intent
import android.content.IntentFilter
import android.content.pm.PackageManager
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.os.Looper
import android.provider.Settings
import android.view.MotionEvent
import android.view.View
import android.view.WindowManager
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.core.app.ActivityCompat
import androidx.core.net.toUri
import androidx.core.view.GravityCompat
import androidx.drawerlayout.widget.DrawerLayout

import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.shape.MaterialShapeDrawable
import com.braderel.pro.AppParams
import com.braderel.pro.R
import com.braderel.pro.data.const_.AppConstants
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.ui.base.LocalizationActivity
import com.braderel.pro.ui.dialog.call.CallDialog
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.main.taxi.fragments.MainFragment
import com.braderel.pro.ui.main.taxi.list.NavigationAdapter
import com.braderel.pro.ui.orders.OrdersActivity
import com.braderel.pro.ui.other.browse.BrowseActivity
import com.braderel.pro.ui.other.coupons.CouponActivity
import com.braderel.pro.ui.other.maps.MapFactory
import com.braderel.pro.ui.other.news.NewsActivity
import com.braderel.pro.ui.other.referral.ReferralActivity
import com.braderel.pro.ui.other.settings.SettingsActivity
import com.braderel.pro.ui.own_addresses.OwnAddressActivity
import com.braderel.pro.ui.payment.PaymentActivity
import com.braderel.pro.ui.profile.ProfileActivity
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.trips.TripsActivity
import com.braderel.pro.ui.view.DrawerMenuItem
import com.braderel.pro.util.AndroidUtils
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.sensor.LocationListenerMgr
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils
import com.yandex.mapkit.MapKitFactory

import kotlinx.android.synthetic.main.activity_main_taxi.*

import org.koin.androidx.viewmodel.ext.android.viewModel

class MainTaxiActivity : LocalizationActivity(R.layout.activity_main_taxi) {

    companion object {
        /**
         * Shared by every instance: updates are asked for every 5000 ms, and fastestInterval is
         * derived as 5000 / 2 = 2500 ms, so a fix from another app can arrive at most twice per
         * interval.
         */
        val locationRequest: LocationRequest = LocationRequest.create().apply {
            interval = 5000
            fastestInterval = interval / 2
            priority = LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY
        }
    }

    val viewModel: MainTaxiViewModel by viewModel()

    /**
     * Holds the open contact dialog so a second tap can see that one is already showing and skip
     * building another.
     */
    private var callDialog: CallDialog? = null

    /**
     * Drawer item taps are routed to closeDrawer, which both closes the drawer and opens the
     * screen for the item id.
     */
    private val navigationAdapter = NavigationAdapter(object : NavigationAdapter.NavigationMenuListener {
        override fun onMenuItemClicked(item: DrawerMenuItem) {
            closeDrawer(item)
        }
    })

    /**
     * Time in ms of the last back press, compared in onBackPressed against a 2000 ms window;
     * starting at 0 makes the first press only show the hint.
     */
    private var backPressed: Long = 0
    /**
     * Written both by the location callback and by the view model observer, so it reflects the
     * latest fix from either path.
     */
    var currentLocation: LatLng? = null
    /**
     * Mirrors the view model's active order; read only when the active-orders badge is tapped with
     * exactly one order.
     */
    private var activeOrder: Order? = null
    var dispatcherPhone: String = ""

    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * Assigned in onCreate, which runs before onStart and onStop use it to request and remove
     * updates.
     */
    private lateinit var locationCallback: LocationCallback

    private var dateChangeReceiver: BroadcastReceiver? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The 400 ms debounce plus the isNotShowing guard below keep rapid taps from stacking
        // several call dialogs.
        ll_contact_us.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                if (!callDialog.isNotShowing()) {
                    return
                }
                // Contacts come from the current LiveData value, falling back to an empty list if
                // none have loaded yet.
                callDialog = CallDialog(viewModel.cityContacts.value ?: emptyList(), false, object : CallDialog.OnCallReceiverSelected {
                    override fun onSelected(selectedType: CityContact) {
                        // The contact type picks the action: ATS does nothing, the messenger types
                        // open their app or its store page if missing, links open in a viewer, and
                        // CALL_OFFICE or any unknown type opens the dialer with the number
                        // prefilled rather than placing the call.
                        if (selectedType.type == "CALL_DRIVER_BY_ATS") {
                            // calls via ATS are not handled here
                        } else if (selectedType.type == "CONTACT_TYPE_UNKNOWN_WHATSAPP") {
                            // If the messenger package is not installed, the store intent is
                            // started instead of a deep link that no app could resolve.
                            if (!AndroidUtils.isAppAvailable(this@MainTaxiActivity, "com.whatsapp")) {
                                startActivity(AndroidUtils.getMarketIntent("com.whatsapp"))
                            } else {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("https://api.whatsapp.com/send?phone=${selectedType.value}")))
                            }
                        } else if (selectedType.type == "CONTACT_TYPE_UNKNOWN_VIBER") {
                            if (!AndroidUtils.isAppAvailable(this@MainTaxiActivity, "com.viber.voip")) {
                                startActivity(AndroidUtils.getMarketIntent("com.viber.voip"))
                            } else {
                                val intent = Intent(Intent.ACTION_VIEW, Uri.parse("viber://add?number=${selectedType.value}"))
                                // Binding the intent to the package makes only that app receive
                                // the add-contact link.
                                intent.setPackage("com.viber.voip")
                                startActivity(intent)
                            }
                        } else if (selectedType.type == "CALL_OFFICE") {
                            startActivity(Intent(Intent.ACTION_DIAL, "tel:${selectedType.value}".toUri()))
                        } else if (selectedType.type == "CONTACT_TYPE_UNKNOWN_TELEGRAM") {
                            if (!AndroidUtils.isAppAvailable(this@MainTaxiActivity, "org.telegram.messenger")) {
                                startActivity(AndroidUtils.getMarketIntent("org.telegram.messenger"))
                            } else {
                                var tag = selectedType.value
                                if (tag.startsWith("https://t.me/")) {
                                    tag = tag.replace("https://t.me/", "@")
                                }
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=${tag.removePrefix("@")}")))
                            }
                        } else if (selectedType.type == "CONTACT_TYPE_UNKNOWN_LINK") {
                            // Arbitrary links may have no handler, so the
                            // ActivityNotFoundException is caught and shown as a toast instead of
                            // crashing the screen.
                            try {
                                startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(selectedType.value)))
                            } catch (ex: ActivityNotFoundException) {
                                Toast.makeText(this@MainTaxiActivity, getString(R.string.required_app_for_link), Toast.LENGTH_LONG).show()
                            }
                        } else {
                            startActivity(Intent(Intent.ACTION_DIAL, "tel:${selectedType.value}".toUri()))
                        }
                    }
                })
                callDialog?.show(supportFragmentManager)
            }
        })

        // 3 stands for Yandex maps
        if (AppParams.MAPS.contains(MapFactory.MAP_TYPE_YANDEX)) {
            MapKitFactory.initialize(this)
        }
        // The location client is created before onStart, where startLocationUpdates first uses it.
        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        locationCallback = object : LocationCallback() {
            override fun onLocationResult(locationResult: LocationResult) {
                locationResult ?: return
                // A result can batch several fixes; each is applied in order, so the last one is
                // what remains in currentLocation.
                for (location in locationResult.locations) {
                    AnalyticsHelper.setUserLocation(location)
                    currentLocation = LatLng(location.latitude, location.longitude)
                    // postValue delivers the value asynchronously on the main thread, which also
                    // reaches the observer below.
                    viewModel.currentLocation.postValue(LatLng(location.latitude, location.longitude))
                    val fragment = supportFragmentManager.findFragmentById(R.id.main_fragment)
                    if (fragment is MainFragment) {
                        // Only a MainFragment in the main_fragment container gets the raw fix; any
                        // other fragment there is skipped.
                        fragment.handleLocation(location)
                    }
                }
            }
        }

        viewModel.currentLocation.observe(this) {
            it?.let {
                currentLocation = it
            }

        }

        // A non-null profile rebuilds the drawer and header, then asks the view model for city
        // contacts, which the next observer turns into the contact button's visibility.
        viewModel.profile.observe(this) {
            if (it != null) {
                handleProfile(it)
                viewModel.checkCityContacts()
            }
        }

        viewModel.cityContacts.observe(this) { cityContacts ->
            ll_contact_us.visibility = if (cityContacts.isNullOrEmpty() || preferencesHelper.getText("SHOW_CALL_BUTTON") == "2") {
                View.GONE
            } else {
                View.VISIBLE
            }
        }

        setupWindow()
        // The time change receiver is registered here and unregistered in onDestroy, so its
        // lifetime matches the activity's.
        startDateReceiver()

        viewModel.activeOrder.observe(this) {
            activeOrder = it
        }

        viewModel.activeOrderCount.observe(this) {
            val count = it
            // The badge is visible only for a positive count; at 0 it is hidden and its click
            // listener is cleared below.
            tv_active_orders.visibility = when {
                count > 0 -> View.VISIBLE
                else -> View.GONE
            }
            if (count > 0) {
                // Alpha is on a 0 to 255 scale, so 150 leaves the badge background about 59%
                // opaque.
                tv_active_orders.background.alpha = 150
            }
            tv_active_orders.text = getString(R.string.current_orders, count)
            // Two or more orders open the orders list; exactly one opens tracking for activeOrder
            // directly. Example: count 1 with a loaded order opens TrackingActivity with its id,
            // number and type.
            when {
                count > 1 -> {
                    tv_active_orders.setOnClickListener(object : DebouncingClickListener(400) {
                        override fun doClick(v: View) {
                            startActivity(Intent(this@MainTaxiActivity, OrdersActivity::class.java))
                        }
                    })
                }
                count == 1 -> {
                    tv_active_orders.setOnClickListener(object : DebouncingClickListener(400) {
                        override fun doClick(v: View) {
                            // If activeOrder has not been delivered yet, the tap does nothing.
                            activeOrder?.let {
                                startActivity(
                                    Intent(this@MainTaxiActivity, TrackingActivity::class.java)
                                        .putExtra("arg_allow_back_action", true)
                                        .putExtra("arg_allow_back_action", it.orderType != "TAXI_OFFERED")
                                        .putExtra("arg_is_back_to_main", true)
                                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                                        .putExtra("id", it.orderId)
                                        .putExtra("number", it.orderNumber)
                                        .putExtra("type", it.orderType)
                                )
                                // Replaces the default transition with a slide up for the tracking
                                // screen.
                                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
                            }
                        }
                    })
                }
                else -> {
                    tv_active_orders.setOnClickListener(null)
                }
            }
        }

        viewModel.requestActiveOrderCount(this)

        rv_side_nav_options.adapter = navigationAdapter

        // Pads the drawer header by the status bar height because setupWindow makes the status bar
        // translucent and content draws beneath it.
        header.setPadding(0, UiUtils.getStatusBarHeight(this), 0, 0)

        iv_close.setOnClickListener(object : DebouncingClickListener(100) {
            override fun doClick(v: View) {
                // The closed state is stored so handleProfile keeps the info text hidden on later
                // profile loads; iv_info below reverses it.
                preferencesHelper.setPref("PREF_CLOSED_ADDITIONAL_TEXT", true)
                showAdditionalText(false)
            }
        })

        iv_info.setOnClickListener(object : DebouncingClickListener(100) {
            override fun doClick(v: View) {
                preferencesHelper.setPref("PREF_CLOSED_ADDITIONAL_TEXT", false)
                showAdditionalText(true)
            }
        })
    }

    /**
     * Called from outside to add address support as a third condition; any one of no contacts,
     * setting "2" or an unsupported address hides the button.
     */
    fun changeContactUsVisibility(addressIsSupported: Boolean) {
        ll_contact_us.visibility =
            if (viewModel.cityContacts.value.isNullOrEmpty() || preferencesHelper.getText("SHOW_CALL_BUTTON") == "2" || !addressIsSupported) {
                View.GONE
            } else {
                View.VISIBLE
            }
    }

    fun showAdditionalText(showTextView: Boolean) {
        // With the feature disabled neither the info icon nor the text card shows; with it enabled
        // exactly one of the two is visible, depending on showTextView.
        val displayAdditionalText = preferencesHelper.isPrefEnabled("DISPLAY_ADDITIONAL_TEXT_IN_THE_CLIENT_APPLICATION")

        iv_info.visibility = if (!showTextView && displayAdditionalText)
            View.VISIBLE
        else
            View.GONE

        cv_display_additional_text.visibility = if (showTextView && displayAdditionalText)
            View.VISIBLE
        else
            View.GONE

        val authorized = viewModel.profile.value?.authorized ?: false
        // The bonus block shows only for an authorized profile with SHOW_BONUS_BUTTON enabled; a
        // missing profile counts as unauthorized.
        layout_bonus.visibility = if (!authorized || !preferencesHelper.isPrefEnabled("SHOW_BONUS_BUTTON")) View.GONE else View.VISIBLE
        if (showTextView)
            // The text is only refreshed when the card is being shown.
            tv_text.text = preferencesHelper.getText("PREF_TEXT_INFO_ON_ORDER_SCREEN")
    }

    private fun setupWindow() {
        // Lets content draw under the status bar; the header padding set in onCreate compensates
        // for it.
        window.setFlags(WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS, WindowManager.LayoutParams.FLAG_TRANSLUCENT_STATUS)
        drawer_layout.addDrawerListener(object : DrawerLayout.DrawerListener {
            override fun onDrawerStateChanged(newState: Int) {
            }

            override fun onDrawerSlide(drawerView: View, slideOffset: Float) {
            }

            override fun onDrawerOpened(drawerView: View) {
                // Moves the drawer above its siblings in drawing order so it is not covered by the
                // map.
                drawerView.bringToFront()
                // On open, the main fragment is sent an ACTION_UP so it can end any touch gesture
                // the drawer interrupted.
                val fragment = supportFragmentManager.findFragmentById(R.id.main_fragment)
                (fragment as MainFragment).onMotionAction(MotionEvent.ACTION_UP)
            }

            override fun onDrawerClosed(drawerView: View) {
            }
        })

        fab_menu.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                drawer_layout.open()
            }

        })

        // Rebuilds the drawer background shape with only the right corners rounded by the
        // space_medium_s dimension, so the edge facing the content is rounded.
        val itemCornerRadius = this.resources.getDimension(R.dimen.space_medium_s)
        (nav_view.background as MaterialShapeDrawable).shapeAppearanceModel =
            (nav_view.background as MaterialShapeDrawable).shapeAppearanceModel
                .toBuilder()
                .setTopRightCorner(0, itemCornerRadius)
                .setBottomRightCorner(0, itemCornerRadius)
                .build()
    }

    private fun handleProfile(profile: Profile) {
        // Drawer items depend on authorization and feature flags, so they are rebuilt on every
        // profile update.
        navigationAdapter.setNavItemsData(prepareNavItems(profile))
        // An authorized profile loads its photo URI; otherwise the placeholder is loaded, and it
        // also stands in while loading, both cropped to a circle.
        GlideApp.with(this).load(if (profile.authorized) profile.photo.toUri() else R.drawable.placeholder_profile).placeholder(R.drawable.placeholder_profile).circleCrop().into(img_profile)
        if (profile.authorized) {
            val sb = StringBuilder()
            if (profile.name.isNotEmpty()) {
                sb.append(profile.name)
            }
            if (profile.surname.isNotEmpty()) {
                sb.append(" ").append(profile.surname)
            }
            // With both name and surname empty the header falls back to the generic profile label.
            header.findViewById<TextView>(R.id.tv_name).text = if (sb.isEmpty()) getString(R.string.profile) else sb.toString()
            header.findViewById<TextView>(R.id.tv_phone).text = "+${profile.phone}"
            tv_count.text = profile.bonusValue
        } else {
            header.findViewById<TextView>(R.id.tv_name).text = getString(R.string.menu_sign_in_action)
        }
        // The phone line is shown only for authorized profiles; signed-out users see the sign-in
        // label alone.
        header.findViewById<TextView>(R.id.tv_phone).visibility = if (!profile.authorized) View.GONE else View.VISIBLE

        layout_bonus.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                val intent = Intent(this@MainTaxiActivity, PaymentActivity::class.java)
                // A profile whose paymentBonus is 0 opens the payment screen with bonus payment
                // enabled as an argument.
                if (profile.paymentBonus == 0) {
                    intent.putExtra("arg_enable_bonus", true)
                }
                startActivity(intent)
            }

        })

        // Signed-in users go to their profile, others to login; only the login path is flagged to
        // return to main.
        header.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                drawer_layout?.closeDrawer(GravityCompat.START)
                val intent = if (profile.authorized) {
                    Intent(this@MainTaxiActivity, ProfileActivity::class.java)
                } else {
                    Intent(this@MainTaxiActivity, LoginActivity::class.java)
                }
                intent.putExtra("arg_is_back_to_main", !profile.authorized)
                intent.putExtra("arg_allow_back_action", true)
                startActivity(intent)
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
            }
        })

        // Restores the info text state the user last chose with the close or info buttons; by
        // default it is shown.
        showAdditionalText(!preferencesHelper.isPrefEnabled("PREF_CLOSED_ADDITIONAL_TEXT"))
    }

    /**
     * Item ids match the cases in closeDrawer. Payment, help and settings are always added, so a
     * signed-out profile with no flags gets exactly those three; orders, addresses, coupons and
     * invite need authorization, and trips, cargo trips and news need their settings.
     */
    private fun prepareNavItems(profile: Profile): List<DrawerMenuItem> {
        val navMenu = ArrayList<DrawerMenuItem>()
        if (preferencesHelper.isPrefEnabled("DISPLAY_TRIPS")) {
            navMenu.add(DrawerMenuItem(4, R.string.menu_trips))
        }
        if (preferencesHelper.isPrefEnabled("DISPLAY_CARGO_TRIPS")) {
            navMenu.add(DrawerMenuItem(14, R.string.menu_trips_cargo))
        }
        // The payment item carries a label for the profile's current payment type as its secondary
        // text.
        val s = BusinessUtils.getPaymentLabel(this, profile.paymentType, false)
        navMenu.add(DrawerMenuItem(1, R.string.menu_payment_title, s))
        if (profile.authorized) {
            navMenu.add(DrawerMenuItem(3, R.string.menu_my_orders_title))
            navMenu.add(DrawerMenuItem(2, R.string.menu_my_addresses_title))
        }
        if (profile.authorized) navMenu.add(DrawerMenuItem(8, R.string.menu_coupons))
        if (profile.authorized) navMenu.add(DrawerMenuItem(11, R.string.menu_invite))
        if (preferencesHelper.isPrefEnabled("DISPLAY_NEWS")) navMenu.add(DrawerMenuItem(13, R.string.news_and_promotions))
        navMenu.add(DrawerMenuItem(7, R.string.menu_help))
        navMenu.add(DrawerMenuItem(5, R.string.menu_options_title))
        return navMenu
    }

    /**
     * The drawer is closed first, then the screen for the item id is started; an id with no case
     * only closes the drawer.
     */
    fun closeDrawer(item: DrawerMenuItem) {
        drawer_layout?.closeDrawer(GravityCompat.START)
        when (item.id) {
            1 -> startActivity(Intent(this, PaymentActivity::class.java))
            2 -> startActivity(Intent(this, OwnAddressActivity::class.java))
            3 -> startActivity(Intent(this, OrdersActivity::class.java))
            5 -> startActivity(Intent(this, SettingsActivity::class.java))
            8 -> startActivity(Intent(this, CouponActivity::class.java))
            7 -> startActivity(Intent(this, BrowseActivity::class.java)
                .putExtra("type", "web_view_request_source")
                .putExtra("title", getString(R.string.menu_help)))
            11 -> startActivity(Intent(this, ReferralActivity::class.java))
            4 -> startActivity(Intent(this, TripsActivity::class.java))
            // Cargo trips reuse the trips screen, switched by the is_cargo extra.
            14 -> startActivity(Intent(this, TripsActivity::class.java).putExtra("is_cargo", true))
            13 -> startActivity(Intent(this, NewsActivity::class.java))
            12 -> {
                val sendIntent = Intent()
                sendIntent.action = Intent.ACTION_SEND
                sendIntent.type = "text/plain"
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name))
                sendIntent.putExtra(Intent.EXTRA_TEXT, getString(R.string.app_share_text) + "\nhttps://play.google.com/store/apps/details?id=com.braderel.pro")
                startActivity(Intent.createChooser(sendIntent, getString(R.string.select_application)))
            }
            9 -> {
                startActivity(Intent(this, BrowseActivity::class.java)
                    .putExtra("url", "Отсутствует")
                    .putExtra("title", "Отсутствует")
                    .putExtra("type", "web_view_request_url"))
            }
        }
        // Turns off the transition animation for screens opened from the drawer.
        overridePendingTransition(0, 0)
    }

    /**
     * The payment types screen, the same one drawer item 1 opens.
     */
    fun openPaymentTypes() {
        startActivity(Intent(this, PaymentActivity::class.java))
    }

    private fun startDateReceiver() {
        // The filter holds only ACTION_TIME_CHANGED, and the action is checked again inside the
        // receiver before the view model is touched.
        dateChangeReceiver = object : BroadcastReceiver() {
            override fun onReceive(context: Context, intent: Intent) {
                if (Intent.ACTION_TIME_CHANGED == intent.action) {
                    viewModel.ping
                }
            }
        }
        val filter = IntentFilter()
        filter.addAction(Intent.ACTION_TIME_CHANGED)
        registerReceiver(dateChangeReceiver, filter)
    }

    override fun onDestroy() {
        try {
            // unregisterReceiver throws if the receiver is not registered, so the failure is
            // logged instead of interrupting destruction.
            unregisterReceiver(dateChangeReceiver)
        } catch (e: Exception) {
            e.printStackTrace()
        }
        super.onDestroy()
    }

    /**
     * Passes every result on to each fragment held by the activity's fragment manager, so
     * fragments that started activities through the activity still get their results.
     */
    public override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        val fragmentList = supportFragmentManager.fragments
        for (fragment in fragmentList) {
            fragment.onActivityResult(requestCode, resultCode, data)
        }
    }

    override fun onBackPressed() {
        // An open drawer takes the first back press and only closes.
        if (drawer_layout.isDrawerOpen(GravityCompat.START)) {
            drawer_layout.closeDrawer(GravityCompat.START)
            return
        }
        // Two presses within 2000 ms send the user to the home screen rather than finishing the
        // activity. Example: a press at 10000 ms stores 10000; a second at 11500 ms sees 12000 >
        // 11500 and goes home.
        if (backPressed + 2000 > System.currentTimeMillis()) {
            val startMain = Intent(Intent.ACTION_MAIN)
            startMain.addCategory(Intent.CATEGORY_HOME)
            startMain.flags = Intent.FLAG_ACTIVITY_NEW_TASK
            startActivity(startMain)
        } else {
            Toast.makeText(this, getString(R.string.click_again_to_exit), Toast.LENGTH_SHORT).show()
        }
        // Updated on every press, so each slow press restarts the window.
        backPressed = System.currentTimeMillis()
    }

    /**
     * Without permission: if a rationale is due, Android 10+ gets an explanation dialog first
     * while older versions ask directly; if no rationale is due, it asks again only when the
     * rationale was never shown, and otherwise opens app settings only when forcedRequest is set.
     * With permission, the flags are cleared and GPS state decides what follows.
     */
    fun checkLocationPermissionsNew(forcedRequest: Boolean = false) {
        if (!this.hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, Manifest.permission.ACCESS_FINE_LOCATION)) {
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                    AlertDialog.Builder(this)
                        .setTitle(getString(R.string.required_location_permissions))
                        .setNegativeButton(getString(R.string.button_cancel)) { dialog, _ ->
                            viewModel.prepareFirstCityLocation()
                            dialog.dismiss()
                        }
                        .setPositiveButton(getString(R.string.button_ok)) { _, _ ->
                            ActivityCompat.requestPermissions(this, AppConstants.PERMISSION_ARRAY_LOCATION, 5702)
                        }
                        .create()
                        .show()
                    // Marks that an explanation was given; if a later call finds no rationale due,
                    // it then goes to settings instead of asking again.
                    preferencesHelper.setPref("LOCATION_RATIONALE_WAS_SHOWN", true)
                } else {
                    ActivityCompat.requestPermissions(this, AppConstants.PERMISSION_ARRAY_LOCATION, 5702)
                }
            } else {
                if (!preferencesHelper.isPrefEnabled("LOCATION_RATIONALE_WAS_SHOWN")) {
                    ActivityCompat.requestPermissions(this, AppConstants.PERMISSION_ARRAY_LOCATION, 5702)
                } else {
                    if (forcedRequest) {
                        startActivity(Intent(Settings.ACTION_APPLICATION_DETAILS_SETTINGS, "package:$packageName".toUri()))
                    }
                }
                preferencesHelper.setPref("LOCATION_WAS_ASKED", true)
            }
        } else {
            preferencesHelper.setPref("LOCATION_WAS_ASKED", false)
            preferencesHelper.setPref("LOCATION_RATIONALE_WAS_SHOWN", false)
            // GPS off and not opted out shows the enable dialog; GPS on clears the opt-out and
            // starts updates; GPS off after opting out shows only a snackbar.
            if (!LocationListenerMgr.isLocationEnabled(this) && !preferencesHelper.isPrefEnabled("DONT_REQUEST_LOCATION")) {
                showGPSDisabledAlertToUser()
            } else if (LocationListenerMgr.isLocationEnabled(this)) {
                preferencesHelper.setPref("DONT_REQUEST_LOCATION", false)
                startLocationUpdates()
            } else if (preferencesHelper.isPrefEnabled("DONT_REQUEST_LOCATION")) {
                UiUtils.showSnackBar(getString(R.string.required_gps_turning_on), this)
            }
        }
    }

    override fun onRequestPermissionsResult(requestCode: Int, permissions: Array<String>, grantResults: IntArray) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults)
        // An empty result array is ignored, leaving the state unchanged.
        if (requestCode == 5702 && grantResults.isNotEmpty()) {
            when {
                (grantResults[0] == PackageManager.PERMISSION_GRANTED || (grantResults.size == 2 && grantResults[1] == PackageManager.PERMISSION_GRANTED)) -> {
                    // The grant is confirmed against the live permission state before the flags
                    // are reset and updates start.
                    if (this.hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
                        preferencesHelper.setPref("LOCATION_WAS_ASKED", false)
                        preferencesHelper.setPref("LOCATION_RATIONALE_WAS_SHOWN", false)
                        startLocationUpdates()
                    }
                }
                else -> viewModel.prepareFirstCityLocation()
            }
        }
    }

    /**
     * Updates are started here and removed in onStop.
     */
    override fun onStart() {
        super.onStart()

        startLocationUpdates()
        // Profile loading here drives handleProfile through the observer, so the drawer refreshes
        // each time the screen returns to the foreground.
        viewModel.checkProfile()
    }

    override fun onStop() {
        super.onStop()
        // Pairs with the request in startLocationUpdates so no fixes are delivered while the
        // screen is stopped.
        fusedLocationClient?.removeLocationUpdates(locationCallback)
    }

    private fun startLocationUpdates() {
        // Returns silently without permission; asking for it is left to
        // checkLocationPermissionsNew.
        if (!this.hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) return
        // If GPS is off and the user has not opted out, the dialog shows and no request is made.
        // After an opt-out, updates are requested even with GPS off.
        if (!LocationListenerMgr.isLocationEnabled(this) && !preferencesHelper.isPrefEnabled("DONT_REQUEST_LOCATION")) {
            showGPSDisabledAlertToUser()
            return
        }
        // Using the main looper delivers callbacks on the UI thread, so the callback can touch
        // fragments and views directly.
        fusedLocationClient?.requestLocationUpdates(locationRequest, locationCallback, Looper.getMainLooper())
    }

    private fun showGPSDisabledAlertToUser() {
        // The dialog cannot be dismissed by back or outside taps, so one of its two buttons must
        // be chosen.
        AlertDialog.Builder(this, R.style.DialogTheme)
            .setMessage(getString(R.string.determine_current_location_question))
            .setPositiveButton(getString(R.string.button_ok)) { _, _ ->
                val callGPSSettingIntent = Intent(Settings.ACTION_LOCATION_SOURCE_SETTINGS)
                // Opening settings leaves the opt-out flag unset, so the dialog appears again on
                // the next start if GPS is still off.
                startActivity(callGPSSettingIntent)
            }
            .setNegativeButton(getString(R.string.button_reject)) { dialog, _ ->
                preferencesHelper.setPref("DONT_REQUEST_LOCATION", true)
                dialog.cancel()
            }
            .setCancelable(false)
            .create().show()
    }
}

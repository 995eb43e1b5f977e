/*
 * Reads the order id, number, type, offered price and back-button flags from the intent and
 * initialises the presenter with them. On first creation only, it places the fragment chosen by
 * the order type in the tracking container. Presenter results such as order info, trip info,
 * offers and rejections go to whatever fragment sits there, if it implements TrackingInterface.
 * Three self-reposting loops on one main-thread Handler poll order info, an update request and
 * card binding; each restarts on its own init call and all stop in onDestroy. While the activity
 * is started, fused location updates go to the fragment too.
 */
package com.braderel.pro.ui.tracking

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.View
import android.widget.ImageButton
import android.widget.TextView
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.gms.location.FusedLocationProviderClient
import com.google.android.gms.location.LocationCallback
import com.google.android.gms.location.LocationRequest
import com.google.android.gms.location.LocationResult
import com.google.android.gms.location.LocationServices
import com.google.android.gms.maps.model.LatLng
import com.nabinbhandari.android.permissions.PermissionHandler
import com.nabinbhandari.android.permissions.Permissions
import com.braderel.pro.R
import com.braderel.pro.data.const_.AppConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.network.response.trip.TripInfoResult
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.braderel.pro.ui.tracking.offers.OfferListActivity
import com.braderel.pro.ui.tracking.offers.fake_tracking.FakeTrackingTaxiFragment
import com.braderel.pro.ui.tracking.shop.TrackingShopFragment
import com.braderel.pro.ui.tracking.taxi.TrackingTaxiFragment
import com.braderel.pro.ui.tracking.trip.TrackingTripFragment
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.runnable
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin
import kotlin.Pair

/**
 * Host of the order tracking fragments: the order type picks the fragment, the activity polls the
 * order (or trip) info while a fragment asks for it and forwards the results to that fragment.
 */
class TrackingActivity : MvpLocalizedCompatActivity(R.layout.activity_tracking), TrackingView {

    /**
     * Resolved through Koin when Moxy needs a new presenter; Moxy keeps it across configuration
     * changes.
     */
    val presenter by moxyPresenter { getKoin().get<TrackingPresenter>() }

    /**
     * Filled from the intent in onCreate before any other use. A missing id or number becomes an
     * empty string, and a missing type becomes TAXI.
     */
    lateinit var orderId: String
    lateinit var orderNumber: String
    lateinit var orderType: String
    /**
     * An empty value means no offered price and is passed to the presenter as null.
     */
    var offeredPrice: String = ""
    /**
     * Taken from the presenter right after init; showHeaderNotify reads its status description.
     */
    var order: Order? = null
    var isNeedsToOpenChat = false

    /**
     * When false, the back button is hidden and onBackPressed does nothing.
     */
    private var allowBackAction = true
    /**
     * When true, back opens the main screen instead of returning to the previous one.
     */
    private var isBackToMain = false

    /**
     * Runs all three polling loops on the main thread; onDestroy removes every pending post.
     */
    private val handler = Handler(Looper.getMainLooper())
    /**
     * Each loop keeps its Runnable so the next init call can remove it before starting another.
     */
    private var orderInfoTask: Runnable? = null
    private var updateOrderTask: Runnable? = null
    private var bindingTask: Runnable? = null
    /**
     * Kept so showNetworkErrorDialog can check the current dialog before building a new one.
     */
    private var dialogError: HasNoConnectionDialog? = null

    private var fusedLocationClient: FusedLocationProviderClient? = null
    /**
     * A result without a last location is ignored.
     */
    private val locationCallback = object : LocationCallback() {
        override fun onLocationResult(locationResult: LocationResult) {
            locationResult.lastLocation?.let { showLocation(LatLng(it.latitude, it.longitude)) }
        }
    }

    /**
     * Looked up on each use, so it is the fragment in the container now. It is null before the
     * fragment is attached or when the fragment does not implement TrackingInterface, and then
     * every forward is dropped.
     */
    private val trackingFragment: TrackingInterface?
        get() = supportFragmentManager.findFragmentById(R.id.tracking_container) as? TrackingInterface

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        orderId = intent.getStringExtra("id").orEmpty()
        orderNumber = intent.getStringExtra("number").orEmpty()
        orderType = intent.getStringExtra("type") ?: "TAXI"
        offeredPrice = intent.getStringExtra("offered_price").orEmpty()
        allowBackAction = intent.getBooleanExtra("arg_allow_back_action", true)
        isBackToMain = intent.getBooleanExtra("arg_is_back_to_main", false)

        // Example: a missing offered_price extra becomes "", and ifEmpty turns that into null for
        // the presenter.
        presenter.init(orderId, orderNumber, orderType, offeredPrice.ifEmpty { null })
        order = presenter.order

        findViewById<ImageButton>(R.id.btn_back)!!.apply {
            isVisible = allowBackAction
            setOnClickListener { onBackPressed() }
        }

        // On recreation the fragment manager restores the fragment with its state, so a new one is
        // placed only on first creation.
        if (savedInstanceState == null) {
            // Unknown types, including the default TAXI, fall to TrackingTaxiFragment;
            // TAXI_OFFERED gets FakeTrackingTaxiFragment.
            val fragment: Fragment = when (orderType) {
                "SHOP" -> TrackingShopFragment()
                "TRIP" -> TrackingTripFragment()
                "TAXI_OFFERED" -> FakeTrackingTaxiFragment()
                else -> TrackingTaxiFragment()
            }
            // The fragment gets the same id, number and type as the activity.
            fragment.arguments = Bundle().apply {
                putString("id", orderId)
                putString("number", orderNumber)
                putString("type", orderType)
            }
            supportFragmentManager.beginTransaction()
                .replace(R.id.tracking_container, fragment)
                .commit()
        }

        fusedLocationClient = LocationServices.getFusedLocationProviderClient(this)
        // Permission is asked for only while DONT_REQUEST_LOCATION is not set; the handler below
        // sets it when the permission is blocked.
        if (!preferencesHelper.isPrefEnabled("DONT_REQUEST_LOCATION")) checkLocationPermissions()
    }

    override fun onStart() {
        super.onStart()
        // Updates restart on every start; startLocationUpdates returns early without permission.
        startLocationUpdates()
    }

    override fun onStop() {
        super.onStop()
        // Stops updates while the activity is not visible.
        fusedLocationClient?.removeLocationUpdates(locationCallback)
    }

    override fun onDestroy() {
        super.onDestroy()
        // A null token removes every callback and message, so no polling Runnable runs after
        // destroy.
        handler.removeCallbacksAndMessages(null)
    }

    fun checkLocationPermissions() {
        // When hasSomePermissions passes for the two location permissions, updates start with no
        // prompt.
        if (hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) {
            startLocationUpdates()
            return
        }
        Permissions.check(
            this,
            AppConstants.PERMISSION_ARRAY_LOCATION,
            null,
            Permissions.Options()
                .setSettingsDialogTitle(getString(R.string.attention))
                .setSettingsText(getString(R.string.dialog_answer_continue))
                .setSettingsDialogMessage(getString(R.string.required_location_permissions)),
            object : PermissionHandler() {
                override fun onGranted() {
                    // A grant clears any earlier blocked flag before updates start.
                    preferencesHelper.setPref("DONT_REQUEST_LOCATION", false)
                    startLocationUpdates()
                }

                override fun onBlocked(context: android.content.Context?, blockedList: ArrayList<String>?): Boolean {
                    // The flag is remembered so the next onCreate skips the request. Returning
                    // false leaves the blocked case to the library's own handling.
                    preferencesHelper.setPref("DONT_REQUEST_LOCATION", true)
                    return false
                }
            }
        )
    }

    private fun startLocationUpdates() {
        // Same guard as the permission check, since onStart calls this without asking for
        // permission.
        if (!hasSomePermissions(Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)) return
        // The last known location, which may be null, is shown at once. Periodic updates then
        // arrive every 10 seconds on the main looper at balanced power accuracy.
        fusedLocationClient?.lastLocation?.addOnSuccessListener { location ->
            location?.let { showLocation(LatLng(it.latitude, it.longitude)) }
        }
        fusedLocationClient?.requestLocationUpdates(
            LocationRequest.create().setInterval(10000L).setPriority(LocationRequest.PRIORITY_BALANCED_POWER_ACCURACY),
            locationCallback,
            Looper.getMainLooper()
        )
    }

    private fun showLocation(location: LatLng) {
        trackingFragment?.showCurrentLocation(location)
    }

    /**
     * Polls the order info (the trip info for trips) every 5 seconds while processing is on.
     */
    override fun initOrderInfoChecking(processing: Boolean) {
        // Any running loop is removed first, so a second call with true does not start a second
        // loop; with false the loop simply stops.
        orderInfoTask?.let { handler.removeCallbacks(it) }
        orderInfoTask = null
        if (!processing) return
        // Example: a call with true at 0 s requests at once, then at about 5, 10 and 15 s, each
        // run reposting itself. TRIP orders request trip info by orderId, and every other type
        // requests order info.
        orderInfoTask = runnable {
            if (orderType == "TRIP") presenter.requestTripInfo(orderId) else presenter.requestOrderInfo()
            handler.postDelayed(this, 5000L)
        }.also { handler.post(it) }
    }

    /**
     * Polls the result of an order update every second until the presenter stops it.
     */
    override fun initUpdateOrderChecking(processing: Boolean, requestId: String?) {
        updateOrderTask?.let { handler.removeCallbacks(it) }
        updateOrderTask = null
        // A null requestId stops polling just as processing false does.
        if (!processing || requestId == null) return
        updateOrderTask = runnable {
            // Runs at once, then about once a second with the same requestId, until the presenter
            // calls this again to stop it.
            presenter.updateOrderRequestResult(requestId)
            handler.postDelayed(this, 1000L)
        }.also { handler.post(it) }
    }

    /**
     * Polls the card list every 5 seconds while a card binding is awaited.
     */
    override fun enableBindCheckingProcess(enabled: Boolean) {
        // Same remove-then-restart pattern as the order info loop.
        bindingTask?.let { handler.removeCallbacks(it) }
        bindingTask = null
        if (!enabled) return
        bindingTask = runnable {
            presenter.requestCardList()
            handler.postDelayed(this, 5000L)
        }.also { handler.post(it) }
    }

    /**
     * Entry points for the hosted fragments. Each passes straight to the presenter, whose results
     * come back through the TrackingView callbacks.
     */
    fun updateOrderRequest(order: Order?, addressList: List<Address>, offeredPrice: String?) {
        presenter.updateOrderRequest(order, addressList, offeredPrice)
    }

    fun rejectOrderRequest(statusId: String, comment: String?) {
        presenter.rejectOrderRequest(statusId, comment)
    }

    fun rejectTripRequest(tripId: String) {
        presenter.rejectTripRequest(tripId)
    }

    fun getCallbackToWorkerRequest() {
        presenter.getCallbackToWorkerRequest()
    }

    fun setBackButtonElevation(elevation: Float) {
        findViewById<ImageButton>(R.id.btn_back)!!.elevation = elevation
    }

    /**
     * Shows the tenant's text for the order screen, when the tenant shows additional text and has one.
     */
    fun showAdditionalInfo() {
        // The text is null unless the tenant preference is on; a null or empty text hides the
        // view.
        val text = if (preferencesHelper.isPrefEnabled("DISPLAY_ADDITIONAL_TEXT_IN_THE_CLIENT_APPLICATION"))
            preferencesHelper.getText("PREF_TEXT_INFO_ON_ORDER_SCREEN") else null
        findViewById<TextView>(R.id.tv_additional_info)!!.apply {
            this.text = text
            isVisible = !text.isNullOrEmpty()
        }
    }

    fun showHeaderNotify(isShow: Boolean) {
        findViewById<TextView>(R.id.tv_header_notify)!!.apply {
            // Uses the order this activity holds. The view's visibility follows isShow even when
            // the description is empty.
            text = order?.statusDescription
            isVisible = isShow
        }
    }

    fun showWebScreen(url: String) {
        // Builds a custom tab that uses the content_bg colour for the toolbar and the navigation
        // bar and shows the page title.
        val intent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setToolbarColor(getColorFromAttr(R.attr.content_bg))
                    .setNavigationBarColor(getColorFromAttr(R.attr.content_bg))
                    .build()
            )
            .setShowTitle(true)
            .build()
        intent.intent.data = Uri.parse(url)
        // 5026 has no branch of its own in onActivityResult, so returning from the page ends in
        // the card binding check there.
        startActivityForResult(intent.intent, 5026)
    }

    override fun updateAddressList(order: Order, addressList: List<Address>?) {
        // A null list is ignored, and the update is sent with no offered price.
        addressList?.let { presenter.updateOrderRequest(order, it, null) }
    }

    override fun showOfferList() {
        trackingFragment?.showOfferList()
    }

    override fun showTripIsRejected() {
        trackingFragment?.showTripIsRejected()
    }

    override fun showSnackbar(text: String) {
        UiUtils.showSnackBar(text, this)
    }

    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        // A new dialog is built only when isNotShowing passes for the current one.
        if (dialogError.isNotShowing()) {
            dialogError = HasNoConnectionDialog(
                getString(R.string.error_connecting_internet),
                getString(R.string.button_repeat),
                getString(R.string.button_to_settings),
                object : HasNoConnectionDialog.DialogActionListener {
                    override fun onLeftClick() {
                        dialogError?.dialog?.dismiss()
                        // Dismisses first, then asks the listener to repeat the failed request.
                        listener.onRepeat()
                    }

                    override fun onRightClick() {
                        dialogError?.dialog?.dismiss()
                        startActivity(Intent(android.provider.Settings.ACTION_WIRELESS_SETTINGS))
                    }
                }).apply {
                // The dialog is not cancelable, so it closes only through one of its two buttons.
                isCancelable = false
                show(supportFragmentManager)
            }
        }
    }

    override fun showOrderInfo(orderInfo: OrderInfo) {
        trackingFragment?.showOrderInfo(orderInfo)
    }

    override fun showTripInfo(result: TripInfoResult) {
        trackingFragment?.showTripInfo(result)
    }

    override fun showScreenState(screenState: ScreenState) {
        when (screenState) {
            is ScreenState.Loading -> UiUtils.changeFullscreenDialogState(findViewById(R.id.fullscreen_dialog), "LOADING")
            is ScreenState.Warning -> {
                // A warning hides the panel and shows its message as a snackbar, while an Error
                // keeps the panel in its warning state with the message.
                UiUtils.changeFullscreenDialogState(findViewById(R.id.fullscreen_dialog), "HIDDEN")
                UiUtils.showSnackBar(screenState.errorMessage, this)
            }
            is ScreenState.Error -> UiUtils.changeFullscreenDialogState(findViewById(R.id.fullscreen_dialog), "WARNING", screenState.errorMessage)
            else -> {
                UiUtils.changeFullscreenDialogState(findViewById(R.id.fullscreen_dialog), "HIDDEN")
                // A confirmed reject: the next order info shows the rejected order at once.
                if (screenState.action == 1 && orderType != "TRIP") presenter.requestOrderInfo()
            }
        }
    }

    override fun startCall(typeWithPhone: Pair<String, String>) {
        // ACTION_DIAL fills the dialer with the number from the pair's second value; no call is
        // placed until the user starts it.
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${typeWithPhone.second}")))
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Example: 2461 with RESULT_OK refreshes the address list, and 5027 acts only on
        // ORDER_OFFER_ACCEPTED. Any other code, including 5026 from showWebScreen, checks card
        // binding whenever the presenter has an operationId, whatever the result code.
        when (requestCode) {
            // An address picked on the map was stored for the order: send the new list.
            2461 -> if (resultCode == RESULT_OK) presenter.refreshAndUpdateAddressList()
            // A driver's offer was accepted: the order info tells the new status.
            5027 -> if (resultCode == OfferListActivity.ORDER_OFFER_ACCEPTED) presenter.requestOrderInfo()
            else -> presenter.operationId?.let { presenter.checkCardBinding(it) }
        }
    }

    override fun onBackPressed() {
        // With back disallowed, neither the button nor the system back leaves this screen.
        if (!allowBackAction) return
        if (isBackToMain) {
            // Back leads to the main screen, without an order status check or a city request.
            startActivity(
                BusinessUtils.getMainScreenIntent(this, preferencesHelper)
                    .putExtra("arg_checking_order_status_required", false)
                    .putExtra("arg_do_not_require_city", true)
            )
            // The activity finishes so the tracking screen does not stay under the main screen.
            finish()
        } else super.onBackPressed()
    }
}

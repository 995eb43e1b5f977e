/*
 * Drives the main taxi ordering screen: a map with a centred pointer, a lockable bottom sheet
 * holding tariff groups, tariffs, address rows and order extras, and an action button that places
 * or routes the order. The fragment implements MainView, so the Moxy presenter does the data work
 * and pushes results back through the show* callbacks, while map events arrive through
 * MapFactory.MapFragmentCallback. The fragment keeps its own copy of the address list and an
 * addressIsSupported flag, and updateContent, updateAddressBlock and configPeekHeight reread both
 * to decide visibility and sheet height. A first-step mode, read from a preference in onCreate,
 * shows a simplified address picker until an address is chosen, and disableFirstStep then clears
 * that preference for later launches. Order-info polling and the sheet's slide-back animation run
 * on main-looper handlers, which onDestroyView and onDestroy cancel.
 */
package com.braderel.pro.ui.main.taxi.fragments

import android.app.Activity
import android.content.Context
import android.content.Intent
import android.graphics.Color
import android.location.Location
import android.net.ConnectivityManager
import android.net.Network
import android.net.NetworkRequest
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.SpannableString
import android.text.Spanned
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.ViewTreeObserver
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.constraintlayout.motion.widget.MotionLayout
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.widget.NestedScrollView
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView

import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.CarModel
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.map_objects.OnMapAttachable
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.model.tariff.TariffGroup
import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.data.model.tenant.City
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.base.recyclerview.OnItemClickListener
import com.braderel.pro.ui.boats.BoatsOrderActivity
import com.braderel.pro.ui.dialog.OpenTariffLinkDialog
import com.braderel.pro.ui.dialog.address_selection.AddressSelectionDialog
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.braderel.pro.ui.dialog.boats_package.filter.BoatFilterDialog
import com.braderel.pro.ui.dialog.boats_package.pier.PierInfoDialog
import com.braderel.pro.ui.dialog.carfilter.CarFilterDialog
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.braderel.pro.ui.dialog.order_comment.OrderCommentDialog
import com.braderel.pro.ui.dialog.passenger.SelectPassengerDialog
import com.braderel.pro.ui.dialog.price_offer.PriceOfferDialog
import com.braderel.pro.ui.dialog.quantity_selection.QuantitySelectionDialog
import com.braderel.pro.ui.dialog.warning.WarningDialog
import com.braderel.pro.ui.dialog.wishes.OrderWishesDialog
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.main.taxi.MainTaxiActivity
import com.braderel.pro.ui.main.taxi.list.ChooseDestinationButton
import com.braderel.pro.ui.main.taxi.list.TariffAdapter
import com.braderel.pro.ui.main.taxi.list.TariffGroupAdapter
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity
import com.braderel.pro.ui.map.MapActivity
import com.braderel.pro.ui.other.maps.MapController
import com.braderel.pro.ui.other.maps.MapFactory
import com.braderel.pro.ui.shop.ShopRootActivity
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.view.behavior.LockableBottomSheetBehavior
import com.braderel.pro.util.DateTimeListener
import com.braderel.pro.util.DateUtils
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.runnable
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.CenterSmoothScroller
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDp
import com.braderel.pro.util.ui.getDrawableCompat
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.onClick
import com.braderel.pro.util.ui.show as showView

import java.util.ArrayList
import java.util.Calendar
import java.util.Date
import java.util.concurrent.TimeUnit

import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

import timber.log.Timber

/**
 * Lifecycle order matters here: onCreate reads preferences and builds the handlers, onViewCreated
 * wires every view and adapter, and onStart asks the presenter for profile and order data before
 * init builds the time picker, so view-touching callbacks assume the view and these fields already
 * exist.
 */
class MainFragment : MvpAppCompatFragment(R.layout.fragment_main),
    MapFactory.MapFragmentCallback, MainView {

    /**
     * Built in onCreate; showContent posts it with a one-second delay, while hideContent and
     * onDestroyView remove it, so at most the latest scheduled slide-back takes effect.
     */
    private lateinit var runnableBottomTranslation: Runnable

    private val preferencesHelper: PreferencesHelper by inject()

    /**
     * Moxy binds the presenter to this fragment, and the instance itself is obtained from Koin
     * through get.
     */
    val presenter: MainPresenter by moxyPresenter { get<MainPresenter>() }

    /**
     * Assigned only in showProfile; tuneTimePicker and openCarFilterDialog dereference it with !!,
     * so both need showProfile to have received a non-null profile first.
     */
    private var profile: Profile? = null

    private lateinit var handlerBottomList: Handler

    private lateinit var timePicker: SlideDateTimePicker

    /**
     * Read from the SHOW_TAXI_FIRST_STEP preference in onCreate and switched off only through
     * disableFirstStep, which also clears the preference.
     */
    internal var isFirstStep = false

    /**
     * Exists only in first-step mode; it lists the choose-destination button and whatever address
     * items showFirstStepContent supplies.
     */
    private var firstStepAdapter: BaseItemsAdapter? = null

    internal var mapController: MapController? = null

    /**
     * The self-rescheduling order-info poll created by initCheckingOrderInfo; together with
     * handlerOrderInfo it is cancelled there and in onDestroy.
     */
    private var runnableOrderInfo: Runnable? = null

    private var handlerOrderInfo: Handler? = null

    /**
     * Latest device fix passed to handleLocation; first-step address picks prefer it over the
     * activity's location for the reverse request.
     */
    private var currentLocation: LatLng? = null

    /**
     * Map centre last accepted by onReverseRequest; prepareCarsRequest needs it, and it replaces
     * the fixed fallback coordinates sent as user_coords.
     */
    internal var markerLocation: LatLng? = null

    /**
     * Set in onViewCreated; its peekHeight feeds configPeekHeight, restartMap and the pointer
     * position maths.
     */
    internal var behaviorContent: LockableBottomSheetBehavior<FrameLayout>? = null

    /**
     * elapsedRealtime of the last accepted action-button tap; starting at 0 lets the first tap
     * through.
     */
    private var onMainScreenActionClickTimer: Long = 0

    private var smoothScroller: RecyclerView.SmoothScroller? = null

    internal var tariffGroupAdapter: TariffGroupAdapter? = null

    private var tariffAdapter: TariffAdapter? = null

    /**
     * Stays true until the first fix more accurate than 30 m is handled; allowReverseRequest also
     * consults it.
     */
    private var isFirstStart = true

    private var autocompleteDialog: AutocompleteDialog? = null

    private var passengerDialog: SelectPassengerDialog? = null

    private var carFilterDialog: CarFilterDialog? = null

    private var boatSelectionDialog: BoatFilterDialog? = null

    private var commentDialog: OrderCommentDialog? = null

    private var wishesDialog: OrderWishesDialog? = null

    private var quantitySelectionDialog: QuantitySelectionDialog? = null

    private var confirmationDialog: ConfirmationDialog? = null

    /**
     * These three colours are copied from the host activity in onViewCreated and used both in
     * ForegroundColorSpans and as decimal numbers written into HTML font tags.
     */
    private var backgroundColor = 0

    private var primaryColor = 0

    private var secondaryColor = 0

    private var tariffLinkDialog: com.braderel.pro.ui.dialog.OpenTariffLinkDialog? = null

    private var pierInfoDialog: PierInfoDialog? = null

    /**
     * Only one connectivity dialog is kept; the network callback registered after the settings
     * panel triggers its left-button action once a network appears.
     */
    private var dialogError: com.braderel.pro.ui.dialog.connectivity_dialog.HasNoConnectionDialog? = null

    /**
     * Held so that unregisterNetworkCallback can remove it before a new one is registered and
     * again in onDestroy.
     */
    private var networkCallback: ConnectivityManager.NetworkCallback? = null

    /**
     * Set by onPolygonDetect: true when the location falls inside a served city, false when no
     * city is found; it gates most of the bottom content visibility.
     */
    internal var addressIsSupported = true

    /**
     * Text such as minutes and kilometres built by showOrderSummaryData; when non-empty,
     * updateAddressBlock shows it under the destination instead of the city.
     */
    private var costingData: String = ""

    internal var addressSelectionDialog: AddressSelectionDialog? = null

    /**
     * Gate for onReverseRequest and onMapChangedState; allowReverseRequest decides its value.
     */
    private var allowReverseRequest: Boolean = true

    /**
     * Slot 0 is the pickup address shown in tv_search_address, slot 1 the first destination, and
     * further slots extra stops; showAddressList replaces the whole list with a copy.
     */
    internal var addressList: MutableList<Address> = ArrayList()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)

        // The cast throws if the host is not MainTaxiActivity, which every part of this fragment
        // relies on.
        val mainTaxiActivity = requireActivity() as MainTaxiActivity

        isFirstStep = preferencesHelper.isPrefEnabled("SHOW_TAXI_FIRST_STEP")

        // Location permission is requested on creation unless the user opted out through the
        // DONT_REQUEST_LOCATION preference.
        if (!preferencesHelper.isPrefEnabled("DONT_REQUEST_LOCATION")) {
            mainTaxiActivity.checkLocationPermissionsNew()
        }

        // Centres the chosen tariff card when scrollToPosition runs it on the tariff list.
        smoothScroller = CenterSmoothScroller(mainTaxiActivity)

        handlerBottomList = Handler(Looper.getMainLooper())

//      Slides the bottom content back into view
        runnableBottomTranslation = Runnable {
            requireView().findViewById<FrameLayout>(R.id.bottom_container)
                ?.animate()
                ?.translationY(0f)
                ?.setDuration(300)

            // The button container is only slid back when the city is supported, because
            // updateContent keeps it gone otherwise.
            if (addressIsSupported) {
                requireView().findViewById<LinearLayout>(R.id.button_container)
                    ?.animate()
                    ?.translationY(0f)
                    ?.setDuration(300)
            }
        }
    }

    /**
     * Every fix updates currentLocation, but only the first fix with accuracy under 30 m saves the
     * default coordinates and moves the map; a fix with accuracy 45 leaves isFirstStart true, so
     * the next accurate one still centres the camera.
     */
    fun handleLocation(location: Location) {
        val newLatLng = LatLng(location!!.latitude,
                location!!.longitude)

        currentLocation = newLatLng

        if (location.accuracy < 30 && isFirstStart) {

            isFirstStart = false

            // Coordinates are stored as text so that later launches have a starting point before
            // any fix arrives.
            preferencesHelper.saveText("PREF_DEFAULT_LAT",
                location!!.latitude.toString())
            preferencesHelper.saveText("PREF_DEFAULT_LON", location.longitude.toString())

            mapController?.showCurrentLocation(newLatLng, true, false,
                true)

            // The map shows the current-location dot only while first-step mode is active.
            mapController?.setShowCurrentLocation(isFirstStep)
        }
    }

    /**
     * Wires every view once per view creation; all listeners read addressList and presenter state
     * when they fire, not when they are attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        val parentActivity = requireActivity() as MainTaxiActivity

        primaryColor = parentActivity.primaryColor
        secondaryColor = parentActivity.secondaryColor

        backgroundColor = parentActivity.backgroundColor

        // The top block's top margin becomes toolbar height plus status bar height, so it sits
        // below both bars.
        val topLayout = requireView().findViewById<View>(R.id.top)
        val params = topLayout.layoutParams as ViewGroup.MarginLayoutParams
        params.setMargins(
                params.leftMargin,
                UiUtils.getToolbarHeight(requireActivity()) + UiUtils.getStatusBarHeight(requireActivity()),
                params.rightMargin,
                params.bottomMargin
        )
        topLayout.layoutParams = params

        requireView().findViewById<ImageView>(R.id.ic_comments).showView()

        // Without a known location the tap re-runs the permission and location check instead of
        // moving the camera.
        requireView().findViewById<FloatingActionButton>(R.id.btn_location).onClick {
            if (parentActivity.currentLocation == null) {
                parentActivity.checkLocationPermissionsNew()
            } else {
                showCurrentLocation()
            }
        }

//      Debouncing for clicking
        requireView().findViewById<CardView>(R.id.action_button).setOnClickListener {
            // Taps less than 1000 ms apart are ignored: a tap at 5000 ms is accepted, one at 5600
            // ms dropped and one at 6000 ms accepted. The timer is updated before the tariff
            // check, so a tap without a tariff still opens a new window.
            if (SystemClock.elapsedRealtime() - onMainScreenActionClickTimer >= 1000L) {
                onMainScreenActionClickTimer = SystemClock.elapsedRealtime()
                val tariff = presenter.tariff ?: return@setOnClickListener
                handleButton(tariff)
            }
        }

        // The layout must attach a LockableBottomSheetBehavior to bottom_container, otherwise this
        // cast throws.
        behaviorContent = BottomSheetBehavior.from(
            requireView().findViewById<FrameLayout>(R.id.bottom_container)
        ) as LockableBottomSheetBehavior<FrameLayout>
        // Swiping starts locked; updateContent and showTariff later decide whether it is allowed.
        behaviorContent?.swipeEnabled = false
        behaviorContent?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // The behaviour receives every new state so it can track the sheet's current
                // position.
                behaviorContent?.changedState = newState
                val content = requireView().findViewById<LinearLayout>(R.id.other_buttons)
                // The dim background is hidden on collapse only while the extra option rows are
                // visible and the city is supported.
                if (content.visibility == View.VISIBLE && newState == BottomSheetBehavior.STATE_COLLAPSED && addressIsSupported) {
                    requireView().findViewById<View>(R.id.background).hide()
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                val content = requireView().findViewById<LinearLayout>(R.id.other_buttons)
                if (content.visibility == View.VISIBLE) {
                    val oneOnly = presenter.tariff?.addressCount == "one_only"
                }
            }
        })

        // In first-step mode the address picker list gets a choose-destination button plus address
        // items that the presenter later pushes through showFirstStepContent.
        if (isFirstStep) {
            firstStepAdapter =
                BaseItemsAdapter(
                    listOf(
                        com.braderel.pro.ui.main.taxi.list.ChooseDestinationButton()
                    ),
                    object : OnItemClickListener {

                        // The choose-destination button opens autocomplete for slot 1, while
                        // address items either go to map selection or are added to the list.
                        override fun onItemClick(item: IHasId) {
                            when (item) {
                                is ChooseDestinationButton -> {
                                    openAutocompleteDialog("", 1)
                                }
                                is Address -> {
                                    val tariff = presenter.tariff ?: return

                                    // A tariff counts as single-address only when addressCount is
                                    // "one_only" and price offers are not allowed.
                                    val oneOnly =
                                        tariff.addressCount == "one_only" && !tariff.allowOfferPrice

                                    when (item.useType) {
                                        "SELECT_ON_THE_MAP" -> {
                                            // Request code 2461 is the code that onActivityResult
                                            // treats as an address chosen on the map.
                                            parentActivity.startActivityForResult(
                                                Intent(context, MapActivity::class.java)
                                                    .putExtra("point_order_id", presenter.order.id)
                                                    .putExtra("point_num_key", 1),
                                                2461

                                            )
                                        }
                                        else -> {
                                            // For a single-address tariff the item is added only
                                            // when the list is still empty; otherwise every picked
                                            // item is appended.
                                            if (!oneOnly || addressList.isEmpty()) {
                                                addressList.add(item)
                                            }

                                            // Choosing an address ends first-step mode: the
                                            // preference is cleared, a non-cancelable confirmation
                                            // dialog appears, the layout switches to the full
                                            // sheet, and a reverse request goes out with the
                                            // device location.
                                            if (isFirstStep) {
                                                disableFirstStep()
                                                showConfirmDialog(true)
                                                updateContent()

                                                // The fragment's own fix is preferred and the
                                                // activity's location is the fallback; with neither,
                                                // only a toast is shown and no request is made.
                                                val location = currentLocation
                                                    ?: parentActivity.currentLocation
                                                if (location != null) {
                                                    presenter.reverseRequest(location, item)
                                                } else {
                                                    Toast.makeText(
                                                        parentActivity,
                                                        getString(R.string.error_cant_find_location),
                                                        Toast.LENGTH_LONG
                                                    ).show()
                                                }
                                            } else {
                                                presenter.updateAddresses(addressList, true)
                                            }
                                        }
                                    }
                                }
                            }
                        }
                    })

            requireView().findViewById<RecyclerView>(R.id.rv_address_selection)
                .adapter = firstStepAdapter
        }

        requireView().findViewById<View>(R.id.other_divider).hide()

        // Selecting a group records it in the presenter, redraws the group chips from the
        // presenter's updated list, then reloads tariffs filtered by that group's id.
        tariffGroupAdapter = TariffGroupAdapter(presenter.tariffGroupList, object : TariffGroupAdapter.GroupSelectedListener {
            override fun onGroupSelected(tariffGroup: TariffGroup, position: Int) {
                presenter.onTariffGroupSelected(tariffGroup)
                showTariffGroupList(presenter.tariffGroupList)
                presenter.refreshTariffList(tariffGroup.groupId)
            }
        })
        requireView().findViewById<RecyclerView>(R.id.rv_tariff_groups).adapter = tariffGroupAdapter
        // A selected tariff goes to the presenter first, then its card is scrolled to the centre
        // unless the adapter reports NO_POSITION.
        tariffAdapter = TariffAdapter(parentActivity, presenter.tariffList, object : TariffAdapter.TariffSelectedListener {
            override fun onTariffSelected(selectedTariff: Tariff, position: Int) {
                presenter.onTariffSelected(selectedTariff)
                if (position != RecyclerView.NO_POSITION) scrollToPosition(position)
            }

            // Returns the field as it is when called, so the adapter sees lists that
            // showAddressList installs later.
            override fun addressList(): List<Address> = addressList
        })
        requireView().findViewById<RecyclerView>(R.id.rv_tariff).adapter = tariffAdapter

        // The group row is hidden when the presenter has no groups, while the background tariff
        // preview views stay gone.
        requireView().findViewById<RecyclerView>(R.id.rv_tariff_groups).visibility =
                if (presenter.tariffGroupList.isNotEmpty()) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.rv_tariff).visibility = View.VISIBLE
        requireView().findViewById<TextView>(R.id.tv_bg_tariff_name).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_bg_tariff_cost).visibility = View.GONE
        requireView().findViewById<ImageView>(R.id.iv_bg_tariff_img).visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_bg_tariff_desc).visibility = View.GONE

        // Opens autocomplete on the slot right after the last address, so with two addresses the
        // pick is appended as slot 2.
        requireView().findViewById<ImageView>(R.id.ic_add_address).setOnClickListener {
            openAutocompleteDialog("", addressList.size)
        }

        // The listener consumes every touch event, so the dialog is opened on the first event and
        // the isNotShowing guard keeps a second copy from appearing.
        requireView().findViewById<ImageView>(R.id.ic_comments).setOnTouchListener { _, _ ->
            openCommentDialog(); true
        }

        // Edits the pickup slot, prefilled with its current label when there is one.
        requireView().findViewById<TextView>(R.id.tv_search_address).setOnClickListener {
            openAutocompleteDialog(if (addressList.isNotEmpty()) addressList[0].label else "", 0)
        }

        // Edits the first destination slot, prefilled with its label only when a destination
        // exists.
        requireView().findViewById<TextView>(R.id.tv_add_address).onClick {
            openAutocompleteDialog(if (addressList.size > 1) addressList[1].label else "", 1)
        }

        requireView().findViewById<TextView>(R.id.tv_payment_type).onClick {
            (activity as? MainTaxiActivity)?.openPaymentTypes()
        }

        requireView().findViewById<TextView>(R.id.tv_comment).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val textView = requireView().findViewById<TextView>(R.id.tv_comment)
                when {
                    // With no comment there is nothing to clear, so any tap opens the dialog.
                    presenter.order.comment.isEmpty() -> {
                        openCommentDialog()
                    }
                    // The end drawable is treated as a tap target twice its own width, measured
                    // back from the view's right edge. For example, with width = 1000 px and a 24
                    // px icon, a release at x ≥ 952 clears the comment instead of opening the
                    // dialog.
                    event.x >= textView.width - textView.compoundDrawables[2].bounds.width() * 2 -> {
                        // The comment is cleared on the order object itself and then sent back
                        // through updateOrder so that handleOrder redraws the row.
                        presenter.order.comment = ""
                        presenter.updateOrder(presenter.order)
                    }
                    else -> {
                        openCommentDialog()
                    }
                }
            }
            // Returning true consumes the touch, so the TextView's own click handling never runs.
            true
        }

        // Same tap-zone rule as the comment row: without a passenger any tap opens the picker, and
        // with one a tap near the end icon removes the passenger.
        requireView().findViewById<TextView>(R.id.tv_order_for_friend).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val textView = requireView().findViewById<TextView>(R.id.tv_order_for_friend)
                when {
                    presenter.order.passenger == null -> {
                        openPassengerDialog()
                    }
                    event.x >= textView.width - textView.compoundDrawables[2].bounds.width() * 2 -> {
                        presenter.order.passenger = null
                        presenter.updateOrder(presenter.order)
                    }
                    else -> {
                        openPassengerDialog()
                    }
                }
            }
            true
        }

        // With no car models checked the dialog opens; otherwise a tap in the end zone resets the
        // checked list and restores the plain label and arrow directly.
        requireView().findViewById<TextView>(R.id.tv_car_filter).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val textView = requireView().findViewById<TextView>(R.id.tv_car_filter)
                when {
                    presenter.isCarFilerSizeEmpty() -> {
                        openCarFilterDialog()
                    }
                    event.x >= textView.width - textView.compoundDrawables[2].bounds.width() * 2 -> {
                        presenter.resetCheckedCarModelList()
                        textView.text = getString(R.string.filter_by_car_model)
                        textView.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                            ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next), null)
                    }
                    else -> {
                        openCarFilterDialog()
                    }
                }
            }
            true
        }

        // The preorder time can be cleared only when one is set and the tap lands in the end zone;
        // every other release opens the picker that tuneTimePicker builds during onStart.
        requireView().findViewById<TextView>(R.id.tv_preorder).setOnTouchListener { _, event ->
            val orderTime = presenter.order.orderTime
            if (event.action == MotionEvent.ACTION_UP) {
                val textView = requireView().findViewById<TextView>(R.id.tv_preorder)
                when {
                    orderTime.isNotEmpty() && event.x >= textView.width - textView.compoundDrawables[2].bounds.width() * 2 -> {
                        // An empty time means the order is for now, and the price is requested
                        // again for it.
                        presenter.prepareOrderTime("")
                        startCostRequest()
                    }
                    else -> {
                        timePicker.show()
                    }
                }
            }
            true
        }

        requireView().findViewById<TextView>(R.id.tv_wishes).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                val textView = requireView().findViewById<TextView>(R.id.tv_wishes)
                when {
                    // There is no empty-state branch here: a tap in the end zone always removes
                    // the current tariff's options, resets the label and requests a new price.
                    event.x >= textView.width - textView.compoundDrawables[2].bounds.width() * 2 -> {
                        presenter.tariff?.optionList?.let {
                            presenter.deleteOptions(it)
                        }
                        handleWishesSelected(false)
                        startCostRequest()
                    }
                    else -> {
                        onWishesClicked()
                    }
                }
            }
            true
        }

        // Outside first step the pointer starts hidden until the presenter sends a marker state.
        if (!isFirstStep) {
            showPointer(Pair(false, Pair(false, "0")))
        }

        // Posted so that configBottomContainer runs after the first layout pass, when the sheet
        // children can be measured.
        requireView().findViewById<LinearLayout>(R.id.button_container).post {
            configBottomContainer()
        }

        val tariff = presenter.tariff
        // Single-address tariffs show the content title and get asymmetric padding around the
        // address block to make room for it.
        if (tariff?.addressCount == "one_only") {
            requireView().findViewById<TextView>(R.id.tv_content_title).showView()

            val paddingForBigLabel = parentActivity.resources.getDimensionPixelSize(R.dimen.space_small_m)
            val paddingForSmallLabel = parentActivity.resources.getDimensionPixelSize(R.dimen.space_medium_s)

            requireView().findViewById<View>(R.id.addresses_block).setPadding(
                0,
                paddingForSmallLabel,
                0,
                paddingForBigLabel
            )
        }
    }

    /**
     * false dismisses any open dialog; true creates a new non-cancelable dialog only when none is
     * showing, so it stays until showConfirmDialog(false) is called.
     */
    override fun showConfirmDialog(show: Boolean) {
        if (!show) {
            confirmationDialog?.dismiss()
            return
        } else {
            if (confirmationDialog.isNotShowing()) {
                confirmationDialog = ConfirmationDialog(
                    null,
                    object : ConfirmationDialog.ConfirmActionListener {
                        override fun onConfirm() {
                        }
                    }
                ).apply {
                    isCancelable = false
                }
                confirmationDialog?.show(requireActivity().supportFragmentManager)
            }
        }
    }

    /**
     * Routes the action-button tap. Required options are checked only for tariffs without
     * step-by-step creation; step tariffs go to StepOrderActivity; boat, shop and link tariffs
     * open their own screens; every other type needs an authorized profile before the order is
     * priced or created.
     */
    private fun handleButton(tariff: Tariff) {
        val parentActivity = requireActivity() as MainTaxiActivity

        // Without a loaded profile the tap does nothing at all.
        val profile = presenter.profile ?: return

//      Check for required options
        if (!tariff.stepByStepCreation && presenter.checkRequiredOptions()) {
            UiUtils.showSnackBar(getString(R.string.required_options), requireActivity())
            return
        }

        if (tariff.stepByStepCreation) {
            // Step creation is passed the marker position, or the fixed coordinates while it is unknown.
            startActivity(
                Intent(parentActivity, StepOrderActivity::class.java)
                    .putExtra("arg_tariff_id", tariff.tariffId)
                    .putExtra("user_coords", ArrayList(markerLocation?.let { listOf(it.latitude.toString(), it.longitude.toString()) }
                        ?: listOf("55.7525246", "37.6230531"))))
        } else {
            when (tariff.tariffType) {
                Tariff.TARIFF_TYPE_BOAT -> {
                    if (boatSelectionDialog.isNotShowing()) {
                        boatSelectionDialog = BoatFilterDialog(tariff.tariffId)
                        boatSelectionDialog?.show(parentActivity.supportFragmentManager)
                    }
                }
                Tariff.TARIFF_TYPE_SHOP -> {
                    // The button shows loading while the shop screen starts without a transition,
                    // and 300 ms later it is restored so it works again when the user returns.
                    showScreenState(ScreenState.Loading)
                    startActivity(
                        Intent(parentActivity, ShopRootActivity::class.java)
                            .putExtra("provider_id", tariff.providerId)
                            .putExtra("is_load_provider_required", true)
                            .putExtra("shop_screen_caller",
                                "shop_screen_caller_map")
                    )
                    // Passing 0 for both animations suppresses the activity transition.
                    parentActivity.overridePendingTransition(0, 0)
                    Handler(Looper.getMainLooper()).postDelayed({
                        showScreenState(ScreenState.Success())
                    }, 300L)
                }
                Tariff.TARIFF_TYPE_LINK -> {
                    if (tariffLinkDialog.isNotShowing()) {
                        tariffLinkDialog = OpenTariffLinkDialog().apply {
                            link = tariff.tariffLinkUrl
                        }
                        tariffLinkDialog?.show(parentActivity.supportFragmentManager)
                    }
                }
                else -> {
                    // Guests get a toast and the login screen; request code 2320 is the code
                    // onActivityResult treats as a successful login.
                    if (profile.authorized) {
                        when {
                            // The checks run in order, so a tariff that allows price offers takes
                            // this branch even if its type is quantitative.
                            tariff.allowOfferPrice -> {
                                // A price offer needs at least two addresses; with step, reduction
                                // and price missing, the dialog receives 0, 0 and "0".
                                if (addressList.size > 1) {
                                    PriceOfferDialog(
                                        tariff.offerPriceStep?.toInt() ?: 0,
                                        tariff.offerPriceReduction?.toInt() ?: 0,
                                        tariff.predvPrice ?: "0",
                                        object : PriceOfferDialog.OnPriceOfferedListener {
                                            override fun onPriceOffered(price: String) {
                                                presenter.createOrder(price, null,
                                                    tariff.prepaymentRequired)
                                            }
                                        }
                                    ).show(parentActivity.supportFragmentManager)
                                } else {
                                    Toast.makeText(
                                        parentActivity,
                                        getString(R.string.error_required_at_least_two_points),
                                        Toast.LENGTH_SHORT
                                    ).show()
                                }
                            }
                            // The chosen quantity is passed to createOrder in place of an offered
                            // price.
                            tariff.tariffType == Tariff.TARIFF_TYPE_QUANTITATIVE -> {
                                if (quantitySelectionDialog.isNotShowing()) {
                                    quantitySelectionDialog =
                                        QuantitySelectionDialog(
                                            tariff,
                                            object :
                                                QuantitySelectionDialog.QuantitySelectionListener {
                                                override fun onConfirm(quantity: String) {
                                                    presenter.createOrder(null, quantity,
                                                        tariff.prepaymentRequired)
                                                }
                                            }
                                        )
                                    quantitySelectionDialog?.show(parentActivity.supportFragmentManager)
                                }
                            }
                            // Two-point tariffs with one address, or none, are refused with the
                            // same two-points error.
                            tariff.addressCount == "two_points" && addressList.size <= 1 -> {
                                Toast.makeText(
                                    parentActivity,
                                    getString(R.string.error_required_at_least_two_points),
                                    Toast.LENGTH_SHORT
                                ).show()
                            }
                            else -> {
                                // Plain order with neither an offered price nor a quantity.
                                presenter.createOrder(null, null, tariff.prepaymentRequired)
                            }
                        }
                    } else {
                        Toast.makeText(
                            parentActivity, getString(R.string.auth_required),
                            Toast.LENGTH_LONG
                        ).show()

                        parentActivity.startActivityForResult(
                            Intent(parentActivity, LoginActivity::class.java)
                                .putExtra("arg_allow_back_action", true),
                            2320
                        )
                    }
                }
            }
        }
    }

    private fun scrollToPosition(position: Int) {
        // The same scroller instance is reused, so each call retargets it before the scroll
        // starts.
        smoothScroller?.targetPosition = position
        val layoutManager = requireView().findViewById<RecyclerView>(R.id.rv_tariff)
            .layoutManager as LinearLayoutManager
        layoutManager.startSmoothScroll(smoothScroller)
    }

    /**
     * index is the address slot being edited or appended and label the text prefilled in the
     * search field; the call is ignored when the host activity is gone or the dialog is already
     * showing.
     */
    internal fun openAutocompleteDialog(label: String, index: Int) {
        val parentActivity = activity as? MainTaxiActivity ?: return

        if (autocompleteDialog.isNotShowing()) {
            val arguments = Bundle()
            arguments.putInt("point_num_key", index)
            arguments.putString("point_label", label)
            arguments.putBoolean("show_current_location", false)
            // Map selection is offered for destination slots and for the pickup slot once stops
            // exist: index 0 with one address gives false, index 0 with three gives true.
            arguments.putBoolean("show_map_selection", index > 0 || addressList.size > 1)

            // The fixed coordinates are the fallback and are overwritten just below once
            // markerLocation is known.
            arguments.putStringArrayList("user_coords",
                ArrayList(listOf(
                    "55.7525246",
                    "37.6230531"
                ))
            )

            markerLocation?.let { location ->
                arguments.putStringArrayList("user_coords",
                    ArrayList(listOf(
                        location.latitude.toString(),
                        location.longitude.toString()
                    ))
                )
            }

            autocompleteDialog = AutocompleteDialog.newInstance(arguments)
            autocompleteDialog?.listener = object : AutocompleteDialog.OnAddressSelectedListener {

                // Decides where a picked address lands. With the list [A, B], index 1 replaces B,
                // index 5 appends it as slot 2, and index 0 replaces A. For a single-address
                // tariff every non-empty pick replaces slot 0, and an empty list always receives
                // the address.
                override fun onAddressSelected(address: Address, index: Int) {
                    val tariff = presenter.tariff ?: return

                    val oneOnly = tariff.addressCount == "one_only" && !tariff.allowOfferPrice

                    when (address.useType) {
                        "SELECT_ON_THE_MAP" -> {
                            parentActivity.startActivityForResult(
                                Intent(context, MapActivity::class.java)
                                    .putExtra("point_order_id", presenter.order.id)
                                    .putExtra("point_num_key", index),
                                2461

                            )

                        }
                        else -> {
                            if ((!oneOnly && index != 0) || addressList.isEmpty()) {
                                if (index < addressList.size) {
                                    addressList[index] = address
                                } else {
                                    addressList.add(address)
                                }
                            } else {
                                addressList[0] = address
                                // The current-city check runs only when the pickup slot is
                                // replaced.
                                mapController?.checkIfAddressContainCurrentCity(address)
                            }

                            // The first-step exit here mirrors the first-step adapter: clear the
                            // mode, show the confirmation dialog, relayout, then reverse-request
                            // from the device location.
                            if (isFirstStep) {
                                disableFirstStep()
                                showConfirmDialog(true)
                                updateContent()

                                val location = currentLocation ?: parentActivity.currentLocation
                                if (location != null) {
                                    presenter.reverseRequest(location, address)
                                } else {
                                    Toast.makeText(
                                        parentActivity,
                                        getString(R.string.error_cant_find_location),
                                        Toast.LENGTH_LONG
                                    ).show()
                                }
                            } else {
                                presenter.updateAddresses(addressList, true)
                            }
                        }
                    }
                }
            }
            // Unlike the other dialogs, this one is attached to the child fragment manager.
            autocompleteDialog?.show(childFragmentManager)
        }
    }

    /**
     * Registers a one-shot global layout listener, so the peek height is computed after the next
     * layout pass; each updateContent call adds a fresh one.
     */
    private fun configBottomContainer() {
        val contentContainer = requireView().findViewById<FrameLayout>(R.id.bottom_container).findViewById<ConstraintLayout>(
            R.id.layout_parent_full)

        contentContainer.viewTreeObserver.addOnGlobalLayoutListener(
            object : ViewTreeObserver.OnGlobalLayoutListener {
                override fun onGlobalLayout() {
                    // The listener removes itself on its first callback, so later layouts do not
                    // recompute the height.
                    contentContainer.viewTreeObserver.removeOnGlobalLayoutListener(this)
                    configPeekHeight()
                }
            }
        )
    }

    /**
     * In first step the peek is a fixed 250 dp for authorized users and 98 dp for guests.
     * Otherwise it is the sum of the measured group row, tariff list, buttons, address block and
     * title plus getDp(26); for example 100 + 300 + 150 + 250 + 0 px plus getDp(26).
     */
    internal fun configPeekHeight() {
        if (activity == null) return

        val peekHeight = if (isFirstStep) {
            getDp(if (presenter.profile?.authorized == true) 250 else 98)
        } else {
            requireView().findViewById<RecyclerView>(R.id.rv_tariff_groups).measuredHeight +
                    requireView().findViewById<RecyclerView>(R.id.rv_tariff).measuredHeight +
                    requireView().findViewById<LinearLayout>(R.id.button_container).measuredHeight +
                    requireView().findViewById<View>(R.id.addresses_block).measuredHeight +
                    requireView().findViewById<TextView>(R.id.tv_content_title).measuredHeight +
                    getDp(26)
        }

        behaviorContent?.peekHeight = peekHeight
        // The map gets the same offset, so its centre and the pointer maths account for the area
        // the sheet covers.
        mapController?.setOffset(peekHeight)
    }

    override fun showMarker(marker: Pair<Boolean, Pair<Boolean, String>>) = showPointer(marker)

    /**
     * The pair reads (pointer visible, (time bubble, text)). For example, (true, (true, "5"))
     * shows 5 with its unit, (true, (true, "-1")) shows a spinner instead of a number, and (true,
     * (false, _)) shows the plain pointer image. In first step the pointer stays hidden even when
     * asked to show.
     */
    private fun showPointer(pointer: Pair<Boolean, Pair<Boolean, String>>) {
        val context = activity ?: return

        requireView().findViewById<View>(R.id.pointer).visibility =
                if (pointer.first && !isFirstStep) View.VISIBLE else View.GONE

        if (pointer.first) {
            // The time bubble uses the empty pointer image so that the number or spinner can sit
            // inside it.
            if (pointer.second.first) {
                requireView().findViewById<ImageView>(R.id.pointer_img)
                    .setImageDrawable(context.getDrawableCompat(com.braderel.pro.R.drawable.pointer_empty))

                requireView().findViewById<ProgressBar>(R.id.pointer_progress).visibility =
                        if (pointer.second.second == "-1") View.VISIBLE else View.GONE
                requireView().findViewById<TextView>(R.id.pointer_time).visibility =
                        if (pointer.second.second == "-1") View.GONE else View.VISIBLE

                if (pointer.second.second == "-1") {
                    requireView().findViewById<TextView>(R.id.pointer_time_unit).hide()
                } else {
                    requireView().findViewById<TextView>(R.id.pointer_time).text =
                            pointer.second.second
                    // Non-numeric text keeps the unit INVISIBLE rather than GONE, so the bubble
                    // layout keeps its size.
                    requireView().findViewById<TextView>(R.id.pointer_time_unit).visibility =
                            if (pointer.second.second.toIntOrNull() != null) View.VISIBLE else View.INVISIBLE
                }

            } else {
                requireView().findViewById<ImageView>(R.id.pointer_img)
                    .setImageDrawable(context.getDrawableCompat(com.braderel.pro.R.drawable.pointer))
                requireView().findViewById<TextView>(R.id.pointer_time).hide()
                requireView().findViewById<ProgressBar>(R.id.pointer_progress).hide()
                requireView().findViewById<TextView>(R.id.pointer_time_unit).hide()
            }
        }
    }

    /**
     * The point is not read; the pointer is placed at the middle of the map area above the sheet.
     * Screen 2000 px, peek 600 and pointer 80 give area 1400 and half 700 − 40 = 660, so
     * verticalBias = 660 / 2000 = 0.33.
     */
    override fun onMarkerPositionReceived(point: android.graphics.Point) {
        val context = activity ?: return

        val halfPointerSize =
            requireView().findViewById<View>(R.id.pointer).measuredHeight / 2

        val screenHeightPx = context.resources.displayMetrics.heightPixels.toFloat()
        val listOfferSize = (behaviorContent?.peekHeight ?: 0).toFloat()
        val allOfferSize = screenHeightPx - listOfferSize
        val half = allOfferSize / 2 - halfPointerSize

        val pointView = requireView().findViewById<View>(R.id.pointer)
        val layoutParams = pointView.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.verticalBias = half / screenHeightPx

        pointView.layoutParams = layoutParams
    }

    /**
     * Redraws the comment, passenger and preorder rows: a set value shows the title in the primary
     * colour above the value in the secondary colour, with close_gray as the end icon that the
     * touch listeners treat as the clear zone; an unset value shows a plain label with arrow_next.
     */
    private fun handleOrder(order: Order) {
        val context = activity ?: return

        val tvComment = requireView().findViewById<TextView>(R.id.tv_comment)
        val tvOrderForFriend = requireView().findViewById<TextView>(R.id.tv_order_for_friend)
        val tvPreorder = requireView().findViewById<TextView>(R.id.tv_preorder)

        tvComment.text = if (order.comment.isNotEmpty()) UiUtils.fromHtml(
            "<font color='$primaryColor'>" + getString(
                R.string.comment_to_order) + "</font>" +
                    "<br><font color='$secondaryColor'>" + order.comment + "</font>"
        ) else context.getString(R.string.comment_to_order)

        tvComment.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
            context.getDrawableCompat(
                if (order.comment.isNotEmpty()) com.braderel.pro.R.drawable.close_gray
                else com.braderel.pro.R.drawable.arrow_next
            ), null)

        tvOrderForFriend.text = if (order.passenger != null) {
            UiUtils.fromHtml(
                "<font color='$primaryColor'>" + getString(com.braderel.pro.R.string.order_for_other_client) + " </font>" +
                        "<br><font color='$secondaryColor'>" + order.passenger!!.name + " " + order.passenger!!.lastName + "</font>"
            )
        } else context.getString(com.braderel.pro.R.string.order_for_other_client)

        tvOrderForFriend.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
            context.getDrawableCompat(
                if (order.passenger != null) com.braderel.pro.R.drawable.close_gray
                else com.braderel.pro.R.drawable.arrow_next
            ), null)

        tvPreorder.text = if (order.orderTime.isNotEmpty()) UiUtils.fromHtml(
            "<font color='$primaryColor'>" + getString(
                com.braderel.pro.R.string.order_for_time) + "</font>" +
                    "<br><font color='$secondaryColor'>" + order.orderTime + "</font>"
        ) else context.getString(com.braderel.pro.R.string.order_for_time_offer)

        tvPreorder.setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
            context.getDrawableCompat(
                if (order.orderTime.isEmpty()) com.braderel.pro.R.drawable.arrow_next
                else com.braderel.pro.R.drawable.close_gray
            ), null)
    }

    /**
     * Uses the activity's location, not currentLocation, and does nothing when it is unknown or
     * the host is gone.
     */
    override fun showCurrentLocation() {
        val parentActivity = activity as? MainTaxiActivity ?: return
        val location = parentActivity.currentLocation ?: return

        mapController?.showCurrentLocation(location, true, true, true)
    }

    /**
     * Only the first call builds a map; later calls keep the existing controller.
     */
    override fun checkMapController(map: Int) {
        if (mapController == null) {
            restartMap(map)
        }
    }

    override fun onDestroyView() {
        // The slide-back runnable calls requireView, which would throw once the view is gone, so
        // pending runs are removed first.
        handlerBottomList.removeCallbacks(runnableBottomTranslation)
        super.onDestroyView()
    }

    override fun onDestroy() {
        // Stops the order-info loop and drops the connectivity watcher before the fragment is
        // destroyed.
        runnableOrderInfo?.let { runnable -> handlerOrderInfo?.removeCallbacks(runnable) }
        unregisterNetworkCallback()
        super.onDestroy()
    }

    private fun unregisterNetworkCallback() {
        // runCatching covers a callback that already unregistered itself in onAvailable or onLost,
        // for which ConnectivityManager throws IllegalArgumentException.
        networkCallback?.let {
            runCatching {
                (requireContext().getSystemService(Context.CONNECTIVITY_SERVICE) as ConnectivityManager).unregisterNetworkCallback(it)
            }
        }
        networkCallback = null
    }

    /**
     * Runs on every return to the screen, so profile, temporary order and time picker are rebuilt
     * from current data each time.
     */
    override fun onStart() {
        super.onStart()

        presenter.checkProfileUpdates()
        presenter.prepareTempOrder()
        init()
        updateContent()
    }

    override fun init() {
        // When the host intent lacks the flag, or there is no intent, the order-status check
        // defaults to true.
        presenter.checkOrderAndAddress(
            activity?.intent?.extras?.getBoolean("arg_checking_order_status_required", true)
                ?: true)

        tuneTimePicker()
    }

    private fun startCostRequest() {
        presenter.orderPriceRequest()
    }

    /**
     * A null city means the map location lies outside every served city. A found city sets the
     * dispatcher phone and, when the profile has no city ("0") or the presenter reports a change,
     * replaces the profile's city and currency.
     */
    override fun onPolygonDetect(city: City?) {
        val parentActivity = activity as? MainTaxiActivity ?: return

        val profile = presenter.fetchProfile()

        if (city != null) {
            parentActivity.dispatcherPhone = city.phone
        }

        var cityChanged = false

        if (city != null && (profile.cityId == "0" || presenter.isCityChanged(city))) {
            profile.cityId = city.cityId
            profile.balanceCurrency = city.currency

            presenter.profile = profile
            cityChanged = true
        }

//      Check if city is supported by the API
        if (city != null) {
            addressIsSupported = true

            // Cached tariffs are reused when save_tariff holds a time less than six hours old, the
            // cache is non-empty and the city did not change; a save at 10:00 is reused at 15:59
            // and refetched at 16:01.
            val cachedTariffList = presenter.getLocalTariffList()
            val cachedTimeLevel =
                preferencesHelper.getText("save_tariff")
            val shouldUpdate = cachedTimeLevel.isNotEmpty() &&
                    cachedTimeLevel.toLong() + TimeUnit.HOURS.toMillis(6) > Date().time

            if (shouldUpdate && cachedTariffList.isNotEmpty() && !cityChanged) {
                presenter.refreshTariffList(presenter.tariffGroup?.groupId)
            } else {
                // A network refresh also loads first-step addresses and, when city and phone are
                // known, the client's address history.
                presenter.getTariffListRequest()

                if (isFirstStep) {
                    presenter.fetchAddressList(false, true)
                }

                if (profile.cityId.isNotEmpty() && profile.phone.isNotEmpty()) {
                    presenter.getClientHistoryAddress(profile)
                }
            }

        } else {
            addressIsSupported = false

            // An unsupported area shows four placeholder tariffs, a single FAKE address carrying
            // the not-supported text, and an empty tariff list in the presenter.
            tariffAdapter?.setItem(List(4) { Tariff.createFakeInstance() })

            val address = Address(true,
                "FAKE",
                getString(R.string.not_supported_by_service)
            )

            presenter.updateAddresses(
                arrayListOf(address),
                false
            )

            presenter.clearTariffList()
        }

        updateContent()
        // The contact-us action's visibility follows whether the area is served.
        parentActivity.changeContactUsVisibility(addressIsSupported)
    }

    /**
     * Persists the change so first-step mode is skipped on later launches; callers follow it with
     * updateContent to switch the layout.
     */
    private fun disableFirstStep() {
        preferencesHelper.setPref("SHOW_TAXI_FIRST_STEP", false)
        isFirstStep = false
    }

    /**
     * Applies visibility for the four cases of served or unserved area and first step or not,
     * schedules a new peek-height pass and resets swipe rules; showTariff applies the same swipe
     * rule to the tariff it receives.
     */
    fun updateContent() {
        // The list is scrolled back to the top only outside first step.
        if (!isFirstStep) {
            requireView().findViewById<NestedScrollView>(R.id.nested_scroll).scrollTo(0, 0)
        }

//      Cases for visibility, if the service supports current city or is not
        requireView().findViewById<NestedScrollView>(R.id.nested_scroll).visibility =
                if (addressIsSupported) View.VISIBLE else View.GONE
        // The large warning is the only sheet content left when the area is not served.
        requireView().findViewById<TextView>(R.id.tv_big_warning).visibility =
                if (addressIsSupported) View.GONE else View.VISIBLE
        requireView().findViewById<LinearLayout>(R.id.button_container).visibility =
                if (addressIsSupported && !isFirstStep) View.VISIBLE else View.GONE
        requireView().findViewById<LinearLayout>(R.id.layout_find_address).visibility =
                if (addressIsSupported && isFirstStep) View.VISIBLE else View.GONE
        requireView().findViewById<MotionLayout>(R.id.layout_parent_full).visibility =
                if (addressIsSupported && !isFirstStep) View.VISIBLE else View.GONE
        requireView().findViewById<RecyclerView>(R.id.rv_tariff).visibility =
                View.VISIBLE

        configBottomContainer()

        mapController?.setShowCurrentLocation(isFirstStep)

        // Shop, link and boat tariffs lock the sheet so it cannot be swiped.
        val tariffTypeNotSupported = arrayListOf(
            Tariff.TARIFF_TYPE_SHOP,
            Tariff.TARIFF_TYPE_LINK,
            Tariff.TARIFF_TYPE_BOAT
        )

        // An authorized user in first step may swipe, a guest in first step may not, and outside
        // first step only the three locked types block swiping.
        behaviorContent?.swipeEnabled =
            when {
                isFirstStep && presenter.profile?.authorized == true -> {
                    true
                }
                isFirstStep -> {
                    false
                }
                tariffTypeNotSupported.contains(presenter.tariff?.tariffType) -> {
                    false
                }
                else -> {
                    true
                }
            }
    }

    override fun showFirstStepContent(content: List<IHasId>) {
        firstStepAdapter?.setItem(content)
    }

    /**
     * Request codes are matched to the screens this fragment and its host start: 2320 for login,
     * 2461 for map selection and 5251 for the connectivity settings panel.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        when (requestCode) {
//          Profile authorized -> get necessary info
            2320 -> {
                if (resultCode == Activity.RESULT_OK) {
                    onProfileAuthorized()
                }
            }
//          Address selected on the map
            2461 -> {
                // Any returned data counts as a map selection and leaves first step, whatever the
                // result code.
                if (data != null) {
                    disableFirstStep()
                    updateContent()
                }
            }
//          Internet configuration from panel settings
            5251 -> {
                val connectivityManager = activity?.getSystemService(
                    Context.CONNECTIVITY_SERVICE) as ConnectivityManager

                // Any earlier watcher is removed first so that at most one is registered.
                unregisterNetworkCallback()
                connectivityManager.registerNetworkCallback(
                    NetworkRequest.Builder().build(),
                    object : ConnectivityManager.NetworkCallback() {

                        // The first available network triggers the error dialog's repeat action
                        // once, then the watcher removes itself.
                        override fun onAvailable(network: Network) {
                            dialogError?.listener?.onLeftClick()
                            connectivityManager.unregisterNetworkCallback(this)
                        }

                        override fun onLost(network: Network) {
                            connectivityManager.unregisterNetworkCallback(this)
                        }
                    }.also { networkCallback = it }
                )
            }
        }
    }

    /**
     * After login the profile and tariffs are reloaded, and first-step addresses too while that
     * mode is active.
     */
    private fun onProfileAuthorized() {
        presenter.refreshProfile()
        presenter.getTariffListRequest()

        if (isFirstStep) {
            presenter.fetchAddressList(false, true)
        }
    }

    /**
     * Shows a single non-cancelable connection dialog; the left button dismisses it and repeats
     * the failed request, the right one opens network settings.
     */
    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        if (dialogError.isNotShowing()) {
            val title = getString(R.string.error_connecting_internet)
            val left = getString(R.string.button_repeat)
            val right = getString(R.string.button_to_settings)

            dialogError = HasNoConnectionDialog(
                title,
                left,
                right,
                object : HasNoConnectionDialog.DialogActionListener {
                    override fun onLeftClick() {
                        dialogError?.dialog?.dismiss()
                        listener.onRepeat()
                    }

                    override fun onRightClick() {
                        dialogError?.dialog?.dismiss()

                        // From Android Q on, the connectivity panel is started for result with
                        // code 5251 so onActivityResult can watch for a network; older versions
                        // open roaming settings and restore the screen state at once, because no
                        // result comes back.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                            startActivityForResult(
                                Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY),
                                5251
                            )
                        } else {
                            startActivity(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS))
                            showScreenState(ScreenState.Success())
                        }
                    }
                }
            )
            dialogError?.isCancelable = false
            dialogError?.show(requireActivity().supportFragmentManager)
        }
    }

    override fun prepareCarsRequest() {
        val tariff = presenter.tariff ?: return
        markerLocation ?: return

        // Shop tariffs have no cars nearby; a boat tariff shows its docks and boats. There is no
        // marker or tariff request without both a tariff and a marker.
        if (tariff.tariffType == Tariff.TARIFF_TYPE_BOAT) presenter.getMapObjectsRequest(markerLocation!!)
        else if (tariff.tariffType != Tariff.TARIFF_TYPE_SHOP) presenter.getCarsRequest(markerLocation!!)
    }

    /**
     * Reverse requests are blocked only when the caller passes false while first step is active
     * and the first accurate fix has already been handled; for example, allow = false with
     * isFirstStep = false still gives true.
     */
    override fun allowReverseRequest(allow: Boolean) {
        allowReverseRequest = when {
            allow -> true
            !isFirstStep -> true
            isFirstStart -> true
            else -> false
        }
    }

    /**
     * The marker position is recorded only for accepted requests, so blocked map moves leave
     * markerLocation unchanged.
     */
    override fun onReverseRequest(latLng: LatLng) {
        if (!allowReverseRequest) {
            return
        }

        markerLocation = latLng

        presenter.requestReverse(latLng)
    }

    /**
     * Applies only when exactly one address exists and it did not come from autocomplete; state 1
     * turns it into a FAKE "locating" placeholder and state 2 into "loading", while any other
     * state re-sends it unchanged.
     */
    override fun onMapChangedState(state: Int) {
        val parentActivity = activity

        if (parentActivity !is MainTaxiActivity) {
            return
        }

        if (!allowReverseRequest) {
            return
        }

        // The Address object is changed in place, so any list sharing it sees the new label as
        // well.
        if (addressList.size == 1 && addressList[0].useType != "AUTOCOMPLETE") {
            val address = addressList[0]
            if (state == 1 || state == 2) {
                address.city = ""
                address.useType = "FAKE"
                address.label = getString(
                    if (state == 1) R.string.locating
                    else R.string.loading
                )
            }

            addressList[0] = address

            presenter.updateAddresses(addressList, false)
        }
    }

    /**
     * Shows the car arrival minutes inside the pointer bubble.
     */
    override fun onReceiveDurations(min: Int) {
        presenter.updateMarker(Pair(true, Pair(true, min.toString())))
    }

    override fun setMarkerState(pair: Pair<Boolean, Pair<Boolean, String>>) {
        presenter.updateMarker(pair)
    }

    /**
     * Builds the two address rows. The house is appended unless the label already contains it:
     * label "Main St" with house "5" gives "Main St, 5". An empty house is always contained, so
     * the label stays as it is, and FAKE addresses keep their label untouched.
     */
    override fun updateAddressBlock(addressList: List<Address>) {
        if (addressList.isEmpty()) {
            return
        }

        val firstAddressLabel = if (addressList[0].useType == "FAKE") {
            addressList[0].label
        } else if (!addressList[0].label.contains(addressList[0].house)) {
            "${addressList[0].label}, ${addressList[0].house}"
        } else {
            addressList[0].label
        }

        val tvSearch = requireView().findViewById<TextView>(R.id.tv_search_address)

        // Real, non-GPS addresses show the city on a second line in the secondary colour; other
        // cases keep an empty second line so the row height stays the same.
        if (addressList[0].useType != "FAKE" && !addressList[0].isGps) {
            val span = SpannableString(firstAddressLabel + "\n" + addressList[0].city)
            span.setSpan(ForegroundColorSpan(primaryColor),
                0, firstAddressLabel.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            span.setSpan(ForegroundColorSpan(secondaryColor),
                firstAddressLabel.length, span.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

            tvSearch.text = span
        } else {
            tvSearch.text = "$firstAddressLabel\n"
        }

        val tariff = presenter.tariff

        // Without a tariff the destination row and the peek height are not updated.
        if (tariff == null) {
            timber.log.Timber.e("Can't update address block, tariff is null")
            return
        }

        val oneOnly = tariff.addressCount == "one_only" && !tariff.allowOfferPrice

        requireView().findViewById<TextView>(R.id.tv_add_address).visibility =
                if (oneOnly) View.GONE else View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ic_last_address).visibility =
                if (oneOnly) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.vertical_view).visibility =
                if (oneOnly) View.GONE else View.VISIBLE

        // Single-address tariffs hide the whole destination row together with its icons.
        if (oneOnly) {
            requireView().findViewById<ImageView>(R.id.ic_add_address).hide()
        } else {
            // The add-stop icon appears only once a destination exists.
            requireView().findViewById<ImageView>(R.id.ic_add_address).visibility =
                if (addressList.size > 1) View.VISIBLE else View.GONE

            // One address shows the destination prompt, two show the destination itself, and more
            // show a stop count, so four addresses give "3" followed by the plural form for three
            // stops.
            when (addressList.size) {
                1 -> {
                    requireView().findViewById<TextView>(R.id.tv_add_address).text =
                        getString(R.string.specify_destination_address) + "\n"
                }
                2 -> {
                    val label = if (!addressList[1].label.contains(addressList[1].house)) {
                        "${addressList[1].label}, ${addressList[1].house}"
                    } else {
                        addressList[1].label
                    }

                    // The trip summary, when present, replaces the destination city on the second
                    // line.
                    val city = if (costingData.isEmpty()) addressList[1].city else costingData

                    val span = SpannableString(
                        label + "\n" + city)
                    span.setSpan(ForegroundColorSpan(primaryColor), 0,
                        label.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                    span.setSpan(ForegroundColorSpan(secondaryColor), label.length,
                        span.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                    requireView().findViewById<TextView>(R.id.tv_add_address).apply {
                        text = span

                        viewTreeObserver.addOnGlobalLayoutListener(object :
                            ViewTreeObserver.OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                this@apply.viewTreeObserver.removeOnGlobalLayoutListener(this)

                                // If the destination wraps past two lines, the first line is kept
                                // and shortened: when the first line ends at 30, characters 0–28
                                // remain, then the last four are dropped and "..." added, giving
                                // 28 characters before the city line.
                                if (lineCount > 2) {
                                    val lineEnd = layout.getLineEnd(0)
                                    val labelCorrect = text.subSequence(0, lineEnd - 1).toString()
                                    val newLabel =
                                        labelCorrect.subSequence(0, labelCorrect.length - 4)
                                            .toString() + "..."

                                    val correctSpan =
                                        SpannableString(newLabel + "\n" + city)
                                    correctSpan.setSpan(
                                        ForegroundColorSpan(primaryColor), 0,
                                        newLabel.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                    correctSpan.setSpan(
                                        ForegroundColorSpan(secondaryColor), newLabel.length,
                                        correctSpan.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                    )

                                    text = correctSpan
                                }
                            }
                        })
                    }
                }
                else -> {
                    // The plural form is chosen for the number of stops after the pickup.
                    val text = resources.getQuantityString(R.plurals.stops, addressList.size - 1)

                    if (costingData.isEmpty()) {
                        requireView().findViewById<TextView>(
                            R.id.tv_add_address).text = (addressList.size - 1).toString() + " " +
                                text + "\n"
                    } else {
                        val start = (addressList.size - 1).toString() + " " + text
                        val span = SpannableString(
                            start + "\n" + costingData)
                        span.setSpan(ForegroundColorSpan(primaryColor), 0,
                            start.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
                        span.setSpan(ForegroundColorSpan(secondaryColor), start.length,
                            span.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

                        requireView().findViewById<TextView>(
                            R.id.tv_add_address).text = span
                    }
                }
            }
        }
        // Posted so that the peek height is measured after the address block has relaid out with
        // its new text.
        requireView().findViewById<View>(R.id.addresses_block).post { configPeekHeight() }
    }

    /**
     * Only stores the summary for the next updateAddressBlock: minutes first, then kilometres,
     * with the comma added only when both are positive, so a zero time with a positive distance
     * gives just the distance text.
     */
    override fun showOrderSummaryData(summaryTime: Double, summaryDistance: Double) {

        val timeUnit = getString(R.string.unit_minute)
        val mins = if (summaryTime > 0.0) "${RoundUtils.roundPrice(summaryTime)} $timeUnit" else ""

        val distanceUnit = getString(R.string.unit_kilometer)
        var kms = ""

        if (summaryDistance > 0.0) {
            kms = (if (summaryTime > 0.0) ", " else "") +
                    "${RoundUtils.roundPrice(summaryDistance)} $distanceUnit"
        }

        val text = StringBuilder()
        text.append(mins)
        text.append(kms)

        costingData = text.toString()
    }

    /**
     * Builds a new map controller whose padding is the peek height minus getDp(16), puts it into
     * the container under a fixed tag through the activity's fragment manager, and recentres on
     * the known location.
     */
    override fun restartMap(map: Int) {
        mapController = MapFactory.getFragmentMap(
            map, this, (behaviorContent?.peekHeight ?: 0) - getDp(16),
            false, false
        )
        activity?.supportFragmentManager?.beginTransaction()?.replace(
            R.id.map_fragment_container, mapController as Fragment, "map_factory_key"
        )?.commit()

        showCurrentLocation()
    }

    /**
     * Pressing or dragging on the map slides the sheet away, and lifting the finger brings it back
     * after a delay.
     */
    override fun onMotionAction(action: Int) {
        when (action) {
            MotionEvent.ACTION_DOWN, MotionEvent.ACTION_MOVE -> {
                hideContent()
            }
            MotionEvent.ACTION_UP -> {
                showContent()
            }
        }
    }

    private fun hideContent() {
        // In first step the sheet stays put during map gestures.
        if (isFirstStep) return

//      Slides the bottom content out of view
        handlerBottomList.removeCallbacks(runnableBottomTranslation)

        // Removing the pending slide-back first keeps the sheet hidden during a new drag started
        // within the one-second delay.
        requireView().findViewById<FrameLayout>(R.id.bottom_container)
            .animate()
            .translationY(requireView().findViewById<FrameLayout>(R.id.bottom_container).height.toFloat())
            .setDuration(300)

        // Moving each container down by its own height takes it fully off the bottom edge.
        requireView().findViewById<LinearLayout>(R.id.button_container)
            .animate()
            .translationY(requireView().findViewById<LinearLayout>(R.id.button_container).height
                .toFloat())
            .setDuration(300)
    }

    private fun showContent() {
        // Repeated releases each post the runnable; hideContent's removeCallbacks clears every
        // copy at once.
        handlerBottomList.postDelayed(runnableBottomTranslation, 1000)
    }

    /**
     * While an order is processing, order info is requested immediately and then every 5000 ms
     * through handlerOrderInfo. When processing stops, the loop is cancelled, and only if a loop
     * had been set up and shouldStartTracking is true are the car filters reset and tracking
     * started.
     */
    override fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean) {
        if (processing) {
            // Any earlier loop is cancelled before the new one so that only one poll runs.
            runnableOrderInfo?.let { runnable -> handlerOrderInfo?.removeCallbacks(runnable) }

            runnableOrderInfo = runnable {
                presenter.requestOrderInfo()
                handlerOrderInfo?.postDelayed(this, 5000L)
            }

            handlerOrderInfo = Handler(Looper.getMainLooper()).apply {
                post(runnableOrderInfo!!)
            }
        } else {
            // The fields are not cleared after cancelling, so later stop calls still pass this
            // check.
            if (runnableOrderInfo != null || handlerOrderInfo != null) {
                runnableOrderInfo?.let { runnable -> handlerOrderInfo?.removeCallbacks(runnable) }

                if (shouldStartTracking) {
                    presenter.resetAllCheckedCarModelList()
                    presenter.startTracking()
                }
            }
        }
    }

    override fun showOrderCreationWarning() {
        val parentActivity = activity as? MainTaxiActivity ?: return
        showScreenState(ScreenState.Success())
        WarningDialog().show(parentActivity.supportFragmentManager)

    }

    /**
     * Back navigation from tracking is allowed unless the order type is TAXI_OFFERED; NEW_TASK is
     * set, and the offered price is added only when present.
     */
    override fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String,
    offeredPrice: String?) {
        val intent = Intent(context, TrackingActivity::class.java)

        if (offeredPrice != null) {
            intent.putExtra("offered_price", offeredPrice)
        }

        intent.putExtra("arg_allow_back_action", orderType != "TAXI_OFFERED")
            .putExtra("arg_allow_back_action", orderType != "TAXI_OFFERED")
            .putExtra("arg_is_back_to_main", true)
            .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
            .putExtra("id", orderId)
            .putExtra("number", orderNumber)
            .putExtra("type", orderType)

        startActivity(intent)
        activity?.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)

    }

    /**
     * Stores the profile for the time picker and car filter, passes it to the map, asks the map to
     * update the city when the profile has none, and shows the payment label with its icon above
     * the text.
     */
    override fun showProfile(profile: Profile?) {
        val parentActivity = activity as? MainTaxiActivity ?: return

        if (profile == null) return
        this.profile = profile

        mapController?.setProfile(profile)

        if (profile.cityId.isEmpty()) {
            timber.log.Timber.e("Show profile cityId is empty!")
            mapController?.onUpdateTenantCity()
        }

        val tvPaymentType = requireView().findViewById<TextView>(R.id.tv_payment_type)
        tvPaymentType.text =
            BusinessUtils.getPaymentLabel(parentActivity, profile.paymentType, false)
        tvPaymentType.setCompoundDrawablesRelativeWithIntrinsicBounds(null,
            BusinessUtils.getPaymentIcon(parentActivity, profile.paymentType), null, null)
    }

    override fun showOrder(order: Order) {
        mapController?.setOrder(order)
        handleOrder(order)
    }

    override fun showTariffOptionsAllowed(allowed: Boolean, hasSelectedOptions: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_wishes).visibility =
                if (allowed) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.dv_wishes).visibility =
                if (allowed) View.VISIBLE else View.GONE

        if (allowed) {
            handleWishesSelected(hasSelectedOptions)
        }
    }

    /**
     * The button label is picked by type first and by step-by-step creation only after that, so
     * boat, link, shop, price-offering and quantitative labels win over it. With performRequests,
     * cars and price are requested only when the pickup address is real.
     */
    override fun showTariff(tariff: Tariff?, performRequests: Boolean) {
        tariff ?: return

        val buttonText = if (tariff.tariffType == Tariff.TARIFF_TYPE_BOAT) {
            R.string.action_continue
        } else if (tariff.tariffType == Tariff.TARIFF_TYPE_LINK) {
            R.string.navigation_drawer_open
        } else if (tariff.tariffType == Tariff.TARIFF_TYPE_SHOP) {
            R.string.select_products
        } else if (tariff.tariffType == Tariff.TARIFF_TYPE_PRICE_OFFERING) {
            R.string.price_offer
        } else if (tariff.tariffType == Tariff.TARIFF_TYPE_QUANTITATIVE) {
            R.string.button_select
        } else if (tariff.stepByStepCreation) {
            R.string.action_continue
        } else {
            R.string.button_checkout
        }

        requireView().findViewById<AppCompatTextView>(R.id.tv_checkout).text = activity?.getString(buttonText)

        showCarFilterList(presenter.isCarFilerSizeEmpty())

        val tariffTypeNotSupported = arrayListOf(
            Tariff.TARIFF_TYPE_SHOP,
            Tariff.TARIFF_TYPE_LINK,
            Tariff.TARIFF_TYPE_BOAT
        )

        behaviorContent?.swipeEnabled = when {
            isFirstStep && presenter.profile?.authorized == true -> {
                true
            }
            isFirstStep -> {
                false
            }
            tariffTypeNotSupported.contains(tariff.tariffType) -> {
                false
            }
            else -> {
                true
            }
        }

        // Shop and link tariffs hide the extra option rows, since those rows apply only to ride
        // orders.
        if (tariff.tariffType == Tariff.TARIFF_TYPE_SHOP || tariff.tariffType == Tariff.TARIFF_TYPE_LINK) {
            requireView().findViewById<View>(R.id.other_divider).hide()
            requireView().findViewById<LinearLayout>(R.id.other_buttons).hide()
        } else {
            requireView().findViewById<LinearLayout>(R.id.other_buttons).visibility = View.VISIBLE
        }

        if (performRequests) {
            if (addressList.isEmpty() || addressList[0].isAddressEmpty()) {
                timber.log.Timber.e("Address list is empty")
                return
            }

            // An unserved area clears the map objects before the requests.
            if (!addressIsSupported) {
                mapController?.showMapObjects(listOf())
            }

            prepareCarsRequest()
            startCostRequest()
        }
    }

    override fun showTariffList(tariffList: List<Tariff>) {
        // The currency symbol comes from the profile's balance currency, with an empty code when
        // there is no profile.
        tariffAdapter?.currency = BusinessUtils.getCurrencySymbol(requireContext(), presenter.profile?.balanceCurrency ?: "")
        tariffAdapter?.setItem(tariffList)
        // The selected tariff is found by equality; when it is not in the new list, nothing else
        // is redrawn.
        val position = tariffList.indexOf(presenter.tariff)

        if (position == -1) {
//          Do nothing
        } else {
            showTariff(tariffList[position], false)
        }
    }

    override fun showTariffGroupList(tariffGroupList: List<Pair<Boolean, TariffGroup>>) {
        requireView().findViewById<RecyclerView>(R.id.rv_tariff_groups).visibility =
            if (tariffGroupList.isNotEmpty()) View.VISIBLE else View.GONE

        tariffGroupAdapter?.setItems(tariffGroupList)
    }

    /**
     * Stores a new list, though the Address objects are still shared with the caller; shows the
     * pointer only for zero or one address outside first step; and hands the points to the map,
     * drawing route points only when the pickup is real.
     */
    override fun showAddressList(addressList: List<Address>, isShouldCostRequest: Boolean) {
        if (addressList.isEmpty()) {
            return
        }

        this.addressList = addressList.toMutableList()

        requireView().findViewById<View>(R.id.pointer).visibility =
            if (addressList.size <= 1 && !isFirstStep) View.VISIBLE else View.GONE

        if (addressList.isNotEmpty()) {
            mapController?.setAddressList(addressList)

            if (addressList[0].useType != "FAKE") {
                mapController?.onUpdatePoints(false)
            }
        } else {
            timber.log.Timber.e("Cant set addresses to a map!")
        }

        // A single address resets the pointer to its plain image without a time bubble.
        if (addressList.size == 1) {
            presenter.updateMarker(Pair(true, Pair(false, "-1")))
        }

        // A cost request is followed by a cars request, after map objects are cleared when the
        // area is not served.
        if (isShouldCostRequest) {
            if (!addressIsSupported) {
                mapController?.showMapObjects(listOf())
            }

            startCostRequest()
            prepareCarsRequest()
        }

        updateAddressBlock(addressList)
    }

//  Map objects

    override fun showRouteLine(routeList: List<LatLng>) {
        mapController?.showRoute(routeList)
    }

    override fun showCarList(
        carList: MutableList<out OnMapAttachable>
    ) {
        // The controller is captured before posting, so the posted work uses the one that existed
        // at call time.
        val map = mapController
        activity?.runOnUiThread {
            map?.showMapObjects(carList)
        }
    }

//  Dock & boats

    override fun onDockClicked(dockId: String) {
        // Opens details for the tapped dock, unless a dock dialog is already showing.
        if (pierInfoDialog.isNotShowing()) {
            pierInfoDialog = PierInfoDialog().apply {
                arguments = Bundle().apply {
                    putString("pier_id", dockId)
                }
            }
            pierInfoDialog?.show(requireActivity().supportFragmentManager)
        }
    }

    override fun onBoatClicked(boatId: String) {
        startActivity(
            Intent(requireActivity(), BoatsOrderActivity::class.java)
                .putExtra("boat_id", boatId)
        )
    }

    /**
     * The initial date is the order time parsed for the profile, or now plus ten minutes when
     * there is none or it cannot be parsed; the latest date is one month from now. The profile!!
     * needs showProfile to have run whenever an order time is set.
     */
    private fun tuneTimePicker() {
        val orderTime = presenter.order.orderTime
        var fakeDate: Date? =
            if (orderTime.isNotEmpty()) DateUtils.getFakeTimeFromString(
                orderTime,
                profile!!) else null

        if (orderTime.isEmpty() || fakeDate == null) {
//          +10 minutes
            val desiredCalendar = Calendar.getInstance()
            desiredCalendar.time = Date()
            desiredCalendar.add(Calendar.MINUTE, 10)
            fakeDate = desiredCalendar.getTime()
        }

//      installs the maximum date
        val maxCalendar = Calendar.getInstance()
        maxCalendar.time = Date()
        maxCalendar.add(Calendar.MONTH, 1)

        val profile = presenter.profile ?: return

        // The indicator and line colours drop the alpha byte from the theme colour: 0xFF3366CC
        // becomes "ff3366cc", then "3366cc", then the opaque "#3366cc".
        timePicker = SlideDateTimePicker.Builder(requireActivity().supportFragmentManager)
            .setListener(
                DateTimeListener(
                    profile,
                    object : DateTimeListener.OnAction {
                        // A picked time is stored as the order time and the price is requested
                        // again.
                        override fun setTime(orderTime: String) {
                            presenter.prepareOrderTime(orderTime)
                            startCostRequest()
                        }
                    }))
            .setInitialDate(fakeDate)
            .setIs24HourTime(true)
            .setNotShowNow(false)
            .setMaxDate(maxCalendar.getTime())
            .setIndicatorColor(Color.parseColor("#${Integer.toHexString(
                requireActivity().getColorFromAttr(R.attr.accent_bg)).substring(2)
            }"))
            .setLineColor(Color.parseColor("#${Integer.toHexString(
                requireActivity().getColorFromAttr(R.attr.accent_bg)).substring(2)
            }"))
            .build(
                requireActivity())
    }

    /**
     * Loading hides the button text, shows the spinner, disables the button and closes the
     * keyboard; a warning shows its message as a snackbar; every other state restores the button.
     */
    override fun showScreenState(screenState: ScreenState) {
        requireView().findViewById<AppCompatTextView>(R.id.tv_checkout).visibility =
                if (screenState is ScreenState.Loading) View.GONE else View.VISIBLE
        requireView().findViewById<ProgressBar>(R.id.loading_dialog).visibility =
                if (screenState is ScreenState.Loading) View.VISIBLE else View.GONE
        requireView().findViewById<CardView>(R.id.action_button).isEnabled =
                screenState !is ScreenState.Loading

        if (screenState is ScreenState.Loading) {
            UiUtils.hideKeyboard(requireActivity(), null)
        } else if (screenState is ScreenState.Warning) {
            UiUtils.showSnackBar(screenState.errorMessage, requireActivity())
        }
    }

    override fun showCarsDuration(durationList: List<Int>) {
        val map = mapController
        activity?.runOnUiThread {
            map?.showCarsDuration(durationList)
        }
    }

    /**
     * Selecting null from the dialog removes the passenger from the order.
     */
    private fun openPassengerDialog() {
        val parentActivity = activity as? MainTaxiActivity ?: return

        if (passengerDialog.isNotShowing()) {
            passengerDialog = SelectPassengerDialog(
                presenter.order.passenger,
                object : SelectPassengerDialog.OnPassengerSelectedListener {
                    override fun onSelected(passenger: Passenger?) {
                        presenter.updateOrderPassenger(passenger)
                    }
                }
            )
            passengerDialog?.show(parentActivity.supportFragmentManager)
        }
    }

    /**
     * Needs a loaded profile and a selected tariff; after an update the label is redrawn, nearby
     * cars are cleared and fetched again when the pickup is real, and the price is always
     * requested again.
     */
    private fun openCarFilterDialog() {
        val parentActivity = activity as? MainTaxiActivity ?: return

        if (carFilterDialog.isNotShowing()) {
            carFilterDialog = CarFilterDialog(
                profile!!,
                presenter.tariff!!.tariffId,
                object : CarFilterDialog.OnCarFilterUpdatedListener {
                    override fun onCarFilterUpdated(
                        carList: List<CarModel>,
                        checkedCount: Int
                    ) {
                        showCarFilterList(checkedCount == 0)

                        if (addressList.isNotEmpty() && addressList[0].isAddressEmpty().not()) {
                            mapController?.showMapObjects(emptyList())
                            prepareCarsRequest()
                        }

                        startCostRequest()
                    }
                }
            )
            carFilterDialog?.show(parentActivity.supportFragmentManager)
        }
    }

    /**
     * A non-empty filter shows the close icon and the excluded model names under the title; an
     * empty one restores the plain label with the arrow.
     */
    private fun showCarFilterList(checkedListEmpty: Boolean) {
        if (!checkedListEmpty) {
            requireView().findViewById<TextView>(
                R.id.tv_car_filter).setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                if (!checkedListEmpty) ContextCompat.getDrawable(requireContext(), R.drawable.close_gray)
                else ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next), null)

            requireView().findViewById<TextView>(R.id.tv_car_filter).text =
                    UiUtils.fromHtml(
                        "<font color='$primaryColor'>" + getString(R.string.filter_by_car_model) +
                                "</font><br><font color='$secondaryColor'>" + getString(R.string.except) +
                                " " + presenter.getCheckedCarModelNames() + "</font>"
                    )


            // After layout, text wrapping past two lines is cut at the end of the second line,
            // from just after the title, with four characters dropped and "..." added.
            requireView().findViewById<TextView>(R.id.tv_car_filter).viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                override fun onGlobalLayout() {
                    requireView().findViewById<TextView>(R.id.tv_car_filter).viewTreeObserver.removeOnGlobalLayoutListener(this)
                    if (requireView().findViewById<TextView>(R.id.tv_car_filter).lineCount > 2) {
                        val lineEnd = requireView().findViewById<TextView>(
                            R.id.tv_car_filter
                        ).layout.getLineEnd(1)
                        val accountLabel = requireView().findViewById<TextView>(
                            R.id.tv_car_filter
                        ).text.subSequence(getString(R.string.filter_by_car_model).length,
                            lineEnd - 1).toString()
                        val labelCorrect = accountLabel.subSequence(0, accountLabel.length - 4).toString() + "..."

                        requireView().findViewById<TextView>(R.id.tv_car_filter).text =
                                UiUtils.fromHtml(
                                    "<font color='$primaryColor'>" + getString(R.string.filter_by_car_model) +
                                            "</font><br><font color='$secondaryColor'>" + labelCorrect + "</font>"
                                )
                    }
                }
            })
        } else {
            requireView().findViewById<TextView>(R.id.tv_car_filter)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                    if (!checkedListEmpty) ContextCompat.getDrawable(requireContext(), R.drawable.close_gray)
                    else ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next), null)
            requireView().findViewById<TextView>(
                R.id.tv_car_filter).text = getString(R.string.filter_by_car_model)
        }
    }

//  Comments & wishes

    private fun openCommentDialog() {
        // The dialog receives the current addresses and may return edited ones, so both the
        // comment and the addresses go back to the presenter.
        if (commentDialog.isNotShowing()) {
            commentDialog = OrderCommentDialog(addressList,
                object : OrderCommentDialog.OnCommentUpdatedListener {

                    override fun onOrderClarificationDone(comment: String, addressList: List<Address>) {
                        presenter.updateOrderComment(comment)

                        presenter.updateAddresses(addressList, true)
                    }
                })
            commentDialog?.show(requireActivity().supportFragmentManager)
        }
    }

    private fun onWishesClicked() {
        // Without a selected tariff, no wishes dialog is opened.
        val tariffId = presenter.tariff?.tariffId ?: return

        if (wishesDialog.isNotShowing()) {
            wishesDialog = OrderWishesDialog(tariffId, object : OrderWishesDialog.OnWishesUpdatedListener {
                override fun onWishesUpdated(optionList: List<TariffOption>) {
                    // Any change redraws the row, reloads cars when the pickup is real, and
                    // requests the price again.
                    handleWishesSelected(optionList.isNotEmpty())

                    if (addressList.isNotEmpty() && !addressList[0].isAddressEmpty()) {
                        mapController?.showMapObjects(emptyList())
                        prepareCarsRequest()
                    }

                    startCostRequest()
                }
            })

            wishesDialog?.show(requireActivity().supportFragmentManager)
        }
    }


    /**
     * The end icon marks the clear zone when wishes exist. The row shows the wishes label above
     * the chosen option names; when it wraps past two lines, the text from the label's end to the
     * second line's end loses four characters and gains "...". That cut starts at the newline, so
     * label plus cut text keeps the line break.
     */
    private fun handleWishesSelected(hasWishes: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_wishes)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(null, null,
                if (hasWishes) activity?.let {
                    it.getDrawableCompat(com.braderel.pro.R.drawable.close_gray) }
                else activity?.let {
                    it.getDrawableCompat(com.braderel.pro.R.drawable.arrow_next) }, null)


        if (hasWishes) {
            val label = getString(com.braderel.pro.R.string.wishes)
            val options = presenter.getTariffOptionNames(presenter.tariff!!.tariffId)

            val span = SpannableString(
                label + "\n" + options)
            span.setSpan(ForegroundColorSpan(primaryColor), 0,
                label.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)
            span.setSpan(ForegroundColorSpan(secondaryColor), label.length,
                span.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE)

            requireView().findViewById<TextView>(R.id.tv_wishes).apply {
                text = span

                viewTreeObserver.addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {

                        override fun onGlobalLayout() {
                            viewTreeObserver.removeOnGlobalLayoutListener(this)
                            if (this@apply.lineCount > 2) {
                                val lineEnd = this@apply.layout.getLineEnd(1)
                                val labelCorrect = this@apply.text.subSequence(
                                        getString(
                                            com.braderel.pro.R.string.wishes).length,
                                        lineEnd - 1).toString()
                                val newLabel = labelCorrect.subSequence(0,
                                        labelCorrect.length - 4).toString() + "..."

                                val correctSpan = SpannableString(
                                    label + newLabel)
                                correctSpan.setSpan(
                                    ForegroundColorSpan(primaryColor), 0,
                                    label.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                )
                                correctSpan.setSpan(
                                    ForegroundColorSpan(secondaryColor), label.length,
                                    correctSpan.length, Spanned.SPAN_INCLUSIVE_INCLUSIVE
                                )

                                this@apply.text = correctSpan
                            }
                        }
                    })
            }
        } else {
            requireView().findViewById<TextView>(R.id.tv_wishes).text =
                    getString(R.string.wishes_offer)
        }
    }
}

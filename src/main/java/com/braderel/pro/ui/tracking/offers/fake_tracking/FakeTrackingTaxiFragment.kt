/*
 * Runs the tracking screen for a taxi order that is still waiting for a driver: a map, a bottom
 * sheet with the price, and buttons to offer a new price, cancel, call the dispatcher or recenter
 * the map. The host must be a TrackingActivity, because onViewCreated reads the order's id,
 * number, type and price from it, and most actions (price update, rejection, polling, fetching
 * offers) go back to that activity. onViewCreated sets up the views first and then calls
 * presenter.init, which leads to callbacks such as showMap, showOrder and showAddressList. The map
 * controller exists only after showMap's posted block runs, so map calls made before that are
 * skipped through null-safe access.
 */
package com.braderel.pro.ui.tracking.offers.fake_tracking

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.order.RejectCause
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.ui.dialog.price_offer.PriceOfferDialog
import com.braderel.pro.ui.dialog.reject_causes.RejectCausesDialog
import com.braderel.pro.ui.other.maps.MapController
import com.braderel.pro.ui.other.maps.MapFactory
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.tracking.TrackingInterface
import com.braderel.pro.ui.tracking.detail_order.DetailOrderActivity
import com.braderel.pro.ui.tracking.offers.OfferListActivity
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.DebouncingOnClickListener
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.dp

import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

import timber.log.Timber

/**
 * Acts as the presenter's view, the TrackingInterface target and the map-fragment callback at
 * once. Every `activity as TrackingActivity` cast throws if the fragment is attached to any other
 * activity.
 */
class FakeTrackingTaxiFragment : MvpAppCompatFragment(R.layout.fragment_tracking_taxi_fake),
    FakeTrackingTaxiView,
    TrackingInterface,
    MapFactory.MapFragmentCallback {

    private val preferencesHelper: PreferencesHelper by inject()
    /**
     * Null until onViewCreated attaches it to the bottom container.
     */
    private var behaviorContent: BottomSheetBehavior<FrameLayout>? = null
    /**
     * Made non-cancelable in onViewCreated.
     */
    private var confirmationDialog = ConfirmationDialog(null, null)
    /**
     * These lateinit fields are filled in onViewCreated, and reading one earlier throws
     * UninitializedPropertyAccessException.
     */
    lateinit var root: View
    lateinit var orderId: String
    lateinit var number: String
    lateinit var orderType: String
    lateinit var offeredPrice: String
    /**
     * Stays null until the block posted by showMap runs, which is why every use goes through `?.`.
     */
    private var mapController: MapController? = null
    /**
     * Read by the location button, which only checks permissions while this is null.
     */
    var currentLocation: LatLng? = null

    /**
     * Koin builds the presenter inside moxyPresenter, so its lifetime follows the Moxy delegate
     * and not this view instance.
     */
    val presenter by moxyPresenter {
        get<FakeTrackingTaxiPresenter>()
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        val trackingActivity = activity as TrackingActivity
        orderId = trackingActivity.orderId
        number = trackingActivity.orderNumber
        orderType = trackingActivity.orderType
        offeredPrice = trackingActivity.offeredPrice
        root = view
        confirmationDialog.isCancelable = false
        // Nulls from the presenter fall back to 0, 0 and "0.0" when the price dialog is seeded.
        requireView().findViewById<Button>(R.id.btn_offer_cost)!!.setOnClickListener(object :
            DebouncingClickListener(400) {
            override fun doClick(v: View) {
                val activity = activity as TrackingActivity

                PriceOfferDialog(
                    presenter.offerPriceStep?.toInt() ?: 0,
                    presenter.offerPriceReduction?.toInt() ?: 0,
                    presenter.initialPrice ?: "0.0",
                    object : PriceOfferDialog.OnPriceOfferedListener {
                        override fun onPriceOffered(price: String) {
                            // The offered price goes to the activity with the presenter's current
                            // address list and a null first argument.
                            activity.updateOrderRequest(
                                null,
                                presenter.addressList,
                                price
                            )
                        }
                    }
                ).show(activity.supportFragmentManager)
            }
        })
        requireView().findViewById<TextView>(R.id.btn_chat)!!.apply {
            visibility = View.GONE
        }

        requireView().findViewById<TextView>(R.id.btn_cancel_order)!!.setOnClickListener {
            onCancelSelected()
        }

        // The contact button shows only when the stored SHOW_CALL_BUTTON text is exactly "0". A
        // value of "1", or any other value, hides it.
        requireView().findViewById<TextView>(R.id.btn_contact_us)!!.apply {
            visibility =
                if (preferencesHelper.getText("SHOW_CALL_BUTTON") != "0") {
                    View.GONE
                } else {
                    View.VISIBLE
                }
        }!!.setOnClickListener {
            onContactUsSelected()
        }

        // Recentering waits for a known location, and the permission check runs on every tap.
        requireView().findViewById<FloatingActionButton>(R.id.btn_location)!!
            .setOnClickListener(object : DebouncingOnClickListener() {
                override fun doClick(v: View) {
                    val activity = activity as TrackingActivity
                    activity.checkLocationPermissions()
                    currentLocation?.let {
                        mapController?.showCurrentLocation(it, false, true, true)
                    }
                }
            })

        // skipCollapsed and a toolbar-height expandedOffset keep the expanded sheet below the
        // toolbar.
        behaviorContent =
            BottomSheetBehavior.from(requireView().findViewById<FrameLayout>(R.id.bottom_container)!!)
        behaviorContent?.skipCollapsed = true
        behaviorContent?.expandedOffset = UiUtils.getToolbarHeight(view.context)
        requireView().findViewById<LinearLayout>(R.id.content_top)!!.apply {
            // Posting waits for layout, so measuredHeight is no longer 0. For example, a 120 px
            // top block gives a peek of 120 px plus 34 dp. The collapsed state is set after the
            // peek so that it uses the new height.
            post {
                behaviorContent?.halfExpandedRatio = 0.01f
                behaviorContent?.peekHeight = requireView().findViewById<LinearLayout>(R.id.content_top)!!.measuredHeight + 34.dp
                behaviorContent?.state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
        // Runs last so that the presenter's callbacks find the views and the sheet already set up.
        presenter.init(orderId)
    }

    /**
     * Offers the reject dialog only when the status is new, pre_order or car_assigned. A null
     * order, car_at_place or any other status does nothing.
     */
    override fun onCancelSelected() {
        val rejectStatuses = arrayListOf(
            "new",
            "pre_order",
            "car_assigned",
        )
        val order = presenter.order

        if (order != null) {
            if (order.status in rejectStatuses) {
                RejectCausesDialog(object : RejectCausesDialog.OnRejectCauseSelectedListener {
                    override fun onReject(causeItem: RejectCause) {
                        // Cause "51" passes its text as the reason
                        val reason = if (causeItem.code == "51") {
                            causeItem.text
                        } else {
                            ""
                        }
                        (activity as TrackingActivity).rejectOrderRequest(
                            causeItem.code,
                            reason
                        )
                    }
                }).show(requireActivity().supportFragmentManager)
            } else if (order.status == "car_at_place") {
                // Nothing is offered for a car already at place
            }
        }
    }

    override fun onContactUsSelected() {
        // The dial URI adds a "+" to the stored number, so "123456" becomes "tel:+123456".
        // ACTION_DIAL only opens the dialer and places no call. An empty number shows a snackbar
        // instead.
        val phone = presenter.getDispatcherPhone()
        if (phone.isNotEmpty()) {
            startActivity(Intent(
                Intent.ACTION_DIAL, Uri.parse(
                    "tel:+$phone"
                )
            ))
        } else {
            UiUtils.showSnackBar(getString(R.string.error_phone_is_not_available), requireActivity())
        }
    }

    /**
     * Lets the presenter block or allow new price offers.
     */
    override fun showChangeButtonState(enabled: Boolean) {
        requireView().findViewById<Button>(R.id.btn_offer_cost)!!.apply {
            setEnabled(enabled)
        }
    }

    override fun showCurrentLocation(location: LatLng) {
        mapController?.showCurrentLocation(location, false, true, true)
    }

    /**
     * The id comes from the fragment arguments, or from the activity if there is none. The number
     * can be null. Because the activity starts the intent, the result for request code 5027
     * arrives in the activity's onActivityResult and not in this fragment's.
     */
    override fun showOfferList() {
        val intent = Intent(activity, OfferListActivity::class.java)
            .putExtra("id", arguments?.getString("id") ?: (activity as TrackingActivity).orderId)
            .putExtra("number", arguments?.getString("number"))
            .putExtra("arg_allow_back_action", false)
        activity?.startActivityForResult(intent, 5027)
    }

    override fun showOfferedPrice(offeredPrice: String?) {
        val priceCurrency = BusinessUtils.getCurrencySymbol(requireActivity(), presenter.profile.balanceCurrency)
        requireView().findViewById<TextView>(R.id.tv_price)!!.text =
            getString(R.string.price_offer_price, RoundUtils.roundPrice(offeredPrice?.toDouble()), priceCurrency)
    }

    /**
     * Order polling runs only while this screen is started. onStop switches it off again.
     */
    override fun onStart() {
        super.onStart()
        (activity as TrackingActivity).initOrderInfoChecking(true)
    }

    override fun onStop() {
        super.onStop()
        (activity as TrackingActivity).initOrderInfoChecking(false)
    }

    /**
     * Raw order info goes to the presenter, which turns it into the other view calls.
     */
    override fun showOrderInfo(orderInfo: OrderInfo) {
        presenter.handleOrder(orderInfo)
    }

    /**
     * The points are redrawn only after the new list is set. Both calls are dropped if the map
     * does not exist yet.
     */
    override fun showAddressList(addressList: List<Address>, withRipple: Boolean) {
        mapController?.setAddressList(addressList)
        mapController?.onUpdatePoints(withRipple)
    }

    /**
     * The map's bottom padding is the laid-out height of the top block plus the button block, for
     * example 200 + 60 = 260 px. The map fragment replaces map_content in the activity's fragment
     * manager under the tag "map_factory_key", with the order set before the commit.
     */
    override fun showMap(map: Int, order: Order) {
        requireView().findViewById<LinearLayout>(R.id.content_top)!!.post {
            val paddingBottom = requireView().findViewById<LinearLayout>(R.id.content_top)!!.let {
                it.measuredHeight + requireView().findViewById<View>(R.id.btn_block)!!.measuredHeight
            }
            mapController = MapFactory.getFragmentMap(map, this, paddingBottom, true, false)
            mapController?.setOrder(order)
            this.activity?.supportFragmentManager?.beginTransaction()?.replace(
                R.id.map_content,
                mapController as Fragment,
                "map_factory_key"
            )?.commit()
        }
    }

    /**
     * The order is stored on the activity before anything else, so the activity holds the latest
     * copy even when this screen navigates away.
     */
    override fun showOrder(order: Order) {
        (activity as TrackingActivity).order = order
        mapController?.setOrder(order)
        // Status id "108" switches the title and subtitle to the texts shown when no car is found.
        if (order.statusId == "108") {
            requireView().findViewById<TextView>(R.id.tv_title)!!.setText(getString(R.string.car_not_found))
            requireView().findViewById<TextView>(R.id.tv_subtitle)!!.setText(getString(R.string.recommended_increasing_price))
        } else {
            requireView().findViewById<TextView>(R.id.tv_title)!!.setText(getString(R.string.search_suitable_executor))
            requireView().findViewById<TextView>(R.id.tv_subtitle)!!.setText(getString(R.string.search_suitable_executor_subtitle))
        }

        // A status outside STATUSES_EXECUTING opens the order details with NEW_TASK and CLEAR_TOP,
        // then finishes this activity with the slide-up animation.
        if (order.status !in BusinessConstants.STATUSES_EXECUTING) {
            (activity as TrackingActivity).apply {
                startActivity(
                    Intent(
                        requireActivity(),
                        DetailOrderActivity::class.java
                    )
                        .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("id", order.orderId)
                        .putExtra("number", order.orderNumber)
                        .putExtra("type", "TAXI")
                        .putExtra("arg_allow_back_action", true)
                        .putExtra("arg_is_back_to_main", true)
                )
                finish()
                overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
            }
        } else if (order.status in BusinessConstants.STATUSES_EXECUTING_WITH_DRIVER) {
            (activity as TrackingActivity).apply {
                startActivity(
                    Intent(
                        requireActivity(),
                        TrackingActivity::class.java
                    )
                        .setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP)
                        .putExtra("id", this@FakeTrackingTaxiFragment.orderId)
                        .putExtra("number", this@FakeTrackingTaxiFragment.number)
                        .putExtra("type", "TAXI")
                        .putExtra("arg_allow_back_action", true)
                        .putExtra("arg_is_back_to_main", true)
                )
            }
        } else {
            // In every other status, polling goes on and the drivers' offers, once there are any, open.
            Timber.d("Continue checking status")
            (activity as TrackingActivity).presenter.getDriverResponsesList()
        }
    }

    /**
     * Unlike the other lookups, this one uses `?.`, so a missing button is ignored instead of
     * throwing.
     */
    override fun showRejectButton(show: Boolean) {
        requireView().findViewById<TextView>(R.id.btn_cancel_order)?.let {
            it.visibility = if (show) View.VISIBLE else View.GONE
        }
    }
}

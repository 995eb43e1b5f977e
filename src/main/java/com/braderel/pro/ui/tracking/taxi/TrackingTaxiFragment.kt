/*
 * Renders live tracking of a taxi order: a Moxy view that receives order, car, route and address
 * updates from TrackingTaxiPresenter and draws them into a bottom sheet over a map fragment built
 * by MapFactory. onViewCreated starts the presenter with the host TrackingActivity's order id,
 * wires the buttons to dialogs and configures the sheet. showMap later attaches the MapController,
 * and map updates do nothing until then. showOrder fills the title, driver and payment blocks,
 * resizes the sheet after layout, and switches to DetailOrderActivity once the status is neither
 * executing nor pre_order; onStart and onStop toggle the activity's order polling.
 */
package com.braderel.pro.ui.tracking.taxi

import android.Manifest
import android.content.Intent
import android.net.Uri
import android.os.Build
import android.os.Bundle
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.AbsoluteSizeSpan
import android.text.style.ForegroundColorSpan
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.order.RejectCause
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.network.response.order.CarData
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.ui.dialog.address_selection.AddressSelectionDialog
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.braderel.pro.ui.dialog.call.CallDialog
import com.braderel.pro.ui.dialog.chat.ChatDialog
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.braderel.pro.ui.dialog.reject_causes.RejectCausesDialog
import com.braderel.pro.ui.other.maps.MapController
import com.braderel.pro.ui.other.maps.MapFactory
import com.braderel.pro.ui.other.maps.MapTrackingBehaviour
import com.braderel.pro.ui.payment.PaymentDialog
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.tracking.TrackingInterface
import com.braderel.pro.ui.tracking.detail_order.DetailOrderActivity
import com.braderel.pro.ui.tracking.offers.OfferListActivity
import com.braderel.pro.ui.view.AspectRatioImageView
import com.braderel.pro.ui.view.CheckableImageView
import com.braderel.pro.util.AndroidUtils
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDp
import com.braderel.pro.util.ui.getDrawableCompat
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import com.braderel.pro.util.ui.UiUtils
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get
import org.koin.android.ext.android.inject

/**
 * The presenter talks to this class as TrackingTaxiView, the map reports anchor changes through
 * MapFactory.MapFragmentCallback, and many methods cast the activity to TrackingActivity with a
 * hard cast, so hosting it in any other activity throws ClassCastException there.
 */
class TrackingTaxiFragment : MvpAppCompatFragment(R.layout.fragment_tracking_taxi),
    MapFactory.MapFragmentCallback, TrackingTaxiView, TrackingInterface {

    /**
     * Moxy builds the presenter through this lambda, which resolves it from Koin; the view calls
     * below all go through this instance.
     */
    val presenter by moxyPresenter { get<TrackingTaxiPresenter>() }
    val preferencesHelper by inject<PreferencesHelper>()

    /**
     * Assigned first in onViewCreated; showOrder reads it, so calling those methods before the
     * view exists throws UninitializedPropertyAccessException.
     */
    private lateinit var root: View
    /**
     * Bottom sheet behaviour of bottom_container, created in onViewCreated; its peekHeight is set
     * there first and later recalculated by showOrder from measured heights.
     */
    private var behaviorContent: BottomSheetBehavior<FrameLayout>? = null
    /**
     * Stays null until the block posted by showMap runs, so every map call before that is skipped
     * through the safe calls.
     */
    var mapController: MapController? = null
    var addressSelectionDialog: AddressSelectionDialog? = null
    private var autocompleteDialog: AutocompleteDialog? = null
    var confirmationDialog: ConfirmationDialog? = null
    /**
     * Theme colours and a text size resolved once in onViewCreated and reused by the address and
     * payment spans.
     */
    private var primaryColor: Int = 0
    private var secondaryColor: Int = 0
    private var textSizeSmall: Int = 0
    /**
     * Dialog references are kept only so that isNotShowing can stop a second copy of the same
     * dialog from opening.
     */
    private var dialogError: HasNoConnectionDialog? = null
    private var chatDialog: ChatDialog? = null
    private var callDialog: CallDialog? = null

    /**
     * Last location pushed by the presenter through showCurrentLocation.
     */
    var currentLocation: LatLng? = null
    var dialogPayment: PaymentDialog? = null


    /**
     * Swaps the location button icon: the magnifier for ANCHOR_OFF and the navigation arrow for
     * every other anchor. It uses requireView, so it must only be called while the view exists.
     */
    override fun onAnchorUpdated(anchor: MapTrackingBehaviour) {
        val icon = if (anchor == MapTrackingBehaviour.ANCHOR_OFF) {
            R.drawable.magnifier_icon
        } else {
            R.drawable.navigation
        }
        requireView().findViewById<FloatingActionButton>(R.id.btn_location)!!
            .also { it.setImageDrawable(it.context.getDrawableCompat(icon)) }
    }

    /**
     * Order matters: root is stored before anything reads it, and the presenter is started with
     * the activity's order id before the listeners that depend on its data are attached.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        root = view
        presenter.init((activity as TrackingActivity).orderId)
        primaryColor = if (activity == null) R.color.textColorBlack else activity!!.getColorFromAttr(R.attr.content_text)
        secondaryColor = if (activity == null) R.color.textColorBlack else activity!!.getColorFromAttr(R.attr.content_stroke)
        textSizeSmall =
            requireActivity().resources.getDimensionPixelSize(R.dimen.font_size_medium)
        root.findViewById<View>(R.id.block_payment)!!.apply {
            setOnClickListener(PaymentClickListener(400L, this@TrackingTaxiFragment))
        }

        requireView().findViewById<TextView>(R.id.tv_add_address)!!.apply {
            setOnClickListener(AddressClickListener(400L, this@TrackingTaxiFragment))
        }

        requireView().findViewById<ImageView>(R.id.ic_add_address)!!.apply {
            show()
            setOnClickListener(AutocompleteClickListener(400L, this@TrackingTaxiFragment))
        }

        requireView().findViewById<TextView>(R.id.btn_cancel_order)!!.setOnClickListener {
            onCancelSelected()
        }

        requireView().findViewById<TextView>(R.id.btn_contact_us)!!.setOnClickListener {
            onContactUsSelected()
        }

        requireView().findViewById<TextView>(R.id.btn_chat)!!.setOnClickListener {
            showChatDialog()
        }

        requireView().findViewById<FloatingActionButton>(R.id.btn_location)!!.apply {
            setOnClickListener(CurrentLocationClickListener(400L, this@TrackingTaxiFragment))
        }

        // skipCollapsed and the toolbar-height expandedOffset let the expanded sheet stop just
        // under the toolbar instead of covering it.
        behaviorContent = BottomSheetBehavior.from(requireView().findViewById<FrameLayout>(R.id.bottom_container)!!)
        behaviorContent?.skipCollapsed = true
        behaviorContent?.expandedOffset = UiUtils.getToolbarHeight(view.context)
        // Posted because measuredHeight is 0 before layout. Example: content_top measuring 300 px
        // with 34 dp equal to 68 px at density 2 gives a peek height of 368 px, so the sheet
        // starts collapsed and shows only the top content.
        requireView().findViewById<LinearLayout>(R.id.content_top)!!.post {
            behaviorContent?.apply {
                halfExpandedRatio = 0.01f
                peekHeight = requireView().findViewById<LinearLayout>(R.id.content_top)!!.measuredHeight + 34.getDp
                state = BottomSheetBehavior.STATE_COLLAPSED
            }
        }
        (activity as TrackingActivity).apply {
            showAdditionalInfo()
            if (isNeedsToOpenChat)
                showChatDialog()
        }
    }

    /**
     * Opens address search for point index with label; it returns silently when not hosted in
     * TrackingActivity or when the dialog is already up. It reads addressList[0] unconditionally,
     * so the presenter must hold at least one address.
     */
    fun openAutocompleteDialog(label: String?, index: Int) {
        val activity = activity as? TrackingActivity ?: return
        val addressList: MutableList<Address> = presenter.addressList.toMutableList()
        if (autocompleteDialog.isNotShowing()) {
            val data = Bundle()
            data.putInt("point_num_key", index)
            data.putString("point_label", label)
            data.putBoolean("show_current_location", false)
            // Map picking is offered for any point after the first, or when the route already has
            // more than one address; index 0 with a single address turns it off.
            data.putBoolean(
                "show_map_selection",
                index > 0 || addressList.size > 1
            )
            // default coordinates, replaced right below by the first point
            data.putStringArrayList("user_coords", arrayListOf("55.7525246", "37.6230531"))
            val location = addressList[0].location
            data.putStringArrayList(
                "user_coords",
                arrayListOf(location.latitude.toString(), location.longitude.toString())
            )
            // The listener gets a mutable copy of the presenter's list, so its edits do not change
            // presenter.addressList directly. This dialog goes to childFragmentManager, while the
            // other dialogs use the activity's manager.
            autocompleteDialog = AutocompleteDialog.newInstance(data)
            autocompleteDialog?.listener = AutocompleteAddressListener(addressList, this, activity)
            autocompleteDialog?.also {
                it.show(childFragmentManager)
            }
        }
    }

    /**
     * GONE rather than INVISIBLE, so the hidden button gives up its space in the layout.
     */
    override fun showContactButton(showContactUsButton: Boolean) {
        requireView().findViewById<TextView>(R.id.btn_contact_us)!!.apply {
            visibility = if (showContactUsButton) View.VISIBLE else View.GONE
        }
    }

    /**
     * Opens the chat only when no chat dialog is showing and the host is a TrackingActivity with
     * an order id; a non-null orderId means the cast succeeded, which is what the activity!!
     * relies on.
     */
    override fun showChatDialog() {
        val activity = activity as? TrackingActivity
        val orderId = activity?.orderId
        if (chatDialog.isNotShowing() && orderId != null) {
            chatDialog = ChatDialog(orderId).also {
                it.show(activity!!.supportFragmentManager)
            }

        }
    }

    /**
     * Shows the contact choices from presenter.getCityContact with false as the second argument,
     * where showCallDialog passes true; the listener gets the activity and this fragment.
     */
    override fun onContactUsSelected() {
        val activity = activity as? TrackingActivity ?: return
        if (callDialog.isNotShowing()) {
            callDialog = CallDialog(presenter.getCityContact(), false, ContactUsSelectedListener(activity, this))
                .also {
                    it.show(activity.supportFragmentManager)
                }
        }
    }

    /**
     * Inverts AndroidUtils.isAppAvailable for the given package, checked against the current
     * activity.
     */
    fun isAppNotAvailable(packageName: String): Boolean {
        return !AndroidUtils.isAppAvailable(requireActivity(), packageName)
    }

    /**
     * Cancelling is only offered for new, pre_order and car_assigned; car_at_place and any other
     * status fall through without any dialog.
     */
    override fun onCancelSelected() {
        val activity = activity as? TrackingActivity ?: return
        val order = presenter.order ?: return
        when (order.status) {
            "new", "pre_order", "car_assigned" -> {
                RejectCausesDialog(object : RejectCausesDialog.OnRejectCauseSelectedListener {
                    override fun onReject(causeItem: RejectCause) {
                        // The non-cancellable confirmation is shown before the reject request is
                        // sent. While it is visible, picking another cause sends no second
                        // request. Only cause code "51" sends the cause's free text; every other
                        // code sends null.
                        if (confirmationDialog.isNotShowing()) {
                            confirmationDialog = ConfirmationDialog(null, OnCancelRejectListener(this@TrackingTaxiFragment))
                            confirmationDialog?.isCancelable = false
                            confirmationDialog?.show(activity.supportFragmentManager)
                            activity.rejectOrderRequest(
                                causeItem.code,
                                if (causeItem.code == "51") causeItem.text else null
                            )
                        }
                    }
                }).also {
                    it.show(activity.supportFragmentManager)
                }
            }
            "car_at_place" -> {
                // cancelling is not offered while the car is waiting
            }
        }
    }

    /**
     * Unlike onContactUsSelected, this dialog is neither stored nor checked with isNotShowing, so
     * each call opens a new one.
     */
    override fun showCallDialog(typeList: List<CityContact>) {
        val activity = activity as? TrackingActivity ?: return
        CallDialog(typeList, true, CallSelectedListener(activity, this))
            .also {
                it.show(activity.supportFragmentManager)
            }
    }

    /**
     * Driver contacts get a leading "+": type CALL_DRIVER with value "123" dials "tel:+123", and
     * any other type dials "tel:123". ACTION_DIAL only fills in the dialer and does not place the
     * call.
     */
    override fun startCall(contact: CityContact) {
        val number = (if (contact.type == "CALL_DRIVER") "+" else "") + contact.value
        startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:$number")))
    }

    /**
     * Passes the order and addresses to the activity with null as the third argument.
     */
    override fun updateOrderRequest(order: Order, addressList: List<Address>) {
        (activity as TrackingActivity).updateOrderRequest(order, addressList, null)
    }

    /**
     * The offer list receives this fragment's "id" argument (null when absent).
     * FLAG_ACTIVITY_NO_HISTORY keeps it out of the back stack once the user leaves it.
     */
    override fun showOfferList() {
        startActivity(
            Intent(activity, OfferListActivity::class.java).putExtra(
                "id",
                arguments?.getString(
                    "id"
                )
            )
                .putExtra("arg_allow_back_action", false)
                .addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY)
        )
    }

    /**
     * Both car updates go straight to the map and are dropped while mapController is null.
     */
    override fun showCar(car: Car?) {
        mapController?.showCarInOrder(car)
    }

    override fun showCarTime(time: Int) {
        mapController?.setCarTime(time)
    }

    /**
     * Reveals the location button on the first fix and keeps the location before handing it to the
     * map with three boolean flags.
     */
    override fun showCurrentLocation(location: LatLng) {
        requireView().findViewById<FloatingActionButton>(R.id.btn_location)!!.show()
        currentLocation = location
        mapController?.showCurrentLocation(location, false, true, true)
    }

    /**
     * Map gestures follow location permission: they are off when the fragment is detached,
     * otherwise hasSomePermissions decides over the coarse and fine location permissions.
     */
    private fun handleGestureAllowed() {
        val isLocationAllowed = activity != null && activity!!.hasSomePermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        )
        mapController?.setGesturesEnabled(isLocationAllowed)
    }

    /**
     * Drawing is moved to the UI thread through the activity; a detached fragment has no activity,
     * so the route is dropped.
     */
    override fun showRouteLine(route: List<LatLng>) {
        activity?.runOnUiThread { mapController?.showRoute(route) }
    }

    override fun showChatButton(show: Boolean) {
        requireView().findViewById<TextView>(R.id.btn_chat)!!.apply {
            visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    override fun showRejectButton(show: Boolean) {
        requireView().findViewById<TextView>(R.id.btn_cancel_order)!!.apply {
            visibility = if (show) View.VISIBLE else View.GONE
        }
    }

    /**
     * The status text is not used; only the map's tracking anchor is refreshed.
     */
    override fun showOrderStatus(status: String) {
        mapController?.updateTrackingAnchor()
    }

    /**
     * The map gets the whole list first; then the first address fills the search field. An empty
     * list throws at addressList[0].
     */
    override fun showAddressList(addressList: List<Address>, withShowRipple: Boolean) {
        mapController?.setAddressList(addressList)
        mapController?.onUpdatePoints(withShowRipple)
        val address = addressList[0]
        // FAKE and GPS points show their label as is. Other points append the house unless the
        // label already contains it, so "Main St" with house "5" becomes "Main St, 5"; an empty
        // house is always "contained", so the label stays unchanged.
        if (address.useType == "FAKE" || address.isGps) {
            requireView().findViewById<TextView>(R.id.tv_search_address)!!.text = address.label
        } else {
            val title = if (!address.label.contains(address.house)) {
                address.label + ", " + address.house
            } else address.label
            requireView().findViewById<TextView>(R.id.tv_search_address)!!.text =
                UiUtils.fromHtml("<font color='$primaryColor'>$title</font><br/><font color='$secondaryColor'>${address.city}</font>")
        }
        // tv_add_address shows a summary only when there are at least two points; with one point
        // it is gone and the when below does nothing.
        requireView().findViewById<View>(R.id.vertical_view)!!.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.tv_add_address)!!.visibility =
            if (addressList.size > 1) View.VISIBLE else View.GONE
        requireView().findViewById<ImageView>(R.id.ic_last_address)!!.visibility = View.GONE

        when {
            // With exactly two points, the second one is shown as the destination. An empty label
            // and house fall back to the city alone, and then no city line is added. The first
            // span colours the title and the second colours the newline and city.
            addressList.size == 2 -> {
                val livePoint = addressList[1]
                val labelWithHouse = if (!livePoint.label.contains(livePoint.house)) {
                    livePoint.label + ", " + livePoint.house
                } else livePoint.label
                val title = if (labelWithHouse.isNotEmpty()) labelWithHouse else livePoint.city
                val cityLine = if (title == livePoint.city) "" else "\n" + livePoint.city
                val text = SpannableString(title + cityLine)
                text.setSpan(ForegroundColorSpan(primaryColor), 0, title.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                text.setSpan(ForegroundColorSpan(secondaryColor), title.length, text.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                requireView().findViewById<TextView>(R.id.tv_add_address)!!.text = text
            }
            // Three or more points collapse into a count of stops, which excludes the first point:
            // four addresses give "3" followed by the plural for 3.
            addressList.size > 2 -> {
                val str =
                    resources.getQuantityString(R.plurals.stops, addressList.size - 1)
                val text = "${addressList.size - 1} $str\n"
                requireView().findViewById<TextView>(R.id.tv_add_address)!!.text = text
            }
        }
    }

    /**
     * Both calls hand off to the host activity's own methods of the same purpose.
     */
    override fun showAdditionalInfo() {
        (activity as TrackingActivity).showAdditionalInfo()
    }

    override fun showHeaderNotifyText(isShow: Boolean) {
        (activity as TrackingActivity).showHeaderNotify(isShow)
    }

    /**
     * At most one error dialog at a time. It cannot be dismissed by tapping outside, so the user
     * must choose repeat or settings. Each button first dismisses the dialog itself.
     */
    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        if (dialogError.isNotShowing()) {

            val message = getString(R.string.error_connecting_internet)
            val canRepeat = getString(R.string.button_repeat)
            val canAction = getString(R.string.button_to_settings)
            val action = object : HasNoConnectionDialog.DialogActionListener {
                override fun onLeftClick() {
                    dialogError?.dialog?.dismiss()
                    // Retry goes back to whoever raised the error through its
                    // RequestStatusListener.
                    listener.onRepeat()
                }

                override fun onRightClick() {
                    dialogError?.dialog?.dismiss()
                    // From Android 10 the connectivity settings panel opens for a result with
                    // request code 5251; older versions open the data roaming settings screen.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startActivityForResult(
                            Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY),
                            5251
                        )
                    } else {
                        startActivity(Intent(Settings.ACTION_DATA_ROAMING_SETTINGS))
                    }
                }
            }

            dialogError = HasNoConnectionDialog(message, canRepeat, canAction, action)
                .apply {
                    isCancelable = false
                    show(requireActivity().supportFragmentManager)
                }
        }
    }

    /**
     * Posted so that content_top and btn_block are measured; their heights plus 34 dp become the
     * map padding, so map content is not hidden under the sheet.
     */
    override fun showMap(map: Int, order: Order) {
        requireView().findViewById<LinearLayout>(R.id.content_top)!!.post {
            val dataPadding = requireView().findViewById<LinearLayout>(R.id.content_top)!!.measuredHeight + requireView().findViewById<View>(
                R.id.btn_block)!!.measuredHeight + 34.getDp

            mapController = MapFactory.getFragmentMap(map, this, dataPadding, true, false)

            mapController?.setOrder(order)
            // The map fragment replaces map_container in the activity's fragment manager under the
            // tag "map_factory_key". commitAllowingStateLoss keeps the commit from throwing if the
            // state was already saved when the post runs.
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.map_container, mapController as Fragment, "map_factory_key")
                ?.commitAllowingStateLoss()
        }
    }

    /**
     * Draws a four-step status strip. A step is highlighted with the ready icon and the primary
     * colour, or else shows its own icon in the secondary colour. serviceFatal means the statusId
     * is in STATUS_CODE_ASSIGNED_ARRAY; it turns the search step off and the accepted step on.
     */
    private fun showStatus(orderStatus: String?, orderStatusId: String?) {
        val colorPrimary = root.context.getColorFromAttr(R.attr.content_text)
        val colorSecondary = root.context.getColorFromAttr(R.attr.content_stroke)
        val ready = root.context.getDrawableCompat(R.drawable.status_ok_enabled)
        val search = root.context.getDrawableCompat(R.drawable.order_status_1)
        val accepted = root.context.getDrawableCompat(R.drawable.order_status_2)
        val executing = root.context.getDrawableCompat(R.drawable.order_status_3)
        val completed = root.context.getDrawableCompat(R.drawable.order_status_4)
        val serviceFatal = orderStatusId != null && BusinessConstants.STATUS_CODE_ASSIGNED_ARRAY.contains(orderStatusId)
        root.findViewById<View>(R.id.view_status_list)!!.visibility = View.VISIBLE
        requireView().findViewById<View>(R.id.item_status_0)!!.apply {
            // The first step hides its left connector and the last step hides its right one, so
            // the strip has no open ends.
            findViewById<View>(R.id.line_left)!!.visibility = View.INVISIBLE
            findViewById<TextView>(R.id.tv_order_status)!!.text = getString(R.string.search)
            if (orderStatus == "new" && !serviceFatal) {
                findViewById<CheckableImageView>(R.id.iv_order_status)!!.setImageDrawable(ready)
                findViewById<TextView>(R.id.tv_order_status)!!.setTextColor(colorPrimary)
            } else {
                findViewById<CheckableImageView>(R.id.iv_order_status)!!.setImageDrawable(search)
                findViewById<TextView>(R.id.tv_order_status)!!.setTextColor(colorSecondary)
            }
        }
        requireView().findViewById<View>(R.id.item_status_1)!!.apply {
            findViewById<TextView>(R.id.tv_order_status)!!.text = getString(R.string.status_accepted)
            // Example: status "car_assigned" highlights only this step; "new" with a statusId
            // outside the array highlights only the search step.
            if (orderStatus == "car_assigned" || orderStatus == "car_at_place" || serviceFatal) {
                findViewById<CheckableImageView>(R.id.iv_order_status)!!.setImageDrawable(ready)
                findViewById<TextView>(R.id.tv_order_status)!!.setTextColor(colorPrimary)
            } else {
                findViewById<CheckableImageView>(R.id.iv_order_status)!!.setImageDrawable(accepted)
                findViewById<TextView>(R.id.tv_order_status)!!.setTextColor(colorSecondary)
            }
        }
        requireView().findViewById<View>(R.id.item_status_2)!!.apply {
            findViewById<TextView>(R.id.tv_order_status)!!.text =
                getString(R.string.status_executing)
            if (orderStatus == "executing") {
                findViewById<CheckableImageView>(R.id.iv_order_status)!!.setImageDrawable(ready)
                findViewById<TextView>(R.id.tv_order_status)!!.setTextColor(colorPrimary)
            } else {
                findViewById<CheckableImageView>(R.id.iv_order_status)!!.setImageDrawable(executing)
                findViewById<TextView>(R.id.tv_order_status)!!.setTextColor(colorSecondary)
            }
        }
        requireView().findViewById<View>(R.id.item_status_3)!!.apply {
            findViewById<View>(R.id.line_right)!!.visibility = View.INVISIBLE
            // The last step reads "rejected" or "completed" by status, and is highlighted for
            // either outcome.
            if (orderStatus == "rejected") {
                findViewById<TextView>(R.id.tv_order_status)!!.text =
                    getString(R.string.status_rejected)
            } else {
                findViewById<TextView>(R.id.tv_order_status)!!.text =
                    getString(R.string.status_completed)
            }

            if (orderStatus == "completed") {
                findViewById<CheckableImageView>(R.id.iv_order_status)!!.setImageDrawable(ready)
                findViewById<TextView>(R.id.tv_order_status)!!.setTextColor(colorPrimary)
            } else if(orderStatus == "rejected") {
                findViewById<CheckableImageView>(R.id.iv_order_status)!!.setImageDrawable(ready)
                findViewById<TextView>(R.id.tv_order_status)!!.setTextColor(colorPrimary)
            } else {
                findViewById<CheckableImageView>(R.id.iv_order_status)!!.setImageDrawable(completed)
                findViewById<TextView>(R.id.tv_order_status)!!.setTextColor(colorSecondary)
            }
        }
    }

    /**
     * Order info from the activity is passed to the presenter, which decides what to show.
     */
    override fun showOrderInfo(orderInfo: OrderInfo) {
        presenter.handleOrder(orderInfo)
    }

    /**
     * Renders one order snapshot: it stores the order on the activity and map, picks the header,
     * fills the driver and payment blocks, resizes the sheet, and may leave the screen. The cases
     * below are checked in order, so the first match wins.
     */
    override fun showOrder(order: Order, carData: CarData?, predvPrice: String?, realtimePrice: String?) {
        val activity = activity as TrackingActivity
        activity.order = order
        mapController?.setOrder(order)

        val currencySymbol = BusinessUtils.getCurrencySymbol(requireActivity(), presenter.profile.balanceCurrency)

        when {
            // No car yet and an assigned-type statusId: show the server's description and hide the
            // subtitle; the driver block is left as it was.
            carData == null && BusinessConstants.STATUS_CODE_ASSIGNED_ARRAY.contains(order.statusId) -> {
                root.findViewById<TextView>(R.id.tv_title)!!.text = order.statusDescription
                root.findViewById<TextView>(R.id.tv_subtitle)!!.hide()
            }
            // Still searching: fixed search texts, and the driver block is hidden.
            carData == null && order.status == "new" -> {
                root.findViewById<TextView>(R.id.tv_title)!!.text =
                    getString(R.string.search_suitable_executor)
                root.findViewById<TextView>(R.id.tv_subtitle)!!.text =
                    getString(R.string.search_suitable_executor_subtitle)
                root.findViewById<ConstraintLayout>(R.id.l_driver)!!.hide()
            }
            else -> {
                // Reached for every other case. When carData is null, this block is skipped and
                // only l_driver is hidden below. A missing carTime counts as 1 minute.
                carData?.also {
                    val carTime = it.carTime ?: 1
                    mapController?.setCarTime(carTime)
                    // A null statusId is looked up as "1", and an assigned-type id takes priority
                    // over the car_assigned status. Example: car_assigned with carTime 5 and an id
                    // outside the array shows the through_minutes plural for 5.
                    if (BusinessConstants.STATUS_CODE_ASSIGNED_ARRAY.contains(order.statusId ?: "1")) {
                        root.findViewById<TextView>(R.id.tv_title)!!.text = order.statusDescription

                    } else if (order.status == "car_assigned") {
                        root.findViewById<TextView>(R.id.tv_title)!!.text =
                            resources.getQuantityString(R.plurals.through_minutes, carTime, carTime)
                    } else if (order.statusId == "110") {
                        if (order.summaryCost != null) {
                            val price = RoundUtils.roundPrice(order.summaryCost?.toDouble())
                            root.findViewById<TextView>(R.id.tv_title)!!.text =
                                getString(R.string.full_cost) + " " + price + " " + currencySymbol
                        } else {
                            root.findViewById<TextView>(R.id.tv_title)!!.text =
                                order.statusDescription
                        }
                    } else if (order.statusId == "136") {
                        root.findViewById<TextView>(R.id.tv_title)!!.text = (order.statusLabel
                                + "\n"
                                + resources.getQuantityString(
                            R.plurals.through_minutes,
                            carTime,
                            carTime
                        ))
                    } else if (preferencesHelper.isPrefEnabled("SHOW_TAXIMETER_PRICE") &&
                        realtimePrice != null
                    ) {
                        root.findViewById<TextView>(R.id.tv_title)!!.text = getString(R.string.taximeter) + ": " + RoundUtils.roundPrice(
                            realtimePrice.toDouble()
                        ) + " " + currencySymbol
                    } else {
                        root.findViewById<TextView>(R.id.tv_title)!!.text =
                            order.statusLabel
                    }
                    // Each driver field is hidden when its value is null or empty. The rating text
                    // is set even when null, but the view is then GONE.
                    root.findViewById<TextView>(R.id.tv_subtitle)!!.apply {
                            text = it.carDescription
                            visibility = if (it.carDescription.isNullOrEmpty()) View.GONE else View.VISIBLE
                    }
                    root.findViewById<TextView>(R.id.tv_name)!!.apply {
                        text = it.driverFio
                        visibility = if (it.driverFio.isNullOrEmpty()) View.GONE else View.VISIBLE
                    }
                    root.findViewById<TextView>(R.id.tv_rating)!!.apply {
                        text = it.raiting.toString()
                        visibility = if (it.raiting == null) View.GONE else View.VISIBLE
                    }
                    // The avatar loads from order.photo with a circular crop, and the placeholder
                    // shows while it loads.
                    GlideApp.with(this)
                        .load(Uri.parse(order.photo))
                        .placeholder(R.drawable.placeholder_profile)
                        .circleCrop()
                        .also { gr ->
                            gr.into(root.findViewById<AspectRatioImageView>(R.id.iv_avatar))
                        }
                }
                root.findViewById<ConstraintLayout>(R.id.l_driver)!!.isVisible = carData != null
            }
        }

        root.findViewById<LinearLayout>(R.id.additional_info)!!.show()

        // Without a payment type the block is hidden. Otherwise the first line is the payment
        // label plus an optional suffix, and the second line is the preliminary cost.
        if (order.paymentType != null) {
            root.findViewById<View>(R.id.block_payment)!!.apply {
                findViewById<ImageView>(R.id.iv_icon)!!.setImageDrawable(
                    BusinessUtils.getPaymentIcon(
                        requireActivity(),
                        order.paymentType
                    )
                )
                // The suffix is the card pan for CARD and the company name for CORP_BALANCE. In
                // every other case it stays empty, which leaves a trailing space after the label.
                var pan = ""
                if(order.paymentType == "CARD" && order.pan != null) {
                    pan = order.pan.toString()
                }
                if(order.paymentType == "CORP_BALANCE" && order.companyId != null) {
                    pan = presenter.getPaymentCompanyName(order.companyId.toString())
                }
                val paymentLabel = "${BusinessUtils.getPaymentLabel(requireActivity(), order.paymentType)} " +
                        pan
                // A missing or non-numeric predvPrice becomes 0.0 rather than failing.
                val label = paymentLabel +
                        "\n" + getString(R.string.preliminary_cost) + " " + RoundUtils.roundPrice(
                    predvPrice?.toDoubleOrNull() ?: 0.0
                ) + " " + currencySymbol

                val text = SpannableString(label)
                // Both spans start at paymentLabel.length, so the newline and cost line get the
                // secondary colour and the smaller size. For a label "Cash " they start at index
                // 5.
                text.setSpan(ForegroundColorSpan(secondaryColor), paymentLabel.length, label.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                text.setSpan(AbsoluteSizeSpan(textSizeSmall), paymentLabel.length, label.length, Spannable.SPAN_INCLUSIVE_INCLUSIVE)
                findViewById<TextView>(R.id.tv_text)!!.text =  text
            }
        } else {
            root.findViewById<View>(R.id.block_payment)!!.hide()
        }

        // Measured heights are only valid after layout, so the sizing is posted to content_top. When
        // the screen was closed before the post ran (its view is gone), there is nothing to size.
        requireView().findViewById<LinearLayout>(R.id.content_top)!!.post {
            if (view == null) return@post
            // The addresses block height is taken off the peek height when the order is executing
            // with a driver or has at most one address, so that block stays below the fold.
            // Otherwise it stays in view.
            val addressHeight = if (BusinessConstants.STATUSES_EXECUTING_WITH_DRIVER.contains(order.status) || presenter.addressList.size <= 1) {
                requireView().findViewById<View>(R.id.addresses_block)!!.measuredHeight
            } else {
                0
            }
            // Example at density 2: content_top 400 px plus 68 px minus 120 px of addresses gives
            // a peek of 348 px. The map offset is that value plus btn_block minus 20 dp.
            val height = (requireView().findViewById<LinearLayout>(R.id.content_top)!!.measuredHeight + 34.getDp) - addressHeight
            behaviorContent?.peekHeight = height
            mapController?.setOffset(height + requireView().findViewById<View>(R.id.btn_block)!!.measuredHeight - 20.getDp)
            handleGestureAllowed()
        }

        // Any status outside STATUSES_EXECUTING other than pre_order ends tracking. The sizing
        // block above is already queued when finish runs.
        if (!BusinessConstants.STATUSES_EXECUTING.contains(order.status) && order.status !=
            "pre_order"
        ) {
            clearMap()

            // CLEAR_TOP with NEW_TASK opens the details screen as the new top. The extras ask it
            // to allow back, return to main and show tips; the tracking activity then finishes
            // with a slide-up animation.
            startActivity(
                Intent(requireActivity(), DetailOrderActivity::class.java)
                    .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                    .putExtra("id", order.orderId)
                    .putExtra("number", order.orderNumber)
                    .putExtra("type", "TAXI")
                    .putExtra("arg_allow_back_action", true)
                    .putExtra("arg_is_back_to_main", true)
                    .putExtra("WITH_SHOW_TIPS", true)
            )
            activity.overridePendingTransition(
                R.anim.slide_in_up, R.anim.slide_out_up
            )
            activity.finish()
        }
    }

    /**
     * Removes whatever the map drew; it does nothing before showMap has run.
     */
    override fun clearMap() {
        mapController?.clear()
    }

    /**
     * Order polling in the activity runs only while this fragment is started: it is switched on
     * here and off in onStop.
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
     * Shown through the activity, so it needs the fragment to be attached.
     */
    override fun showSnackbar(text: String) {
        UiUtils.showSnackBar(text, requireActivity())
    }
}

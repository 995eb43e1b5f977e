/*
 * Shows one trip being tracked: a map with the route, the car and the user's location, under a
 * bottom sheet with trip, client, driver and address details. onViewCreated reads the trip id,
 * sets up click handlers and the bottom sheet, then passes the id to the presenter. The
 * TrackingTripView methods (showMap, showTripInfo, showAddressList, showWorker, showRouteLine,
 * showCurrentLocation) are how data reaches the screen, and each fills in part of the sheet or the
 * map. The map controller only exists after showMap's posted runnable has run, so every map call
 * goes through a nullable reference and does nothing before then. The fields trip, statusId,
 * workerPhone and currentLocation carry state from one view method to the next. onStart and onStop
 * turn the activity's order info checking on and off.
 */
package com.braderel.pro.ui.tracking.trip

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.TextView
import android.widget.Toast

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.fragment.app.Fragment

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.RouteLinePoint
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.model.trip.TripPoint
import com.braderel.pro.data.network.response.trip.ClientInfo
import com.braderel.pro.data.network.response.trip.TripInfoResult
import com.braderel.pro.data.network.response.trip.TripOptionsItem
import com.braderel.pro.data.network.response.trip.Worker
import com.braderel.pro.ui.dialog.call.CallDialog
import com.braderel.pro.ui.other.maps.MapController
import com.braderel.pro.ui.other.maps.MapFactory
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.tracking.TrackingInterface
import com.braderel.pro.ui.view.behavior.LockableBottomSheetBehavior
import com.braderel.pro.util.AndroidUtils
import com.braderel.pro.util.DateUtils
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDp
import com.braderel.pro.util.ui.getDrawableCompat
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import com.braderel.pro.util.ui.DebouncingClickListener

import java.text.SimpleDateFormat
import java.util.Date
import java.util.Locale

import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.get

class TrackingTripFragment : MvpAppCompatFragment(R.layout.fragment_tracking_trip), MapFactory.MapFragmentCallback,
    TrackingTripView, TrackingInterface {
    /**
     * Both formats use the device locale. showTripInfo uses formatHours when the departure is
     * today, adding a "today" prefix, and formatFull with day and month otherwise.
     */
    private val formatHours = SimpleDateFormat("HH:mm", Locale.getDefault())
    private val formatFull = SimpleDateFormat("dd MMMM, HH:mm", Locale.getDefault())

    /**
     * Koin supplies the presenter through get, and moxyPresenter keeps the same instance across
     * configuration changes.
     */
    val presenter by moxyPresenter { get<TrackingTripPresenter>() }
    /**
     * This stays null until showMap's posted runnable creates it, so any map call made earlier is
     * silently skipped.
     */
    private var mapController: MapController? = null
    /**
     * Set in showTripInfo. showWorker reads it to decide whether the call icon is shown, so if a
     * worker arrives before the trip, the icon keeps its current visibility.
     */
    private var trip: Trip? = null
    private var behaviorContent: LockableBottomSheetBehavior<FrameLayout>? = null
    /**
     * Holds the last location passed to showCurrentLocation. The location button re-centres on it
     * and does nothing while it is null.
     */
    private var currentLocation: LatLng? = null
    /**
     * Comes from showWorker. The call icon dials "+" followed by this value, and a tap does
     * nothing while it is null.
     */
    private var workerPhone: String? = null
    /**
     * Assigned first in onViewCreated. Reading it before then, for example through
     * onCancelSelected, throws UninitializedPropertyAccessException.
     */
    private lateinit var tripId: String
    /**
     * Holds the last status applied by setStatus, so the same status arriving again causes no UI
     * change.
     */
    private var statusId: String? = null

    /**
     * Steps run in order: read the id, wire the buttons, configure the sheet, start the presenter,
     * and after layout size the sheet.
     */
    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        // The fragment must be created with an "id" string argument, or this throws before
        // anything else is set up.
        tripId = arguments?.getString("id")
            ?: throw IllegalArgumentException("Unknown trip id")

        // Only the fragment's own status_center label is set here. showStatus later changes its
        // colour through the activity, not its text.
        requireView().findViewById<TextView>(R.id.status_center)!!.text =
            getString(R.string.status_in_transit)

        requireView().findViewById<ImageView>(R.id.iv_call)!!.setOnClickListener {
            if (workerPhone != null) {
                // If workerPhone is "12345", the URI becomes "tel:+12345". ACTION_DIAL opens the
                // dialer with that number and does not place the call.
                val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+$workerPhone"))
                startActivity(intent)
            }
        }
        // The chat button is always hidden on this screen.
        requireView().findViewById<TextView>(R.id.btn_chat)!!.visibility = View.GONE
        requireView().findViewById<TextView>(R.id.btn_cancel_order)!!.setOnClickListener { onCancelSelected() }
        // Taps go through DebouncingClickListener with 400 ms. doClick moves the camera to the
        // last known location and does nothing before the first location arrives.
        requireView().findViewById<FloatingActionButton>(R.id.btn_location)!!.setOnClickListener(
            object : DebouncingClickListener(400L) {
                override fun doClick(v: View) {
                    currentLocation?.let {
                        mapController?.showCurrentLocation(it, isPointFromUserInput = false, moveProviderCamera = true, changeAnchor = true)
                    }
                }
            })
        // The cast requires bottom_container's layout behavior to be a
        // LockableBottomSheetBehavior; any other behavior throws ClassCastException here.
        behaviorContent = BottomSheetBehavior.from(
            requireView().findViewById<FrameLayout>(R.id.bottom_container)!!
        ) as LockableBottomSheetBehavior<FrameLayout>
        // With isHideable false, the sheet can't be dragged off screen. halfExpandedRatio is 0.01
        // of the parent height.
        behaviorContent?.isHideable = false
        behaviorContent?.skipCollapsed = true
        behaviorContent?.halfExpandedRatio = 0.01f
        behaviorContent?.addBottomSheetCallback(object :
            BottomSheetBehavior.BottomSheetCallback() {
            // Records whether the last onSlide reached full expansion; onStateChanged reads it to
            // pick the toolbar and background styling.
            var toolbarVisible = true
            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // When the sheet is fully expanded, the toolbar is shown, the back button gets
                // elevation 0 and the sheet gets the flat content_bg colour, or 0 (transparent) if
                // there is no context. Otherwise the toolbar is invisible, the elevation is 16 and
                // the rounded sheet drawable is used.
                if (newState == BottomSheetBehavior.STATE_SETTLING || newState == BottomSheetBehavior.STATE_EXPANDED) {
                    requireView().findViewById<LinearLayout>(R.id.toolbar_layout)!!.visibility =
                        if (toolbarVisible) View.VISIBLE else View.INVISIBLE
                    if (toolbarVisible) {
                        (activity as TrackingActivity).setBackButtonElevation(0f)
                        requireView().findViewById<FrameLayout>(R.id.bottom_container)!!
                            .setBackgroundColor(
                                context?.let {
                                    getColorFromAttr(
                                        it,
                                        R.attr.content_bg
                                    )
                                } ?: 0
                            )
                    } else {
                        (activity as TrackingActivity).setBackButtonElevation(16f)
                        requireView().findViewById<FrameLayout>(R.id.bottom_container)!!
                            .setBackground(context?.let { getDrawableCompat(it, R.drawable.bg_bottom_sheet_content) })
                    }
                }
                // SETTLING matches both checks, so for that state this block runs after the first
                // one and the sheet drawable wins over the flat colour. Any drag also brings the
                // rounded background back.
                if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_SETTLING) {
                    requireView().findViewById<FrameLayout>(R.id.bottom_container)!!
                        .setBackground(context?.let { getDrawableCompat(it, R.drawable.bg_bottom_sheet_content) })
                }
            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Only an offset of exactly 1 counts as fully expanded; a partial offset such as
                // 0.98 hides the toolbar on the next state change.
                toolbarVisible = slideOffset == 1f
            }
        })

        // The presenter starts only after the listeners and the sheet exist, so view callbacks it
        // triggers find them ready.
        presenter.init(tripId)
        // post delays this until after layout, so content_top has a measured height. The peek
        // height becomes that header's height, and the sheet starts collapsed.
        requireView().findViewById<LinearLayout>(R.id.content_top)!!.post {
            behaviorContent?.peekHeight = requireView().findViewById<LinearLayout>(R.id.content_top)!!.measuredHeight
            behaviorContent?.state = BottomSheetBehavior.STATE_COLLAPSED
            // The expanded sheet stops below the toolbar, which holds the back button, instead of going under it.
            behaviorContent?.maxHeight = requireView().height - UiUtils.getToolbarHeight(requireContext())
            // A new layout pass is requested so the maxHeight just set takes effect.
            requireView().findViewById<FrameLayout>(R.id.bottom_container)!!.requestLayout()
        }
    }

    /**
     * The location button is shown on the first fix, and the map is re-centred on every new
     * location.
     */
    override fun showCurrentLocation(location: LatLng) {
        requireView().findViewById<FloatingActionButton>(R.id.btn_location)!!.show()
        currentLocation = location
        mapController?.showCurrentLocation(location, isPointFromUserInput = false, moveProviderCamera = true, changeAnchor = true)
    }

    /**
     * The raw result goes to the presenter to handle.
     */
    override fun showTripInfo(tripInfoResult: TripInfoResult) {
        presenter.handleTripInfo(tripInfoResult)
    }

    /**
     * Fills the sheet from the trip and client data. A passenger trip shows departure, seats, cost
     * and payment. Any other type shows tariff, options and payment type. Both share the cancel
     * button, comments, car block and sheet offsets.
     */
    override fun showTripInfo(
        trip: Trip,
        clientInfo: ClientInfo,
        tariffName: String,
        optionList: List<TripOptionsItem>
    ) {
        this.trip = trip
        val actCont = requireActivity() as TrackingActivity
        // showStatus also calls setStatus, so map visibility and the sheet lock follow the trip's
        // status.
        showStatus(trip.statusId)
        // Only the exact type "TYPE_PASSENGER" selects the passenger layout; every other value
        // takes the other branch.
        val isP2p = trip.type == "TYPE_PASSENGER"

        requireView().findViewById<ConstraintLayout>(R.id.layout_p_trip)!!.visibility = if (isP2p) View.VISIBLE else View.GONE
        requireView().findViewById<View>(R.id.divider_c_trip)!!.visibility = if (!isP2p) View.VISIBLE else View.GONE
        requireView().findViewById<TextInputLayout>(R.id.l_type)!!.visibility = if (!isP2p) View.VISIBLE else View.GONE
        // The options field is hidden for passenger trips and whenever optionList is empty.
        requireView().findViewById<TextInputLayout>(R.id.l_additive)!!.visibility = if (isP2p || optionList.isEmpty()) View.GONE else View.VISIBLE
        requireView().findViewById<TextInputLayout>(R.id.l_payment_cargo)!!.visibility = if (!isP2p) View.VISIBLE else View.GONE
        if (isP2p) {
            // departureTime is in seconds and is turned into milliseconds; 1_700_000_000 becomes
            // 1_700_000_000_000.
            val date = trip.departureTime * 1000L
            // A departure today at 14:05 shows the today string, ", " and "14:05". Any other day
            // shows "dd MMMM, HH:mm".
            val format = if (DateUtils.isToday(date)) formatHours else formatFull
            requireView().findViewById<TextInputEditText>(R.id.tv_departure)!!.setText(
                ((if (DateUtils.isToday(date)) getString(R.string.today) + ", " else "") + format.format(Date(date)))
            )
            requireView().findViewById<TextInputEditText>(R.id.tv_seats)!!
                .setText("${clientInfo?.seats}/${trip.seatsCount}")
            requireView().findViewById<TextInputEditText>(R.id.tv_cost)!!
                .setText(
                    RoundUtils.roundPrice(clientInfo?.segment?.summaryCost) + " " +
                        BusinessUtils.getCurrencySymbol(actCont, trip.currency)
                )
            requireView().findViewById<TextInputEditText>(R.id.tv_payment)!!
                .setText(BusinessUtils.getPaymentLabel(actCont, clientInfo?.payment!!))
        } else {
            requireView().findViewById<TextView>(R.id.tv_car_label)!!.text = getString(R.string.driver)
            requireView().findViewById<TextInputEditText>(R.id.tv_payment_type)!!.setText(
                BusinessUtils.getPaymentLabel(actCont, clientInfo?.payment!!)
            )
            requireView().findViewById<TextInputEditText>(R.id.tv_type)!!.setText(tariffName)
            var s = ""
            if (optionList.isNotEmpty()) {
                optionList.forEachIndexed { index, optionsItem ->
                    s += optionsItem.name
                    if (index < optionList.size - 1) {
                        s += ", "
                    }
                }
                requireView().findViewById<TextInputEditText>(R.id.tv_additive)!!.setText(s)
            }
        }

        // The cancel button is shown only when the status is "1".
        requireView().findViewById<TextView>(R.id.btn_cancel_order)!!.visibility =
            if (trip.statusId == "1") View.VISIBLE else View.GONE
        // The client comment layout is hidden when the comment is null or empty, and the text is
        // set only when it is non-null.
        requireView().findViewById<TextInputLayout>(R.id.l_comment_client)!!.visibility =
            if (clientInfo?.comment.isNullOrEmpty()) View.GONE else View.VISIBLE
        clientInfo?.comment?.let {
            requireView().findViewById<TextInputEditText>(R.id.tv_comment_client)!!.setText(it)
        }
        // An empty trip comment hides its whole layout.
        if (trip.comment.isNotEmpty()) {
            requireView().findViewById<TextInputEditText>(R.id.tv_comment)!!.setText(trip.comment)
        } else {
            requireView().findViewById<TextInputLayout>(R.id.l_comment)!!.hide()
        }
        // The car block appears only when carId is set. The number line reads "<gosNumber>,
        // <color>", and carPhoto is loaded circle-cropped into iv_driver_photo with a placeholder.
        if (trip.carId != null) {
            requireView().findViewById<TextView>(R.id.tv_car_label)!!.visibility = View.VISIBLE
            requireView().findViewById<View>(R.id.layout_car)!!.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_car_name)!!.text = trip.carName
            requireView().findViewById<TextView>(R.id.tv_number)!!.text = "${trip.gosNumber}, ${trip.color}"
            GlideApp.with(this)
                .load(Uri.parse(trip.carPhoto))
                .placeholder(R.drawable.placeholder_profile)
                .circleCrop()
                .into(requireView().findViewById<ImageView>(R.id.iv_driver_photo))
        } else {
            requireView().findViewById<TextView>(R.id.tv_car_label)!!.hide()
            requireView().findViewById<View>(R.id.layout_car)!!.hide()
        }

        // hasSomePermissions is given both location permissions, and its result decides whether
        // the map shows the user's location layer.
        val hasLocationPermissions = actCont.hasSomePermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        mapController?.setShowCurrentLocation(hasLocationPermissions)

        // After layout, the peek height is the header height plus 34 dp. The map offset adds
        // btn_block's height and subtracts 20 dp. For example, with a 200 px header, 34 dp equal
        // to 102 px, a 150 px btn_block and 20 dp equal to 60 px, the peek is 302 and the offset
        // is 392.
        requireView().findViewById<LinearLayout>(R.id.content_top)!!.post {
            val peekHeight = requireView().findViewById<LinearLayout>(R.id.content_top)!!.measuredHeight + 34.getDp()
            behaviorContent?.peekHeight = peekHeight
            mapController?.setOffset(peekHeight + requireView().findViewById<View>(R.id.btn_block)!!.measuredHeight - 20.getDp())
        }
    }

    /**
     * Sends the points to the map, then rebuilds one row per TripPoint in list order.
     */
    override fun showAddressList(
        addressList: List<TripPoint>,
        pointList: List<Address>,
        startPointId: String,
        endPointId: String
    ) {
        val pattern = SimpleDateFormat("dd MMMM в HH:mm", Locale.getDefault())
        // The map gets the full point list and is told to redraw with false as the argument.
        mapController?.setAddressList(pointList)
        mapController?.onUpdatePoints(false)
        // Old rows are cleared first, so repeated calls replace the list instead of adding to it.
        requireView().findViewById<LinearLayout>(R.id.ll_addresses)!!.removeAllViews()
        addressList.forEachIndexed { i, point ->
            val itemView = layoutInflater.inflate(
                R.layout.item_point,
                requireView().findViewById<LinearLayout>(R.id.ll_addresses),
                false
            )
            // The start and end points get the accent dot, and every other point gets the gray
            // dot.
            val drawableId = if (point.pointId == startPointId || point.pointId == endPointId) {
                R.drawable.point_accent_filled
            } else {
                R.drawable.point_gray_filled
            }
            itemView.findViewById<ImageView>(R.id.address_image)!!
                .setImageDrawable(ContextCompat.getDrawable(requireActivity(), drawableId))
            itemView.findViewById<TextView>(R.id.address_label)!!.text =
                BusinessUtils.parseAddress(requireActivity(), point)
            itemView.findViewById<TextView>(R.id.tv_comment)!!.apply {
                // Every row except the last shows its departure time, and the last row shows its
                // arrival time; a time of 0 hides the label. With three addresses, rows 0 and 1
                // show departure and row 2 shows arrival. The times are seconds times 1000, which
                // DateFormat.format(Object) accepts as epoch milliseconds.
                show()
                if (i < addressList.size - 1) {
                    if (addressList[i].departureTime == 0L) {
                        hide()
                    } else {
                        text = getString(
                            R.string.trip_departure_time,
                            pattern.format(addressList[i].departureTime * 1000)
                        )
                    }
                } else {
                    if (addressList[i].arrivalTime == 0L) {
                        hide()
                    } else {
                        text = getString(
                            R.string.trip_arrival_time,
                            pattern.format(addressList[i].arrivalTime * 1000)
                        )
                    }
                }
            }
            // Inserting at childCount adds each row after the ones already there, keeping
            // addressList order.
            requireView().findViewById<LinearLayout>(R.id.ll_addresses)!!.addView(
                itemView,
                requireView().findViewById<LinearLayout>(R.id.ll_addresses)!!.childCount
            )
        }
    }

    /**
     * The map fragment is built only after content_top is measured, so its first offset equals the
     * header height. It replaces whatever is in map_view_container in the activity's fragment
     * manager, under the tag "map_factory_key".
     */
    override fun showMap(map: Int) {
        requireView().findViewById<LinearLayout>(R.id.content_top)!!.post {
            val peekHeight = requireView().findViewById<LinearLayout>(R.id.content_top)!!.measuredHeight
            mapController = MapFactory.getFragmentMap(
                mapType = map,
                callBack = this,
                offset = peekHeight,
                showCurrentLocation = true,
                needDetectionPolygon = false
            )
            activity?.supportFragmentManager?.beginTransaction()
                ?.replace(R.id.map_view_container, mapController as Fragment, "map_factory_key")
                ?.commit()
        }
    }

    /**
     * The route is drawn on the main thread, and only the LatLng list from the pair is used; the
     * RouteLinePoint list is not read.
     */
    override fun showRouteLine(route: Pair<List<RouteLinePoint>, List<LatLng>>) {
        activity?.runOnUiThread {
            mapController?.showRoute(route.second)
        }
    }

    /**
     * Nothing changes unless the status differs from the last one. For "37", the map is hidden,
     * swiping is locked and the sheet is forced open. Any other status shows the map and unlocks
     * swiping but leaves the sheet's state as it is, so going from "37" to another status keeps it
     * expanded.
     */
    fun setStatus(statusId: String) {
        if (this.statusId != statusId) {
            this.statusId = statusId
            requireView().findViewById<FrameLayout>(R.id.map_view)!!.visibility =
                if (this.statusId != "37") View.VISIBLE else View.GONE
            behaviorContent?.swipeEnabled = this.statusId != "37"
            if (this.statusId == "37") behaviorContent?.state = BottomSheetBehavior.STATE_EXPANDED
        }
    }

    /**
     * Sets the activity's three-step indicator (left, center, right buttons and labels). Each
     * branch enables exactly one button, gives its label the content_text colour and greys the
     * other labels with content_stroke2. The order title is visible only for "36".
     */
    private fun showStatus(statusId: String) {
        setStatus(statusId)
        val actCont = requireActivity() as TrackingActivity
        actCont.findViewById<TextView>(R.id.tv_order_title)!!.visibility = if (statusId == "36") View.VISIBLE else View.GONE
        when (statusId) {
            "36" -> {
                // For "36", the center step is current, and the right step shows the cancelled
                // icon.
                actCont.findViewById<ImageButton>(R.id.img_left)!!.isEnabled = false
                actCont.findViewById<ImageButton>(R.id.img_left)!!.setImageDrawable(
                    getDrawableCompat(actCont, R.drawable.selector_status_accept)
                )
                actCont.findViewById<ImageButton>(R.id.img_center)!!.isEnabled = true
                actCont.findViewById<ImageButton>(R.id.img_center)!!.setImageDrawable(
                    getDrawableCompat(actCont, R.drawable.selector_status_accept)
                )
                actCont.findViewById<ImageButton>(R.id.img_right)!!.isEnabled = false
                actCont.findViewById<ImageButton>(R.id.img_right)!!.setImageDrawable(
                    getDrawableCompat(actCont, R.drawable.selector_status_cancelled)
                )
                actCont.findViewById<TextView>(R.id.status_left)!!.setTextColor(
                    getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
                actCont.findViewById<TextView>(R.id.status_center)!!.setTextColor(
                    getColorFromAttr(requireActivity(), R.attr.content_text)
                )
                actCont.findViewById<TextView>(R.id.status_right)!!.setTextColor(
                    getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
            }
            "37" -> {
                // For "37", the right step is current, and all three show the accept icon.
                actCont.findViewById<ImageButton>(R.id.img_left)!!.isEnabled = false
                actCont.findViewById<ImageButton>(R.id.img_left)!!.setImageDrawable(
                    getDrawableCompat(actCont, R.drawable.selector_status_accept)
                )
                actCont.findViewById<ImageButton>(R.id.img_center)!!.isEnabled = false
                actCont.findViewById<ImageButton>(R.id.img_center)!!.setImageDrawable(
                    getDrawableCompat(actCont, R.drawable.selector_status_accept)
                )
                actCont.findViewById<ImageButton>(R.id.img_right)!!.isEnabled = true
                actCont.findViewById<ImageButton>(R.id.img_right)!!.setImageDrawable(
                    getDrawableCompat(actCont, R.drawable.selector_status_accept)
                )
                actCont.findViewById<TextView>(R.id.status_left)!!.setTextColor(
                    getColorFromAttr(actCont, R.attr.content_stroke2)
                )
                actCont.findViewById<TextView>(R.id.status_center)!!.setTextColor(
                    getColorFromAttr(actCont, R.attr.content_stroke2)
                )
                actCont.findViewById<TextView>(R.id.status_right)!!.setTextColor(
                    getColorFromAttr(actCont, R.attr.content_text)
                )
            }
            "120" -> {
                // For "120", the right step is current with the cancelled icon, and its label is
                // replaced with the rejected string.
                actCont.findViewById<ImageButton>(R.id.img_left)!!.isEnabled = false
                actCont.findViewById<ImageButton>(R.id.img_left)!!.setImageDrawable(
                    getDrawableCompat(actCont, R.drawable.selector_status_accept)
                )
                actCont.findViewById<ImageButton>(R.id.img_center)!!.isEnabled = false
                actCont.findViewById<ImageButton>(R.id.img_center)!!.setImageDrawable(
                    getDrawableCompat(actCont, R.drawable.selector_status_accept)
                )
                actCont.findViewById<ImageButton>(R.id.img_right)!!.isEnabled = true
                actCont.findViewById<ImageButton>(R.id.img_right)!!.setImageDrawable(
                    getDrawableCompat(actCont, R.drawable.selector_status_cancelled)
                )
                actCont.findViewById<TextView>(R.id.status_left)!!.setTextColor(
                    getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
                actCont.findViewById<TextView>(R.id.status_center)!!.setTextColor(
                    getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
                actCont.findViewById<TextView>(R.id.status_right)!!.setTextColor(
                    getColorFromAttr(requireActivity(), R.attr.content_text)
                )
                actCont.findViewById<TextView>(R.id.status_right)!!.text =
                    actCont.getString(R.string.status_rejected)
            }
            else -> {
                // Any other status makes the left step current, and the center and right steps
                // show the cancelled icon.
                actCont.findViewById<ImageButton>(R.id.img_left)!!.isEnabled = true
                actCont.findViewById<ImageButton>(R.id.img_left)!!.setImageDrawable(
                    getDrawableCompat(actCont, R.drawable.selector_status_accept)
                )
                actCont.findViewById<ImageButton>(R.id.img_center)!!.isEnabled = false
                actCont.findViewById<ImageButton>(R.id.img_center)!!.setImageDrawable(
                    getDrawableCompat(actCont, R.drawable.selector_status_cancelled)
                )
                actCont.findViewById<ImageButton>(R.id.img_right)!!.isEnabled = false
                actCont.findViewById<ImageButton>(R.id.img_right)!!.setImageDrawable(
                    getDrawableCompat(actCont, R.drawable.selector_status_cancelled)
                )
                actCont.findViewById<TextView>(R.id.status_left)!!.setTextColor(
                    getColorFromAttr(requireActivity(), R.attr.content_text)
                )
                actCont.findViewById<TextView>(R.id.status_center)!!.setTextColor(
                    getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
                actCont.findViewById<TextView>(R.id.status_right)!!.setTextColor(
                    getColorFromAttr(requireActivity(), R.attr.content_stroke2)
                )
            }
        }
    }

    /**
     * A null worker clears the name and the saved phone. The rating is made INVISIBLE rather than
     * GONE, so its space is kept. The car marker is placed only when lat, lon and degree are all
     * present.
     */
    override fun showWorker(worker: Worker?) {
        requireView().findViewById<TextView>(R.id.tv_driver_name)!!.text = worker?.name ?: ""
        if (worker?.averageRating == null) {
            requireView().findViewById<TextView>(R.id.tv_driver_rating)!!.visibility = View.INVISIBLE
        } else {
            requireView().findViewById<TextView>(R.id.tv_driver_rating)!!.visibility = View.VISIBLE
            requireView().findViewById<TextView>(R.id.tv_driver_rating)!!.text =
                worker.averageRating.toDouble().toString()
        }
        worker?.geo?.let {
            if (it.lat != null && it.lon != null && it.degree != null) {
                mapController?.showCarInOrder(
                    Car(
                        lat = it.lat.toDouble(),
                        lon = it.lon.toDouble(),
                        bearing = it.degree.toFloat()
                    )
                )
            }
        }
        // The call icon is hidden for statuses "37" and "120". This check runs only once trip has
        // been set.
        trip?.let {
            requireView().findViewById<ImageView>(R.id.iv_call)!!.visibility =
                if (it.statusId != "37" && it.statusId != "120") View.VISIBLE else View.GONE
        }
        workerPhone = worker?.phone
    }

    /**
     * The cancel request goes to the activity with this fragment's tripId.
     */
    override fun onCancelSelected() {
        (activity as TrackingActivity).rejectTripRequest(tripId)
    }

    /**
     * Closing the activity also removes this fragment.
     */
    override fun showTripIsRejected() {
        activity?.finish()
    }

    override fun showContactButton(showContactUsButton: Boolean) {
        requireView().findViewById<TextView>(R.id.btn_contact_us)!!.visibility = if (showContactUsButton) View.VISIBLE else View.GONE
    }

    override fun onContactUsSelected() {
        // Opens a dialog listing the presenter's city contacts. The chosen contact's type string
        // decides how its value is used, and any unmatched type is dialed with a "+" prefix.
        CallDialog(presenter.getCityContact(), false, object : CallDialog.OnCallReceiverSelected {
            override fun onSelected(selectedType: CityContact) {
                if (selectedType.type == "CALL_DRIVER_BY_ATS") {
                } else if (selectedType.type == "CONTACT_TYPE_UNKNOWN_TELEGRAM") {
                    if (AndroidUtils.isAppAvailable(requireActivity(), "org.telegram.messenger")) {
                        val url = if (selectedType.value.startsWith("https://t.me/"))
                            selectedType.value.replace("https://t.me/", "@")
                        else selectedType.value
                        val intent = Intent(Intent.ACTION_VIEW, Uri.parse("tg://resolve?domain=${url.removePrefix("@")}"))
                        startActivity(intent)
                    } else {
                        Toast.makeText(requireActivity(), "Telegram не установлен", Toast.LENGTH_SHORT).show()
                    }
                } else if (selectedType.type == "CALL_OFFICE") {
                    // Office numbers are dialed exactly as stored, with no "+" added.
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:${selectedType.value}"))
                    startActivity(intent)
                } else if (selectedType.type == "CONTACT_TYPE_UNKNOWN_WHATSAPP") {
                    // Without WhatsApp installed, the store page for it opens. Otherwise the value
                    // is put into the api.whatsapp.com send link as the phone number.
                    if (!AndroidUtils.isAppAvailable(requireActivity(), "com.whatsapp")) {
                        startActivity(AndroidUtils.getMarketIntent("com.whatsapp"))
                    } else {
                        val uri = Uri.parse("https://api.whatsapp.com/send?phone=${selectedType.value}")
                        val i = Intent(Intent.ACTION_VIEW, uri)
                        startActivity(i)
                    }
                } else if (selectedType.type == "CONTACT_TYPE_UNKNOWN_LINK") {
                    // A link with no app to handle it throws ActivityNotFoundException, which
                    // becomes a long toast.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(selectedType.value)))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(requireContext(), getString(R.string.required_app_for_link), Toast.LENGTH_LONG).show()
                    }
                } else {
                    // A stored value of "12345" dials "tel:+12345".
                    val intent = Intent(Intent.ACTION_DIAL, Uri.parse("tel:+${selectedType.value}"))
                    startActivity(intent)
                }
            }
        }).show(requireActivity().supportFragmentManager)
    }

    /**
     * Order info checking is turned on here and off in onStop, so it runs only while the fragment
     * is started.
     */
    override fun onStart() {
        super.onStart()
        (activity as TrackingActivity).initOrderInfoChecking(true)
    }

    override fun onStop() {
        super.onStop()
        (activity as TrackingActivity).initOrderInfoChecking(false)
    }
}

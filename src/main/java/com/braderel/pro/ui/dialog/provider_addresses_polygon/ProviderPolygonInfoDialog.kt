/*
 * Lets the user choose how to receive an order from one provider: delivery to an address checked
 * against the provider's polygons, or pickup or inside at one of the provider's own addresses
 * picked from a list. The show listener wires the buttons and embeds a map fragment; the map's
 * onMapReady reads the provider id and user coordinates from the arguments and asks the presenter
 * for provider info, and showProviderInfo then opens the start screen. setLayoutState is the one
 * switch between the three screen states, and the presenter holds the shared state (screenState,
 * selectedDeliveryType, selectedAddress, currentAddress, addressList) that the key, click, reverse
 * and marker callbacks branch on. Pressing select reports the chosen point and, for a free-form
 * Address, the id of the first provider address whose polygon contains it, then dismisses.
 */
package com.braderel.pro.ui.dialog.provider_addresses_polygon

import android.app.Dialog
import android.content.DialogInterface
import android.content.Intent
import android.graphics.Color
import android.os.Bundle
import android.util.DisplayMetrics
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.WindowManager
import android.widget.Button
import android.widget.FrameLayout
import android.widget.LinearLayout
import android.widget.TextView

import androidx.constraintlayout.widget.ConstraintLayout
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import androidx.transition.TransitionManager

import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.google.android.material.floatingactionbutton.FloatingActionButton
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.braderel.pro.ui.dialog.provider_addresses_polygon.list.ProviderAddressViewHolder
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.other.maps.MapController
import com.braderel.pro.ui.other.maps.MapFactory
import com.braderel.pro.ui.view.TriangleView
import com.braderel.pro.util.CollectionHelper
import com.braderel.pro.util.show
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.polygon.Point
import com.braderel.pro.util.polygon.PolygonUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDrawableCompat
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show

import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject

/**
 * Acts as the Moxy view, the map fragment's callback and the list item listener at once, so the
 * presenter, the map and the adapter all call back into this one object and change the same root
 * views.
 */
class ProviderPolygonInfoDialog : BottomSheetStyledMvpDialog(),
    MapFactory.MapFragmentCallback,
    ProviderAddressViewHolder.ProviderAddressListener,
    ProviderPolygonInfoView {

    /**
     * Created in the show listener, so it is null before the dialog is shown; every use goes
     * through ?. and map calls made before then, such as in onStart's first run, have no effect.
     */
    private var mapController: MapController? = null

    /**
     * City centre remembered in onMapReady; the start screen moves the camera back here at zoom
     * 9.5, and stays put while this is null because the presenter had no city.
     */
    private var defaultCameraLocation: LatLng? = null

    /**
     * Behaviour of the inner bottom_container, separate from the outer dialog sheet; its
     * peekHeight plus the height of ll_controls is the offset handed to the map.
     */
    private var behaviorContent: BottomSheetBehavior<LinearLayout>? = null
    /**
     * Inflated once on first access and set as the dialog content in setupDialog; every
     * findViewById in this class searches this same tree.
     */
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_provider_polygone_selection, null) as ViewGroup
    }

    /**
     * Filled in onMapReady from the arguments; reading it earlier throws
     * UninitializedPropertyAccessException, and openAutocompleteDialog needs at least two entries
     * in it.
     */
    private lateinit var userCoords: ArrayList<String>

    // Notifies the opener about the selected address
    var listener: OnAddressSelectedListener? = null

    /**
     * The id passed with the point is looked up only when the selection is an Address and falls
     * inside a polygon; otherwise it is null.
     */
    interface OnAddressSelectedListener {
        fun onAddressSelected(address: com.braderel.pro.data.model.base.Point, providerAddressId: String?)
    }

    /**
     * Adds up the first two children of bottom_container, each with its top and bottom margins,
     * e.g. a 120px child with 16px margins and an 80px child with none give 16+16+120+80 = 232. It
     * needs at least two children, and measured heights are only real after a layout pass, which
     * is why the sheet setup calls it from post.
     */
    private fun getPeekHeight(): Int {
        var h = 0
        for (i in 0 until 2) {
            val child = root.findViewById<LinearLayout>(R.id.bottom_container)!!.getChildAt(i)
            val params = child.layoutParams as? ViewGroup.MarginLayoutParams
            h += (params?.topMargin ?: 0) + (params?.bottomMargin ?: 0) + child.measuredHeight
        }
        return h
    }

    // Aligns the pointer with the marker position on screen
    override fun onMarkerPositionReceived(point: android.graphics.Point) {
        // The marker's y divided by the display height gives a 0..1 vertical bias for the pointer,
        // e.g. y = 600 on a 2400px display gives 0.25; nothing happens while the dialog is
        // detached from an activity.
        val activity = activity ?: return
        val scalePercent = point.y / (activity.resources.displayMetrics.heightPixels).toFloat()
        val container = root.findViewById<LinearLayout>(R.id.pointer)
        val layoutParams = container.layoutParams as ConstraintLayout.LayoutParams
        layoutParams.verticalBias = scalePercent
        container.layoutParams = layoutParams
    }

    // Request reverse from map controller
    override fun onReverseRequest(latLng: LatLng) {
        // Map moves resolve to an address only while the user is picking a delivery point; in the
        // start and list screens they are ignored.
        if (presenter.screenState == STATE_MAP_SELECTION) {
            presenter.requestReverse(latLng)
        }
    }

    /**
     * Turns back on the moved-with-reverse flag that the show listener switched off when it
     * created the map.
     */
    override fun unlockMovedWithReverseFlag() {
        mapController?.setMovedWithReverse(true)
    }

    // Sets the initial address
    fun setCurrentAddress(address: BaseAddress) {
        // Stored in the presenter as the fallback that handleDeliveryMode shows when nothing has
        // been selected yet.
        presenter.currentAddress = address
    }

    // Resets the warning markers when the map is touched
    override fun onMotionAction(action: Int) {
        // Only ACTION_DOWN is handled, so a whole drag clears the warning markers once rather than
        // on every move.
        if (action == MotionEvent.ACTION_DOWN) {
            mapController?.resetWarningMarkerList()
        }
    }

    override fun showProviderInfo(provider: Provider?, addressList: List<IHasId>?) {
        // A null provider was not found: there is nothing to choose from.
        if (provider == null) { dismissAllowingStateLoss(); return }
        // Opens the start screen with no delivery type, which shows only the receive-type buttons
        // the presenter lists as available.
        setLayoutState(STATE_ROOT, RECEIVER_TYPE_NONE)
    }

    /**
     * Sets the content and back-key handling here; all view wiring and the map fragment setup wait
     * for the show listener.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        val rootView = root
        dialog.setContentView(rootView)

        dialog.setOnKeyListener { _: DialogInterface, keyCode: Int, event: KeyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) { // react to the back key on release only
                // From either selection screen, back returns to the start screen and redraws all
                // provider markers with no address picked; on the start screen it closes the
                // dialog. Returning true on release keeps the dialog's own back handling from also
                // running, while the press and other keys pass through.
                if (presenter.screenState == STATE_MAP_SELECTION || presenter.screenState == STATE_LIST_SELECTION) {
                    setLayoutState(STATE_ROOT, RECEIVER_TYPE_NONE)
                    mapController?.resetWarningMarkerList()
                    // Repeats the marker reset with null delivery types, the same call that
                    // onStart makes after entering the start screen.
                    mapController?.clearAndPrepareProviderMarkerList(
                        presenter.provider,
                        presenter.addressList as List<ProviderAddress>,
                        "",
                        null
                    )
                } else {
                    dismiss()
                }
                return@setOnKeyListener true
            }
            return@setOnKeyListener false
        }

        dialog.setOnShowListener {
            // The outer sheet is made transparent, kept expanded, neither draggable nor hideable,
            // and sized by setupFullHeight.
            val bottomSheet =
                (dialog as BottomSheetDialog).findViewById<FrameLayout>(R.id.design_bottom_sheet)
            bottomSheet?.let {
                it.setBackgroundColor(Color.TRANSPARENT)
                val behavior = BottomSheetBehavior.from(it)
                behavior.isHideable = false
                behavior.isDraggable = false
                behavior.skipCollapsed = true
                behavior.state = BottomSheetBehavior.STATE_EXPANDED
                setupFullHeight(it)
            }

            // The state is set first so that screenState is map selection before
            // handleDeliveryMode shows the selected or current address.
            rootView.findViewById<Button>(R.id.btn_delivery)!!.setOnClickListener {
                setLayoutState(STATE_MAP_SELECTION, RECEIVER_TYPE_DELIVERY)
                handleDeliveryMode()
            }

            // Pickup and inside both open the list screen; they differ only in the delivery type
            // used to filter the addresses and markers.
            rootView.findViewById<Button>(R.id.btn_pickup)!!.setOnClickListener {
                setLayoutState(STATE_LIST_SELECTION, RECEIVER_TYPE_PICKUP)
            }

            rootView.findViewById<Button>(R.id.btn_inside)!!.setOnClickListener {
                setLayoutState(STATE_LIST_SELECTION, RECEIVER_TYPE_INSIDE)
            }

            // Replaced by the identical listener that changeSelectionButtonPurpose(true) installs,
            // which onStart also calls.
            rootView.findViewById<Button>(R.id.btn_select)!!.setOnClickListener {
                // Stays null when the selection is not an Address or when no polygon contains it.
                var providerAddressId: String? = null
                // If user select address then we need to search selected address as inside some polygon
                if (presenter.selectedAddress is Address) {
                    for (pAddress in presenter.addressList as List<ProviderAddress>) {
                        for (polygon in pAddress.polygons) {
                            if (PolygonUtils.isLocationExistInPolygon(
                                    Point.fromLatLng((presenter.selectedAddress as Address).location), polygon.polygon
                                )
                            ) {
                                providerAddressId = pAddress.addressId
                                // This break leaves only the polygon loop; the check below leaves
                                // the outer loop, so the first provider address in list order that
                                // matches wins.
                                break
                            }
                        }
                        if (providerAddressId != null) {
                            break
                        }
                    }
                }
                // With no selection nothing is reported, but the dialog is still dismissed.
                presenter.selectedAddress?.let {
                    listener?.onAddressSelected(it, providerAddressId)
                }
                dismiss()
            }

            rootView.findViewById<TextView>(R.id.tv_selected_address)!!.setOnClickListener {
                openAutocompleteDialog()
            }
            // Moves the button to the end of its parent's child list so it draws above its
            // siblings.
            rootView.findViewById<FloatingActionButton>(R.id.fab_back)!!.bringToFront()
            // Same branching as the back key, except it closes the dialog with dialog.dismiss().
            rootView.findViewById<FloatingActionButton>(R.id.fab_back)!!.setOnClickListener {
                if (presenter.screenState == STATE_MAP_SELECTION || presenter.screenState == STATE_LIST_SELECTION) {
                    setLayoutState(STATE_ROOT, RECEIVER_TYPE_NONE)
                    mapController?.resetWarningMarkerList()
                    mapController?.clearAndPrepareProviderMarkerList(
                        presenter.provider,
                        presenter.addressList as List<ProviderAddress>,
                        "",
                        null
                    )
                } else {
                    dialog.dismiss()
                }
            }

            // Only visibility depends on the stored greeting; the text is set either way, and
            // setLayoutState later recomputes visibility from the text.
            if (preferencesHelper.getText("GREETING_TITLE").isNullOrEmpty()) {
                rootView.findViewById<TextView>(R.id.tv_title)!!.hide()
            }
            rootView.findViewById<TextView>(R.id.tv_title)!!.text =
                preferencesHelper.getText("GREETING_TITLE")

            val interfaceText = preferencesHelper.getText("GREETING_TEXT")
            if (interfaceText.isNullOrEmpty()) {
                rootView.findViewById<TextView>(R.id.tv_description)!!.hide()
            }
            rootView.findViewById<TextView>(R.id.tv_description)!!.text = interfaceText

            // Built lazily from presenter.addressList on this first access; clicks later swap the
            // items through setItem.
            rootView.findViewById<RecyclerView>(R.id.rv_addresses)!!.adapter = adapter
            // With no item animator, the list redraws without change animations whenever setItem
            // replaces its items.
            rootView.findViewById<RecyclerView>(R.id.rv_addresses)!!.itemAnimator = null
            behaviorContent =
                BottomSheetBehavior.from(rootView.findViewById<LinearLayout>(R.id.bottom_container))

            // Runs after the next layout pass so that getPeekHeight reads measured heights, and
            // the delayed transition animates the resize.
            rootView.findViewById<LinearLayout>(R.id.bottom_container)!!
                .post {
                    behaviorContent?.let {
                        TransitionManager.beginDelayedTransition(
                            rootView.findViewById<LinearLayout>(
                                R.id.bottom_container
                            )
                        )
                        it.peekHeight = getPeekHeight()
                        it.isDraggable = false
                        it.isHideable = false
                        it.skipCollapsed = true
                        it.state = BottomSheetBehavior.STATE_EXPANDED
                    }
                }

            // getPeekHeight is called here directly, before the posted block above has run, so it
            // reads whatever heights are measured at this point.
            mapController = MapFactory.getFragmentMap(
                presenter.profile.map,
                this,
                getPeekHeight(),
                true,
                true
            )
            // Both reverse flags start off; unlockMovedWithReverseFlag later sets the
            // moved-with-reverse flag back on.
            mapController?.setMovedWithReverse(false)
            mapController?.setAutoEnableReverseFlag(false)
            // The map fragment is placed in the child fragment manager under map_factory_root, and
            // onMapReady continues the setup once the map reports it is ready.
            val fragManager = childFragmentManager.beginTransaction()
            fragManager.replace(
                R.id.map_factory_root,
                mapController as Fragment,
                "map_factory_key"
            )
            fragManager.commit()

            val window = dialog.window
            // With ADJUST_PAN the window is shifted rather than resized when the keyboard appears.
            window?.setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_ADJUST_PAN)
        }
    }

    override fun onMapReady() {
        // Both arguments are required and are read only now, once the map exists; a missing key
        // throws IllegalArgumentException.
        val providerId = arguments?.getString(ARG_PROVIDER_ID) ?: throw IllegalArgumentException("Provider id is null")
        userCoords = arguments?.getStringArrayList(ARG_USER_COORDS) ?: throw IllegalArgumentException("Location is null")
        // The presenter loads the provider and answers through showProviderInfo, which opens the
        // start screen.
        presenter.prepareProviderInfo(providerId)

        presenter.getCity()?.let {
            val latLng = LatLng(it.lat, it.lon)
            mapController?.moveCameraToPoint(latLng, addressReverse = false, needProviderMarkerAnimate = false,
                withXOffset = true, zoom = 9.5f)
            defaultCameraLocation = latLng
        }
    }

    /**
     * Acts only on the list screen: it marks just the clicked address as checked, makes it the
     * selection, enables select and draws a label marker. The label is the optional label line,
     * the parsed address, then opening and closing hours, e.g. "Main\n<address>\n09:00-21:00".
     */
    override fun onProviderAddressClick(addressId: String) {
        mapController?.resetWarningMarkerList()
        if (presenter.screenState == STATE_LIST_SELECTION) {
            val addressList = presenter.addressList as List<ProviderAddress>
            for (address in addressList) {
                if (address.addressId == addressId) {
                    for (pAddress in addressList) {
                        pAddress.isChecked = pAddress.addressId == addressId
                    }
                    presenter.selectedAddress = address
                    root.findViewById<Button>(R.id.btn_select)!!.isEnabled = true
                    mapController?.moveCameraToPoint(
                        address.location, addressReverse = false, needProviderMarkerAnimate = true, withXOffset = true)
                    var addressLabel = ""
                    if (address.label.isNotEmpty()) {
                        addressLabel += "${address.label}\n"
                    }
                    addressLabel += "${BusinessUtils.parseAddress(requireContext(), address)}\n" +
                            "${presenter.getWorkingHours(address).first}-${presenter.getWorkingHours(address).second}"

                    mapController?.drawMarkerForm(address.location, addressLabel, STATE_LIST_SELECTION)
                    // Markers are redrawn with the clicked id highlighted and filtered by that
                    // address's own delivery types.
                    mapController?.clearAndPrepareProviderMarkerList(
                        presenter.provider,
                        addressList,
                        addressId,
                        CollectionHelper.convertStringToList(address.deliveryType)
                    )
                    break
                }
            }
            // Re-filtered by the current delivery type so the list redraws the new checked flags;
            // this runs even when no address id matched.
            adapter.setItem(presenter.addressList.filter { CollectionHelper.convertStringToList((it as ProviderAddress).deliveryType).contains(presenter.selectedDeliveryType)})
        }
    }

    override fun getProviderLogo(): String = presenter.getProviderLogo()

    /**
     * Only the first two user coordinates are forwarded, and the autocomplete's map selection and
     * current-location options are turned off.
     */
    private fun openAutocompleteDialog() {
        val bundle = Bundle()
        bundle.putInt("point_num_key", 0)
        bundle.putStringArrayList("user_coords", arrayListOf(userCoords[0], userCoords[1]))
        bundle.putBoolean("show_map_selection", false)
        bundle.putBoolean("show_current_location", false)
        val dialog = AutocompleteDialog.newInstance(bundle)
        dialog.listener = object : AutocompleteDialog.OnAddressSelectedListener {
            // A picked address replaces the selection; handleDeliveryMode validates it against the
            // polygons before the map selection screen is entered, since it does not read
            // screenState.
            override fun onAddressSelected(address: Address, index: Int) {
                mapController?.resetWarningMarkerList()
                presenter.selectedAddress = address
                handleDeliveryMode()
                setLayoutState(STATE_MAP_SELECTION, RECEIVER_TYPE_DELIVERY)
            }
        }
        // Shown on the activity's fragment manager, not this dialog's child manager.
        dialog.show(requireActivity().supportFragmentManager)
    }

    /**
     * The state and delivery type go into the presenter first, because the key, click and reverse
     * handlers branch on presenter.screenState and selectedDeliveryType.
     */
    private fun setLayoutState(state: Int, deliveryType: String) {
        val layout = root

        presenter.screenState = state
        presenter.selectedDeliveryType = deliveryType

        // The presenter's list is used as provider addresses; every branch below filters or draws
        // it by deliveryType.
        val addressList = presenter.addressList as List<ProviderAddress>

        mapController?.drawProviderAddress(
            presenter.provider,
            addressList,
            deliveryType,
            true)
        // All markers are redrawn with no address highlighted, filtered by the new delivery type.
        mapController?.clearAndPrepareProviderMarkerList(
            presenter.provider,
            addressList,
            "",
            CollectionHelper.convertStringToList(deliveryType)
        )

        // Select shows only outside the start screen; each receive-type button shows only on the
        // start screen and only when the presenter lists that type as available.
        layout.findViewById<Button>(R.id.btn_select)!!.visibility =
            if (state == STATE_ROOT) View.GONE else View.VISIBLE
        layout.findViewById<Button>(R.id.btn_inside)!!.visibility =
            if (state == STATE_ROOT && presenter.availableReceiveTypeList.contains(RECEIVER_TYPE_INSIDE))
                View.VISIBLE else View.GONE
        layout.findViewById<Button>(R.id.btn_pickup)!!.visibility =
            if (state == STATE_ROOT && presenter.availableReceiveTypeList.contains(
                    RECEIVER_TYPE_PICKUP))
                View.VISIBLE else View.GONE
        layout.findViewById<Button>(R.id.btn_delivery)!!.visibility =
            if (state == STATE_ROOT && presenter.availableReceiveTypeList.contains(RECEIVER_TYPE_DELIVERY))
                View.VISIBLE else View.GONE

        layout.findViewById<LinearLayout>(R.id.ll_controls)!!.apply {
            // The weight sum equals the number of visible buttons, e.g. 2 on the start screen with
            // delivery and pickup available, and 1 in either selection screen where only select
            // shows.
            weightSum = listOf(
                layout.findViewById<Button>(R.id.btn_select),
                layout.findViewById<Button>(R.id.btn_inside),
                layout.findViewById<Button>(R.id.btn_pickup),
                layout.findViewById<Button>(R.id.btn_delivery)
            ).filter { it.visibility == View.VISIBLE }.size.toFloat()
        }

        when(state) {
            STATE_ROOT -> layout.findViewById<TextView>(R.id.tv_title)!!.text =
                preferencesHelper.getText("GREETING_TITLE")
            STATE_MAP_SELECTION -> layout.findViewById<TextView>(R.id.tv_title)!!.text =
                getString(R.string.title_address)
            else -> layout.findViewById<TextView>(R.id.tv_title)!!.text =
                getString(R.string.select_address)
        }
        // Hidden whenever the chosen title text is empty, which covers an unset greeting on the
        // start screen.
        layout.findViewById<TextView>(R.id.tv_title)!!.visibility =
            if (layout.findViewById<TextView>(R.id.tv_title)!!.text.isNullOrEmpty()) View.GONE else View.VISIBLE

        when(state) {
            STATE_MAP_SELECTION -> {
                layout.findViewById<FloatingActionButton>(R.id.fab_back)!!.show()
                layout.findViewById<RecyclerView>(R.id.rv_addresses)!!.hide()
                layout.findViewById<TextView>(R.id.tv_description)!!.hide()
                layout.findViewById<TextView>(R.id.tv_selected_address)!!.show()
                // Posted so the map offset uses heights measured after this layout change.
                layout.findViewById<LinearLayout>(R.id.bottom_container)!!.post {
                    mapController?.setOffset(
                        (behaviorContent?.peekHeight ?: 0) + layout.findViewById<LinearLayout>(R.id.ll_controls)!!.measuredHeight)
                }
            }
            STATE_LIST_SELECTION -> {
                // The pointer belongs to map selection; showAddress makes it visible again.
                layout.findViewById<LinearLayout>(R.id.pointer)!!.visibility = View.GONE
                layout.findViewById<FloatingActionButton>(R.id.fab_back)!!.show()
                layout.findViewById<RecyclerView>(R.id.rv_addresses)!!.show()
                layout.findViewById<TextView>(R.id.tv_description)!!.hide()
                layout.findViewById<TextView>(R.id.tv_selected_address)!!.hide()

                adapter.setItem(addressList.filter {
                    CollectionHelper.convertStringToList(it.deliveryType).contains(deliveryType)
                })
                // Select is enabled only if an address is already chosen; returning to the start
                // screen clears the selection, so a new list visit starts disabled.
                layout.findViewById<Button>(R.id.btn_select)!!.isEnabled = presenter.selectedAddress != null
            }
            else -> {
                layout.findViewById<LinearLayout>(R.id.pointer)!!.visibility = View.GONE
                // Restores the normal select listener, in case an unauthorised user had it turned
                // into sign-up.
                changeSelectionButtonPurpose(true)
                layout.findViewById<FloatingActionButton>(R.id.fab_back)!!.hide()
                layout.findViewById<Button>(R.id.btn_select)!!.isEnabled = true

                // Leaving a selection screen drops the chosen address and the presenter's selected
                // pairs, then moves the camera back to the city.
                presenter.selectedAddress = null
                presenter.resetSelectedPairList()

                defaultCameraLocation?.let {
                    mapController?.moveCameraToPoint(it, addressReverse = false, needProviderMarkerAnimate = true,
                        withXOffset = true, zoom = 9.5f)
                }

                layout.findViewById<RecyclerView>(R.id.rv_addresses)!!.hide()
                layout.findViewById<TextView>(R.id.tv_description)!!.show()
                layout.findViewById<TextView>(R.id.tv_selected_address)!!.hide()

                layout.findViewById<LinearLayout>(R.id.bottom_container)!!
                    .post {
                        mapController?.setOffset(
                            (behaviorContent?.peekHeight ?: 0) +
                                    layout.findViewById<LinearLayout>(
                                        R.id.ll_controls
                                    )!!.measuredHeight
                        )
                    }
            }
        }
    }

    /**
     * Shows the selected address, or else the current address, which then becomes the selection;
     * with neither, nothing happens. An address outside every polygon turns select into sign-up
     * for an unauthorised user and disables it for an authorised one, while an address inside one
     * restores select and enables it.
     */
    fun handleDeliveryMode() {
        val layout = root
        presenter.selectedAddress?.let {
            if (!presenter.checkIfAddressExistInPolygon(it)) {
                if (!presenter.profile.authorized) {
                    changeSelectionButtonPurpose(false)
                } else {
                    layout.findViewById<Button>(R.id.btn_select)!!.isEnabled = false
                }
            } else {
                changeSelectionButtonPurpose(true)
                layout.findViewById<Button>(R.id.btn_select)!!.isEnabled = true
            }
            mapController?.moveCameraToPoint(it.location, addressReverse = false, needProviderMarkerAnimate = true, withXOffset = true)
            showAddress(it)
        } ?: run {
            presenter.currentAddress?.let {
                if (!presenter.checkIfAddressExistInPolygon(it)) {
                    if (!presenter.profile.authorized) {
                        changeSelectionButtonPurpose(false)
                    } else {
                        layout.findViewById<Button>(R.id.btn_select)!!.isEnabled = false
                    }
                } else {
                    changeSelectionButtonPurpose(true)
                    layout.findViewById<Button>(R.id.btn_select)!!.isEnabled = true
                }
                presenter.selectedAddress = it
                mapController?.moveCameraToPoint(it.location, addressReverse = false, needProviderMarkerAnimate = true, withXOffset = true)
                showAddress(it)
            }
        }
    }

    /**
     * Requires a non-null address; the !! throws NullPointerException on null. It shows the
     * pointer, writes the address without the city and hands the location to the presenter's
     * marker handling.
     */
    override fun showAddress(address: BaseAddress?) {
        val layout = root
        layout.findViewById<LinearLayout>(R.id.pointer)!!.visibility = View.VISIBLE
        layout.findViewById<TextView>(R.id.tv_selected_address)!!.text =
            BusinessUtils.parseAddress(layout.context, address!!, withCity = false)
        presenter.handleLocationMarker(address.location)
    }

    override fun showMarkerState(isEnabled: Boolean) {
        // Enabled uses the filled marker background and marker colours; disabled uses the stroked
        // background and content colours, with the triangle matching the background.
        val markerBackground = if (isEnabled) {
            R.drawable.bg_polygon_selection_marker
        } else {
            R.drawable.bg_polygon_selection_marker_stroked
        }
        root.findViewById<TextView>(R.id.tv_marker)!!.background = root.context.getDrawableCompat(
            markerBackground
        )
        root.findViewById<TextView>(R.id.tv_marker)!!.setTextColor(root.context.getColorFromAttr(
            if (isEnabled) R.attr.map_marker_text else R.attr.content_text))
        root.findViewById<TriangleView>(R.id.triangle)!!.changeColor(root.context.getColorFromAttr(
            if (isEnabled) R.attr.map_marker_bg else R.attr.content_stroke))
    }

    override fun showMarkerText(text: String?) {
        root.findViewById<TextView>(R.id.tv_marker)!!.text = text
    }

    /**
     * Applies the same polygon and authorisation rules as handleDeliveryMode to a reverse-geocoded
     * selection, but leaves the camera where it is.
     */
    override fun handleReverse() {
        presenter.selectedAddress?.let {
            if (!presenter.checkIfAddressExistInPolygon(it)) {
                if (!presenter.profile.authorized) {
                    changeSelectionButtonPurpose(false)
                } else {
                    root.findViewById<Button>(R.id.btn_select)!!.isEnabled = false
                }
            } else {
                changeSelectionButtonPurpose(true)
                root.findViewById<Button>(R.id.btn_select)!!.isEnabled = true
            }
            showAddress(it)
        }
    }

    /**
     * True sets the select text and a listener identical to the one in the show listener. False
     * turns the button into sign-up, which opens LoginActivity with back allowed while the dialog
     * stays open; onStart then restores select and refreshes the profile.
     */
    private fun changeSelectionButtonPurpose(change: Boolean) {
        val layout = root
        if (change) {
            layout.findViewById<Button>(R.id.btn_select)!!.text = getString(R.string.button_select)
            layout.findViewById<Button>(R.id.btn_select)!!.setOnClickListener {
                var providerAddressId: String? = null
                // If user select address then we need to search selected address as inside some polygon
                if (presenter.selectedAddress is Address) {
                    for (pAddress in presenter.addressList as List<ProviderAddress>) {
                        for (polygon in pAddress.polygons) {
                            if (PolygonUtils.isLocationExistInPolygon(
                                    Point.fromLatLng((presenter.selectedAddress as Address).location), polygon.polygon
                                )
                            ) {
                                providerAddressId = pAddress.addressId
                                break
                            }
                        }
                        if (providerAddressId != null) {
                            break
                        }
                    }
                }
                presenter.selectedAddress?.let {
                    listener?.onAddressSelected(it, providerAddressId)
                }
                dismiss()
            }
        } else {
            layout.findViewById<Button>(R.id.btn_select)!!.text = getString(R.string.menu_sign_up)
            layout.findViewById<Button>(R.id.btn_select)!!.setOnClickListener {
                val intent = Intent(requireActivity(), LoginActivity::class.java)
                intent.putExtra("arg_allow_back_action", true)
                startActivity(intent)
                mapController?.resetWarningMarkerList()
            }
        }
    }

    /**
     * Lets the list's view holders read opening hours through the presenter.
     */
    override fun getWorkingHours(address: ProviderAddress): Pair<String, String> {
        return presenter.getWorkingHours(address)
    }

    /**
     * Unlike onProviderAddressClick, this works in any screen state and filters the markers by the
     * current delivery type instead of the address's own types. The hours are joined with a spaced
     * dash.
     */
    override fun onItemClick(item: IHasId) {
        val address = item as ProviderAddress
        mapController?.resetWarningMarkerList()
        mapController?.moveCameraToPoint(address.location, addressReverse = false, needProviderMarkerAnimate = true,
            withXOffset = true, zoom = 9.5f)
        var addressLabel = ""
        if (address.label.isNotEmpty()) {
            addressLabel += "${address.label}\n"
        }
        val addressTime = presenter.getWorkingHours(address).first + " – " + presenter.getWorkingHours(address).second
        addressLabel += "${BusinessUtils.parseAddress(root.context, address, false)}\n" +
                addressTime
        mapController?.drawMarkerForm(address.location, addressLabel, STATE_LIST_SELECTION)
        val addressList = presenter.addressList as List<ProviderAddress>
        mapController?.clearAndPrepareProviderMarkerList(
            presenter.provider,
            addressList,
            address.addressId,
            listOf(presenter.selectedDeliveryType)
        )
        for (pAddress in addressList) {
            pAddress.isChecked = pAddress.addressId == address.addressId
        }
        presenter.selectedAddress = address
        root.findViewById<Button>(R.id.btn_select)!!.isEnabled = true
        adapter.setItem(addressList.filter { CollectionHelper.convertStringToList(it.deliveryType).contains(presenter.selectedDeliveryType)})
    }

    private val adapter: BaseItemsAdapter by lazy {
        BaseItemsAdapter(
            presenter.addressList,
            this
        )
    }

    /**
     * Resolved from Koin inside the Moxy delegate, so Moxy controls the presenter's lifetime and
     * it keeps the shared screen state.
     */
    val presenter: ProviderPolygonInfoPresenter by moxyPresenter {
        getKoin().get<ProviderPolygonInfoPresenter>()
    }

    private val preferencesHelper: PreferencesHelper by inject()

    /**
     * Every start, including the return from LoginActivity, resets to the start screen, restores
     * the select button and refreshes the profile so that the authorised check sees any new login.
     */
    override fun onStart() {
        super.onStart()
        setLayoutState(STATE_ROOT, RECEIVER_TYPE_NONE)
        mapController?.clearAndPrepareProviderMarkerList(
            presenter.provider,
            presenter.addressList as List<ProviderAddress>,
            "",
            null
        )
        changeSelectionButtonPurpose(true)
        presenter.refreshProfile()
    }

    /**
     * Warning markers are cleared whenever the dialog is paused.
     */
    override fun onPause() {
        super.onPause()
        mapController?.resetWarningMarkerList()
    }

    /**
     * Sets the sheet to the display height minus one fifteenth, using integer division, e.g. 2400
     * - 2400/15 = 2240px.
     */
    private fun setupFullHeight(bottomSheet: View) {
        val displayMetrics = DisplayMetrics()
        requireActivity().windowManager.defaultDisplay.getMetrics(displayMetrics)
        val height = displayMetrics.heightPixels - displayMetrics.heightPixels / 15
        val layoutParams = bottomSheet.layoutParams
        layoutParams.height = height
        bottomSheet.layoutParams = layoutParams
    }

    companion object {
        private const val ARG_PROVIDER_ID = "provider_id"
        private const val ARG_USER_COORDS = "user_coords"

        private const val RECEIVER_TYPE_NONE = ""
        /**
         * Matched against the presenter's available receive types and against each address's
         * deliveryType list.
         */
        private const val RECEIVER_TYPE_DELIVERY = "delivery"
        private const val RECEIVER_TYPE_PICKUP = "pickup"
        private const val RECEIVER_TYPE_INSIDE = "inside"

        /**
         * Values stored in presenter.screenState; every key, click and reverse handler branches on
         * them.
         */
        const val STATE_ROOT = 0
        const val STATE_MAP_SELECTION = 1
        const val STATE_LIST_SELECTION = 2

        /**
         * The bundle must hold the provider_id string and the user_coords string list that
         * onMapReady reads; because the key constants are private, callers use the literal keys.
         */
        fun newInstance(bundle: Bundle): ProviderPolygonInfoDialog {
            val dialog =
                ProviderPolygonInfoDialog()
            dialog.arguments = bundle
            return dialog
        }
    }

}

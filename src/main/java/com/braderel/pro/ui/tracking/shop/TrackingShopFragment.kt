/*
 * Shows a shop order's tracking screen: a map fragment from MapFactory behind a lockable bottom
 * sheet holding order status, contacts, product photos and the cart summary. onViewCreated reads
 * the order id and number from the hosting TrackingActivity, wires the views and the sheet, and
 * only then calls presenter.init. After that the presenter fills the screen through the
 * TrackingShopView callbacks such as showOrderTracking, showCartData and showRating. Heights
 * measured inside View.post blocks set the sheet's peek height and the map's offset, so map
 * content stays visible above the sheet. onStart and onStop switch the activity's order info
 * checking on and off with the fragment's started state.
 */
package com.braderel.pro.ui.tracking.shop

import android.Manifest
import android.content.ActivityNotFoundException
import android.content.Intent
import android.graphics.Rect
import android.net.Uri
import android.os.Bundle
import android.view.View
import android.widget.FrameLayout
import android.widget.Toast
import androidx.core.view.isGone
import androidx.core.view.isInvisible
import androidx.core.view.isVisible
import androidx.fragment.app.Fragment
import androidx.recyclerview.widget.RecyclerView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.model.tenant.CityContact
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.ui.dialog.call.CallDialog
import com.braderel.pro.ui.dialog.cart_list.CartListFragmentDialog
import com.braderel.pro.ui.dialog.review.ReviewDialog
import com.braderel.pro.ui.other.maps.MapController
import com.braderel.pro.ui.other.maps.MapFactory
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.tracking.TrackingInterface
import com.braderel.pro.ui.tracking.shop.list.ProductImageAdapter
import com.braderel.pro.ui.view.behavior.LockableBottomSheetBehavior
import com.braderel.pro.util.AndroidUtils
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.hasSomePermissions
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDp
import com.braderel.pro.util.ui.getDrawableCompat
import com.braderel.pro.util.ui.onClick
import com.braderel.pro.util.ui.UiUtils
import kotlinx.android.synthetic.main.fragment_tracking_shop.*
import kotlinx.android.synthetic.main.fragment_tracking_shop.view.*
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

/**
 * Implements TrackingShopView for the presenter, MapFragmentCallback for the map and
 * TrackingInterface for the hosting activity; it must be hosted by TrackingActivity, because
 * several methods cast activity to it.
 */
class TrackingShopFragment : MvpAppCompatFragment(R.layout.fragment_tracking_shop), TrackingShopView, MapFactory.MapFragmentCallback, TrackingInterface {

    /**
     * Built lazily through Koin's get the first time moxyPresenter asks for it.
     */
    val presenter by moxyPresenter { get<TrackingShopPresenter>() }
    private lateinit var orderId: String
    private var mapController: MapController? = null
    /**
     * Only the adapter's starting list; the real photos arrive through setItems in
     * showOrderTracking, whose parameter of the same name shadows this field.
     */
    private var imageList: List<Pair<String, String>> = emptyList()
    private var behaviorContent: LockableBottomSheetBehavior<FrameLayout>? = null
    private var productPhotoAdapter: ProductImageAdapter? = null
    /**
     * Keeps the last cart dialog so a second tap does not open another copy while one is showing.
     */
    private var dialogCardList: CartListFragmentDialog? = null
    /**
     * Cached by showCurrentLocation; while still null, btn_location does nothing.
     */
    private var currentLocation: LatLng? = null


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        productPhotoAdapter = ProductImageAdapter(imageList)
        requireView().rv_photo.adapter = productPhotoAdapter

        // The cast throws ClassCastException if the fragment is placed in any other activity.
        orderId = (activity as TrackingActivity).orderId
        val orderNumber = (activity as TrackingActivity).orderNumber

        // With orderNumber "125" the title becomes the order label plus " №125"; an empty number
        // leaves just the label, and showCartData may replace it later.
        tv_title.text =
            if (orderNumber.isNotEmpty())
                getString(R.string.order) + " №" + (orderNumber)
            else
                getString(R.string.order)

        val spaceVerticalMax = resources.getDimensionPixelSize(R.dimen.space_medium_m)
        val spaceVertical = resources.getDimensionPixelSize(R.dimen.space_medium_ml)
        val spaceHorizontal = resources.getDimensionPixelSize(R.dimen.space_large_s)

        // Outer items get the wide horizontal margin, inner ones the smaller gap
        rv_photo.addItemDecoration(object : RecyclerView.ItemDecoration() {
            override fun getItemOffsets(outRect: Rect, view: View, parent: RecyclerView, state: RecyclerView.State) {
                val position = parent.getChildAdapterPosition(view)
                // With no adapter this is -1, which no child position matches, so the right offset
                // stays 0.
                val lastPosition = (productPhotoAdapter?.itemCount ?: 0) - 1
                // For three photos: item 0 gets spaceHorizontal on the left, items 1 and 2 get
                // spaceVertical, and item 2 also gets spaceHorizontal on the right; a single photo
                // gets spaceHorizontal on both sides.
                outRect.left = if (position == 0) spaceHorizontal else spaceVertical
                outRect.right = if (position == lastPosition) spaceHorizontal else 0
                outRect.top = spaceVerticalMax
                outRect.bottom = spaceVerticalMax
            }
        })
        // Shown only when the presenter has contacts and the stored "SHOW_CALL_BUTTON" text equals
        // "0"; showContactButton can override this later.
        btn_contact_us.isVisible =
            presenter.cityContact.isNotEmpty() && presenter.preferencesHelper.getText(
            "SHOW_CALL_BUTTON"
        ) == "0"
        btn_contact_us.setOnClickListener { onContactUsSelected() }

        btn_chat.isGone = true
        btn_location.onClick {
            currentLocation?.let { showCurrentLocation(it) }
        }

        btn_cancel_order.isGone = true
        btn_cancel_order.onClick {
            onCancelSelected()
        }


        // The cast requires the layout to declare LockableBottomSheetBehavior on bottom_container,
        // which gives the swipeEnabled and maxHeight used below.
        behaviorContent = BottomSheetBehavior.from(requireView().bottom_container) as LockableBottomSheetBehavior
        behaviorContent?.isHideable = false
        behaviorContent?.setSkipCollapsed(true)
        // Together with skipCollapsed this leaves the sheet moving mainly between its peek height
        // and fully expanded.
        behaviorContent?.setHalfExpandedRatio(0.01f)
        behaviorContent?.addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {

            // Records whether the last slide reached the very top; onSlide updates it before the
            // settled state is reported.
            var toolbarVisible = true

            override fun onStateChanged(bottomSheet: View, newState: Int) {
                // When the sheet ends at the top, the toolbar shows, the back button loses its
                // elevation and the sheet turns flat with content_bg (0 if the context is gone);
                // otherwise the toolbar hides, elevation becomes 16 and the rounded drawable is
                // used.
                if (newState == BottomSheetBehavior.STATE_SETTLING || newState == BottomSheetBehavior.STATE_EXPANDED) {
                    requireView().toolbar_layout.isInvisible = !toolbarVisible
                    if (toolbarVisible) {
                        (activity as TrackingActivity).setBackButtonElevation(0f)
                        requireView().bottom_container.setBackgroundColor(context?.getColorFromAttr(R.attr.content_bg)
                            ?: 0)
                    } else {
                        (activity as TrackingActivity).setBackButtonElevation(16f)
                        requireView().bottom_container.background =
                            context?.getDrawableCompat(R.drawable.bg_bottom_sheet_content)
                    }
                }
                // For STATE_SETTLING both blocks run and this one wins, so the flat color remains
                // only once STATE_EXPANDED is reached.
                if (newState == BottomSheetBehavior.STATE_DRAGGING || newState == BottomSheetBehavior.STATE_SETTLING) {
                    requireView().bottom_container.background =
                        context?.getDrawableCompat(R.drawable.bg_bottom_sheet_content)
                }

            }

            override fun onSlide(bottomSheet: View, slideOffset: Float) {
                // Exact comparison: only an offset of exactly 1.0f counts as fully expanded.
                toolbarVisible = slideOffset == 1.0f
            }
        })

        // Posted so content_top has been measured; with content_top at 200px and a density of 2,
        // the peek height is 260px.
        content_top.post {
            behaviorContent?.peekHeight = requireView().content_top.measuredHeight + 30.getDp()
            // The expanded sheet stops below the toolbar, which holds the back button, instead of going under it.
            behaviorContent?.maxHeight = requireView().height - UiUtils.getToolbarHeight(requireContext())
            // Makes the sheet re-lay out with the new peek and maximum heights.
            requireView().bottom_container.requestLayout()
        }

        // Called last because the presenter's callbacks write into the views and the sheet set up
        // above.
        presenter.init(orderId)
    }

    override fun onCancelSelected() {}

    /**
     * Each contact type string has its own branch that returns; CALL_DRIVER_BY_ATS does nothing,
     * and any type not listed falls through to the dialer at the end.
     */
    override fun onContactUsSelected() {
        val callDialog = CallDialog(
            presenter.cityContact,
            false,
            object : CallDialog.OnCallReceiverSelected {
            override fun onSelected(selectedType: CityContact) {
                if (selectedType.type == "CALL_DRIVER_BY_ATS")
                    return

                if (selectedType.type == "CONTACT_TYPE_UNKNOWN_WHATSAPP") {
                    // If the app's package is missing, the market intent for that package opens
                    // instead.
                    if (!AndroidUtils.isAppAvailable(requireContext(), "com.whatsapp")) {
                        startActivity(AndroidUtils.getMarketIntent("com.whatsapp"))
                    } else {
                        val uri = Uri.parse("https://api.whatsapp.com/send?phone=${selectedType.value}")
                        startActivity(Intent(Intent.ACTION_VIEW, uri))
                    }
                    return
                }

                if (selectedType.type == "CONTACT_TYPE_UNKNOWN_VIBER") {
                    if (!AndroidUtils.isAppAvailable(requireContext(), "com.viber.voip")) {
                        startActivity(AndroidUtils.getMarketIntent("com.viber.voip"))
                    } else {
                        val intent = Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse("viber://add?number=${selectedType.value}")
                        ).apply {
                            setPackage("com.viber.voip")
                        }
                        startActivity(intent)
                    }
                    return
                }

                if (selectedType.type == "CALL_OFFICE") {
                    // ACTION_DIAL only opens the dialer with the number filled in, so no call
                    // permission is needed.
                    startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${selectedType.value}")))
                    return
                }

                if (selectedType.type ==  "CONTACT_TYPE_UNKNOWN_TELEGRAM") {
                    if (!AndroidUtils.isAppAvailable(requireActivity(), "org.telegram.messenger")) {
                        Toast.makeText(requireActivity(), "Telegram не установлен", Toast.LENGTH_SHORT).show()
                    } else {
                        // t.me links are turned into "@name", then a leading "@" is dropped
                        var value = selectedType.value
                        if (value.startsWith("https://t.me/")) {
                            value = value.replace("https://t.me/", "@")
                        }
                        val completeName = "tg://resolve?domain=${value.removePrefix("@")}"
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(completeName)))
                    }
                    return
                }

                if (selectedType.type ==  "CONTACT_TYPE_UNKNOWN_LINK") {
                    // Only this branch catches ActivityNotFoundException, since an arbitrary link
                    // may have no app that can open it.
                    try {
                        startActivity(Intent(Intent.ACTION_VIEW, Uri.parse(selectedType.value)))
                    } catch (e: ActivityNotFoundException) {
                        Toast.makeText(requireContext(), getString(R.string.required_app_for_link), Toast.LENGTH_LONG).show()
                    }
                    return
                }

                // Fallback for every other type: the value is dialled as a phone number.
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${selectedType.value}")))
            }
        })
        callDialog.show(requireActivity().supportFragmentManager)
    }

    /**
     * The offset is the combined height of content_top and btn_block; the map then replaces the
     * activity's fragment_container through the activity's fragment manager under the tag
     * "map_factory_key".
     */
    override fun configMap(mapType: Int, isVisible : Boolean) {
        val offset = requireView().content_top.measuredHeight + requireView().btn_block.measuredHeight
        mapController = MapFactory.getFragmentMap(mapType, this@TrackingShopFragment,offset,true , false)
        // The controller is cast to Fragment, so MapFactory has to return a Fragment here.
        activity?.supportFragmentManager
            ?.beginTransaction()
            ?.replace(R.id.fragment_container, mapController as Fragment, "map_factory_key")
            ?.commit()
    }

    /**
     * With the map hidden, swiping is locked and the sheet is forced open; with it shown, the map
     * offset is measured again after layout.
     */
    override fun showMap(isVisible: Boolean) {
        behaviorContent?.swipeEnabled = isVisible
        if (!isVisible) {
            behaviorContent?.state = BottomSheetBehavior.STATE_EXPANDED
        } else {
            content_top.post {
                val offset = requireView().content_top.measuredHeight + requireView().btn_block.measuredHeight
                mapController?.setOffset(offset)
            }
        }
    }

    override fun showOrderTracking(
        orderStatus: String,
        orderTime: String?,
        phone: String,
        payment: String,
        isDelivery: Boolean,
        address: String,
        imageList: List<Pair<String, String>>,
        addressList: List<Address>
    ) {
        tv_order_time.isVisible = orderTime != null
        tv_order_time.setText(orderTime.toString())
        tv_phone.setText(phone)
        tv_payment.setText(BusinessUtils.getPaymentLabel(requireContext(), payment))

        val trackingActivity = requireActivity() as TrackingActivity
        // The map's own location marker is enabled from the result of hasSomePermissions for
        // coarse and fine location.
        val hasLocationPermission = trackingActivity.hasSomePermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION)
        mapController?.setShowCurrentLocation(hasLocationPermission)
        mapController?.setAddressList(addressList)
        // Points are redrawn only after the new address list is set.
        mapController?.onUpdatePoints(needAddressReverse = false)

        // Delivery orders and pickup orders use different labels for the address field.
        if (isDelivery) {
            l_address.hint = getString(R.string.title_address)
        } else {
            l_address.hint = getString(R.string.address)
        }

        tv_address.setText(address)
        productPhotoAdapter?.setItems(imageList)

        // Two status steps: "completed" and "rejected" enable the right step with the accept or
        // cancelled icon, and any other status keeps the left step active and the right one
        // disabled.
        if (orderStatus == "completed") {
            if (payment == "CARD")
                // For completed card payments the stored order's pan is replaced by the card
                // label; if the presenter has no order, this does nothing.
                presenter.order?.pan = getString(R.string.payment_type_card)
            img_left.isEnabled = false
            img_right.isEnabled = true
            img_right.setImageDrawable(trackingActivity.getDrawableCompat(R.drawable.selector_status_accept))
            status_right.text = getString(R.string.status_delivered)
            status_left.setTextColor(requireActivity().getColorFromAttr(R.attr.content_stroke))
            status_right.setTextColor(requireActivity().getColorFromAttr(R.attr.content_text))
        } else
            if (orderStatus == "rejected") {
                img_left.isEnabled = false
                img_right.isEnabled = true
                img_right.setImageDrawable(trackingActivity.getDrawableCompat(R.drawable.selector_status_cancelled))
                status_right.text = getString(R.string.status_rejected)
                status_left.setTextColor(requireActivity().getColorFromAttr(R.attr.content_stroke))
                status_right.setTextColor(requireActivity().getColorFromAttr(R.attr.content_text))
            } else {
                img_left.isEnabled = true
                img_left.setImageDrawable(trackingActivity.getDrawableCompat(R.drawable.selector_status_accept))
                img_right.isEnabled = false
                status_right.text = getString(R.string.status_delivered)
                status_left.setTextColor(requireActivity().getColorFromAttr(R.attr.content_text))
                status_right.setTextColor(requireActivity().getColorFromAttr(R.attr.content_stroke))
            }

        // After layout, these values replace the ones set in onViewCreated: the map offset is
        // content_top plus 20dp, the peek height is content_top plus 28dp, and then gestures are
        // updated.
        content_top.post {
            mapController?.setOffset(requireView().content_top.measuredHeight + 20.getDp())
            behaviorContent?.peekHeight = requireView().content_top.measuredHeight + 28.getDp()
            handleGestureAllowed()
        }
    }

    override fun showCurrentLocation(location: LatLng) {
        // Stored so btn_location can move the camera back here later.
        currentLocation = location
        mapController?.showCurrentLocation(location, isPointFromUserInput = false, moveProviderCamera = true, changeAnchor = true)
    }

    private fun handleGestureAllowed(){
        // activity is checked before requireActivity so the call cannot throw while the fragment
        // is detached; map gestures are allowed only with a location permission.
        mapController?.setGesturesEnabled(activity != null && requireActivity().hasSomePermissions(
            Manifest.permission.ACCESS_COARSE_LOCATION,
            Manifest.permission.ACCESS_FINE_LOCATION
        ))
    }

    override fun showRating(rating: Int?, orderId: String) {
        // The rating panel is hidden once a rating exists; the listener is attached only when the
        // order is still unrated.
        requireView().l_rating.isGone = rating != null

        if (rating == null) {
            // The lambda's rating is the bar's new Float value and shadows the outer parameter;
            // each change opens a ReviewDialog.
            requireView().l_rating.rb_review.setOnRatingBarChangeListener { _, rating, _ ->
                ReviewDialog(
                    orderId, rating, object : ReviewDialog.OnOrderRatedListener {
                        override fun onOrderRated(success: Boolean) {
                            // The panel hides after any result, whether success is true or false.
                            requireView().l_rating.isGone = true
                        }
                    }
                ).show(requireActivity().supportFragmentManager)
            }
        }

    }

    override fun showCartData(
        cartCost: String,
        cartList: List<CartItem>,
        tariffName: String,
        deliveryCost: String,
        deliveryType: String,
        summaryCost: String,
        orderNumber : String
    ) {
        // For three items the quantity string uses the plural form for 3, followed by the
        // normalized total and the presenter's currency.
        requireView().tv_cart_summary.text =
            "${requireActivity().resources.getQuantityString(R.plurals.product, cartList.size, cartList.size)}, ${RoundUtils.normalizeCost(summaryCost)} ${presenter.currency}"

        requireView().tv_cart_summary.setOnClickListener {
            // The dialog gets the cart values from this call; a later showCartData call replaces
            // the click listener with newer values.
            if (dialogCardList.isNotShowing()) {
                val dialog = CartListFragmentDialog(
                    cartCost,
                    cartList,
                    tariffName,
                    deliveryCost,
                    deliveryType,
                    summaryCost,
                    currency = presenter.currency
                )
                dialogCardList = dialog
                dialog.show(requireActivity().supportFragmentManager)
            }
        }

        // An empty number keeps the title set in onViewCreated.
        if (orderNumber.isNotEmpty()) {
            tv_title.text = getString(R.string.order) + " №" + (orderNumber)
        }
    }

    override fun showOrderInfo(orderInfo: OrderInfo) {
        // The order info goes straight back to the presenter, which decides what to show next.
        presenter.handleOrder(orderInfo)
    }

    override fun showOrder(order: Order) {
        (activity as TrackingActivity).order = order
        mapController?.setOrder(order)
    }

    override fun showCar(car: Car?) {
        mapController?.showCarInOrder(car)
    }

    override fun showContactButton(showContactUsButton: Boolean) {
        btn_contact_us.isVisible = showContactUsButton
    }

    /**
     * Order info checking is on only while the fragment is started, and onStop turns it off.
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

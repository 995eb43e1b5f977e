/*
 * Renders the order-creation step of a taxi order inside StepOrderActivity and turns taps on its
 * rows into dialogs whose listeners write changes back through the activity and the presenter. The
 * host activity holds the order, tariff and address list. onViewCreated seeds the presenter with
 * them, wires every row and builds the time picker last. The presenter then redraws rows through
 * the OrderCreationView callbacks, and the checkout button routes by tariff type to the shop
 * screen, the login screen or order creation. While the presenter reports processing,
 * initCheckingOrderInfo polls for order info every 5 seconds on the main looper until it is told
 * to stop, and it can then hand off to tracking.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import android.annotation.SuppressLint
import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.os.Build
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.os.SystemClock
import android.provider.Settings
import android.text.Spannable
import android.text.SpannableString
import android.text.style.ForegroundColorSpan
import android.view.MotionEvent
import android.view.View
import android.view.ViewTreeObserver
import android.view.ViewTreeObserver.OnGlobalLayoutListener
import android.widget.Button
import android.widget.ImageView
import android.widget.TextView
import android.widget.Toast
import androidx.annotation.ColorInt
import androidx.appcompat.widget.AppCompatEditText
import androidx.constraintlayout.widget.ConstraintLayout
import androidx.core.content.ContextCompat
import androidx.core.os.bundleOf
import com.github.jjobes.slidedatetimepicker.SlideDateTimePicker
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.CarModel
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.dialog.OpenTariffLinkDialog
import com.braderel.pro.ui.dialog.address_selection.AddressSelectionDialog
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.braderel.pro.ui.dialog.carfilter.CarFilterDialog
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.ui.dialog.connectivity_dialog.HasNoConnectionDialog
import com.braderel.pro.ui.dialog.order_comment.OrderCommentDialog
import com.braderel.pro.ui.dialog.passenger.SelectPassengerDialog
import com.braderel.pro.ui.dialog.promocode.PromoCodeDialog
import com.braderel.pro.ui.dialog.quantity_selection.QuantitySelectionDialog
import com.braderel.pro.ui.dialog.warning.WarningDialog
import com.braderel.pro.ui.dialog.wishes.OrderWishesDialog
import com.braderel.pro.ui.login.LoginActivity
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity
import com.braderel.pro.ui.payment.PaymentDialog
import com.braderel.pro.ui.shop.ShopRootActivity
import com.braderel.pro.util.DateTimeListener
import com.braderel.pro.util.DateUtils
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.getDrawableCompat
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import java.util.Calendar
import java.util.Date
import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

/**
 * The row listeners below are touch listeners that return true for every event and never call
 * performClick, which is the lint check this annotation suppresses.
 */
@SuppressLint("ClickableViewAccessibility")
class OrderCreationFragment : MvpAppCompatFragment(R.layout.fragment_order_creation), OrderCreationView {

    /**
     * Moxy creates the presenter through this lambda, which resolves an OrderCreationPresenter
     * from Koin. The methods below treat its order, tariff, profile and addressList as the current
     * state of the form.
     */
    val presenter by moxyPresenter { get<OrderCreationPresenter>() }

    /**
     * Each dialog field keeps the last instance opened. The open methods build a new dialog only
     * when isNotShowing() is true for the stored reference, so repeated taps do not stack copies
     * of the same dialog.
     */
    private var autocompleteDialog: AutocompleteDialog? = null
    private var paymentTypeDialog: PaymentDialog? = null
    private var commentDialog: OrderCommentDialog? = null
    private var passengerDialog: SelectPassengerDialog? = null
    private var quantitySelectionDialog: QuantitySelectionDialog? = null
    private var carFilterDialog: CarFilterDialog? = null
    private var wishesDialog: OrderWishesDialog? = null
    private var confirmationDialog: ConfirmationDialog? = null
    private var addressSelectionDialog: AddressSelectionDialog? = null
    private var tariffLinkDialog: OpenTariffLinkDialog? = null
    /**
     * Unlike the other dialog fields this one is not private. showOrderSummaryData forwards promo
     * results to it while it is visible.
     */
    var dialogPromo: PromoCodeDialog? = null
    private var dialogError: HasNoConnectionDialog? = null

    /**
     * Handler and runnable for the order-info polling loop started by initCheckingOrderInfo. Both
     * stay null until processing is first reported, and onDestroyView removes the pending
     * runnable.
     */
    private var handlerOrderInfo: Handler? = null
    private var runnableOrderInfo: Runnable? = null

    /**
     * Assigned by tuneTimePicker at the end of onViewCreated. The supply row's click handler shows
     * it, so it has to be built before that row can be tapped.
     */
    private lateinit var timePicker: SlideDateTimePicker

    /**
     * Optional second line for the destination row. When it is non-empty, it replaces the city for
     * two addresses and is shown under the stop count for three or more.
     */
    private var costingData = String()


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // A hard cast: if the host is not StepOrderActivity this throws ClassCastException. The
        // later methods use as? and return quietly instead.
        val activity = activity as StepOrderActivity

        // The presenter is seeded from the activity's order, tariff and addresses on every view
        // creation. The address list is copied into a new MutableList before it is handed over.
        presenter.init(activity.order(), activity.tariff(), activity.addressList().toMutableList())

        val btnCheckout: Button = view.findViewById(R.id.btn_checkout)
        // Checkout is debounced so a double tap cannot run handleButton twice. The tariff is read
        // from the presenter at click time, not when the listener is wired.
        btnCheckout.setOnClickListener(debouncedClick {
            handleButton(presenter.tariff)
        })

        // Only ACTION_UP acts. Returning true consumes every event, so nothing else on this row
        // receives the touch.
        requireView().findViewById<TextView>(R.id.tv_payment_type)
            .setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    if (presenter.order.comment.isNotEmpty()) {
                        // A tap counts as hitting the end icon when its x lands within twice
                        // the icon's width of the row's right edge; index 2 of compoundDrawables
                        // is the right-hand slot. While the comment is non-empty, such a tap
                        // clears the payment type through the activity, and any other tap opens
                        // the payment dialog.
                        if (event.x >= (requireView().findViewById<TextView>(R.id.tv_payment_type).width - (requireView().findViewById<TextView>(R.id.tv_payment_type).compoundDrawables[2].bounds.width() * 2))) {
                            // Clearing goes through the activity, which returns the updated Order.
                            // Storing that Order in the presenter and calling showOrder keeps the
                            // presenter state and the row text in step.
                            val order = activity.updatePaymentType("")
                            presenter.order = order
                            showOrder(order)
                        } else {
                            openPaymentTypeDialog()
                        }
                    } else {
                        openPaymentTypeDialog()
                    }
                }
                true
            }

        // Same hit test as the payment row. With a comment present, a tap near the end edge clears
        // it through the activity and redraws; any other tap opens the comment dialog.
        requireView().findViewById<TextView>(R.id.tv_comment).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (presenter.order.comment.isNotEmpty()) {
                    // Example: a row 600 px wide with a 24 px end icon gives a threshold of 600 -
                    // 48 = 552, so a tap at x 552 or more clears the comment.
                    if (event.x >= (requireView().findViewById<TextView>(R.id.tv_comment).width - (requireView().findViewById<TextView>(R.id.tv_comment).compoundDrawables[2].bounds.width() * 2))) {
                        val order = activity.updateOrderComment("")
                        presenter.order = order
                        showOrder(order)
                    } else {
                        openCommentDialog()
                    }
                } else {
                    openCommentDialog()
                }
            }
            true
        }

        // The friend row tests for a passenger instead of comment text. Clearing passes null to
        // updateOrderPassenger and redraws from the Order it returns.
        requireView().findViewById<TextView>(R.id.tv_order_for_friend).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (presenter.order.passenger != null) {
                    if (event.x >= (requireView().findViewById<TextView>(R.id.tv_order_for_friend).width - (requireView().findViewById<TextView>(R.id.tv_order_for_friend).compoundDrawables[2].bounds.width() * 2))) {
                        val order = activity.updateOrderPassenger(null)
                        presenter.order = order
                        showOrder(order)
                    } else {
                        openPassengerDialog()
                    }
                } else {
                    openPassengerDialog()
                }
            }
            true
        }

        // Car-filter state lives in the presenter, not in the Order. When any models are checked,
        // an end-edge tap resets the checked list and restores the plain label and arrow icon
        // directly, without a presenter callback.
        requireView().findViewById<TextView>(R.id.tv_car_filter).setOnTouchListener { _, event ->
            if (event.action == MotionEvent.ACTION_UP) {
                if (!presenter.isCarFilerSizeEmpty()) {
                    if (event.x >= (requireView().findViewById<TextView>(R.id.tv_car_filter).width - (requireView().findViewById<TextView>(R.id.tv_car_filter).compoundDrawables[2].bounds.width() * 2))) {
                        presenter.resetCheckedCarModelList()
                        requireView().findViewById<TextView>(R.id.tv_car_filter)
                            .text = getString(R.string.filter_by_car_model)
                        requireView().findViewById<TextView>(R.id.tv_car_filter)
                            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                                null,
                                null,
                                ContextCompat.getDrawable(
                                    requireContext(),
                                    R.drawable.arrow_next
                                ),
                                null
                            )
                    } else {
                        openCarFilterDialog()
                    }
                } else {
                    openCarFilterDialog()
                }
            }
            true
        }


        requireView().findViewById<TextView>(R.id.tv_wishes).setOnClickListener(onWishesClicked)

        // Shows the picker built by tuneTimePicker. Its chosen time reaches TimePickerListener
        // through DateTimeListener.
        requireView().findViewById<ConstraintLayout>(R.id.cl_supply).setOnClickListener {
            timePicker.show()
        }

        // Passing the current list size as the index asks the autocomplete dialog for a new point
        // after the last one, with no starting label.
        requireView().findViewById<ImageView>(R.id.ic_add_address).setOnClickListener {
            openAutocompleteDialog("", presenter.addressList.size)
        }

        requireView().findViewById<ImageView>(R.id.ic_comments).setOnTouchListener { v, event ->
            openCommentDialog()
            return@setOnTouchListener true
        }


        // Edits the pickup: index 0 with its current label prefilled. This reads addressList[0]
        // directly, so the list must hold at least the pickup.
        requireView().findViewById<TextView>(R.id.tv_search_address).setOnClickListener {
            openAutocompleteDialog(presenter.addressList[0].label, 0)
        }

        // A new PromoCodeDialog is created on every debounced tap and kept in dialogPromo, where
        // showOrderSummaryData can reach it.
        requireView().findViewById<TextView>(R.id.tv_promo_code)
            .setOnClickListener(debouncedClick {
                dialogPromo = PromoCodeDialog("PROMO_TYPE_ORDER_PROMO", PromoCodeUpdateListener(
                    this,
                    activity
                ))
                dialogPromo?.show(activity.supportFragmentManager, null)
            })

        // Works on a copy of the presenter's list. With more than one address, the selection
        // dialog gets every point after the pickup plus the pickup's location. With only the
        // pickup, the tap goes straight to autocomplete for point 1.
        requireView().findViewById<TextView>(R.id.tv_add_address).setOnClickListener {
            val addressList = presenter.addressList.toMutableList()
            if (addressList.size > 1) {
                if (addressSelectionDialog.isNotShowing()) {
                    addressSelectionDialog =
                        AddressSelectionDialog(
                            addressList.subList(1, addressList.size),
                            addressList[0].location,
                            true,
                            AddressSelectionListener(
                                addressList,
                                activity,
                                this@OrderCreationFragment
                            )
                        )
                    addressSelectionDialog!!.show(
                        activity.supportFragmentManager
                    )
                }
            } else {
                openAutocompleteDialog("", 1)
            }
        }

        // Built last so the presenter already holds the order whose time seeds the picker.
        tuneTimePicker()

    }

    override fun onDestroyView() {
        // The polling runnable reposts itself, so removing its pending callback here ends the
        // loop. Otherwise it would keep calling the presenter after the view is destroyed.
        runnableOrderInfo?.let { handlerOrderInfo?.removeCallbacks(it) }
        super.onDestroyView()
    }

    // Ignores repeated clicks that come within 400 ms of the last handled one.
    private fun debouncedClick(action: () -> Unit) = object : View.OnClickListener {
        private var lastClickTime = 0L

        override fun onClick(v: View) {
            // Example: clicks at 1000 ms and 1300 ms run the action once, because 300 < 400 and
            // the rejected click does not move lastClickTime. A third click at 1450 ms is 450 ms
            // after the last handled click, so it runs. elapsedRealtime is unaffected by
            // wall-clock changes.
            val now = SystemClock.elapsedRealtime()
            if (now - lastClickTime < 400L) return
            lastClickTime = now
            action()
        }
    }

    /**
     * Builds the date-time picker with an initial date, a one-month upper bound and accent-colored
     * indicator and lines. The chosen value passes through DateTimeListener, which is given the
     * profile, into TimePickerListener.
     */
    private fun tuneTimePicker() {
        val activity = activity as? StepOrderActivity ?: return
        var orderData: Date? = null
        val orderStringTime = presenter.order.orderTime
        if (orderStringTime.isNotEmpty()) {
            // The stored order time is parsed with the profile. A null result is treated like an
            // empty time below.
            orderData = DateUtils.getFakeTimeFromString(orderStringTime, presenter.profile)
        }

        // The fallback start is ten minutes from now. For example, opening the picker at 14:00
        // proposes 14:10.
        if (orderStringTime.isEmpty() || orderData == null) {
            val calendar = Calendar.getInstance()
            calendar.time = Date()
            calendar.add(Calendar.MINUTE, 10)
            orderData = calendar.time
        }

        // The upper bound is one calendar month from the current moment.
        val calMax = Calendar.getInstance()
        calMax.time = Date()
        calMax.add(Calendar.MONTH, 1)
        val maxDate = calMax.time

        // The accent color is resolved from the theme and written as hex. Its first two hex
        // digits, the alpha byte, are dropped before parsing, so the picker gets an opaque color:
        // 0xFF3366CC becomes "ff3366cc", then "3366cc", then #3366cc.
        timePicker =
            SlideDateTimePicker.Builder(requireActivity().supportFragmentManager)
                .setListener(DateTimeListener(presenter.profile, TimePickerListener(activity, this)))
                .setInitialDate(orderData)
                .setIs24HourTime(true)
                .setNotShowNow(false)
                .setMaxDate(maxDate)
                .setIndicatorColor(
                        Color.parseColor(
                            "#${
                                Integer.toHexString(
                                    requireActivity().getColorFromAttr(
                                        R.attr.accent_bg
                                    )
                                ).substring(2)
                            }"
                        )
                )
                .setLineColor(
                        Color.parseColor(
                            "#${
                                Integer.toHexString(
                                    requireActivity().getColorFromAttr(
                                        R.attr.accent_bg
                                    )
                                ).substring(2)
                            }"
                        )
                )
                .build(requireActivity())
    }

    /**
     * Declared as a property so it can be passed as a listener in onViewCreated. It opens the
     * wishes dialog for the current tariff id, guarded like the other dialogs.
     */
    private val onWishesClicked = View.OnClickListener {
        val tariffId = presenter.tariff.tariffId
        if (wishesDialog.isNotShowing()) {
            wishesDialog = OrderWishesDialog(tariffId, OrderWishesUpdateListener(this))
            wishesDialog!!.show(requireActivity().supportFragmentManager)
        }
    }

    /**
     * Routes the checkout tap. Missing required options stop everything with a snackbar. After
     * that the tariff type picks the path, and for ordinary tariffs the profile's authorization
     * and the tariff's address rule decide between a toast, login or createOrder.
     */
    fun handleButton(tariff: Tariff) {
        val activity = activity as? StepOrderActivity ?: return
        val profile = presenter.profile
        if (presenter.checkRequiredOptions()) {
            UiUtils.showSnackBar(
                getString(R.string.required_options),
                requireActivity()
            )
        } else {
            if (tariff.tariffType == Tariff.TARIFF_TYPE_BOAT){
            } else if (tariff.tariffType == Tariff.TARIFF_TYPE_SHOP) {
                // Shop tariffs open ShopRootActivity for the tariff's provider with no transition
                // animation. The loading state shown first is switched back to Success after 300
                // ms on the main looper, without waiting for any result from the shop screen.
                activity.showScreenState(ScreenState.Loading)
                val intent = Intent(activity, ShopRootActivity::class.java)
                intent
                    .putExtra("provider_id", tariff.providerId)
                    .putExtra("is_load_provider_required", true)
                    .putExtra("shop_screen_caller", "shop_screen_caller_map")

                startActivity(intent)
                activity.overridePendingTransition(0, 0)
                Handler(Looper.getMainLooper()).postDelayed({
                    activity.showScreenState(ScreenState.Success())
                }, 300)
            } else if (tariff.tariffType == Tariff.TARIFF_TYPE_LINK) {
            } else {
                if (profile.authorized) {
                    if (tariff.allowOfferPrice || tariff.tariffType == Tariff.TARIFF_TYPE_QUANTITATIVE) {
                    } else {
                        // "two_points" tariffs need the pickup plus at least one more point. With
                        // a size of 1 or less, a short toast is shown instead of creating the
                        // order.
                        if (tariff.addressCount == "two_points" && presenter.addressList.size <= 1) {
                            Toast.makeText(
                                activity,
                                getString(R.string.error_required_at_least_two_points),
                                Toast.LENGTH_SHORT
                            ).show()
                        } else {
                            // createOrder receives null for its two middle arguments, plus the
                            // tariff's prepaymentRequired flag.
                            presenter.createOrder(
                                activity,
                                null,
                                null,
                                tariff.prepaymentRequired
                            )
                        }
                    }
                } else {
                    // Unauthorized users are sent to LoginActivity with back navigation allowed.
                    // Request code 2320 is matched in onActivityResult, where RESULT_OK refreshes
                    // the profile.
                    Toast.makeText(
                        activity,
                        getString(R.string.auth_required),
                        Toast.LENGTH_LONG
                    ).show()
                    startActivityForResult(
                        Intent(
                            activity,
                            LoginActivity::class.java
                        ).putExtra("arg_allow_back_action", true),
                        2320)
                }

            }
        }
    }


    /**
     * Redraws the payment, promo, comment and friend rows from an Order. A filled row becomes two
     * HTML lines: the label in the theme's content_text color and the value in content_stroke. An
     * unfilled row shows only its label.
     */
    override fun showOrder(order: Order) {
        val activity = activity ?: return

        @ColorInt val contentText = activity.getColorFromAttr( R.attr.content_text)
        @ColorInt val contentStroke = activity.getColorFromAttr( R.attr.content_stroke)
        // One icon choice, keyed on the comment being non-empty, is applied to both the payment
        // and comment rows. That is the same condition both rows' touch handlers test.
        val colorIcon = if (order.comment.isNotEmpty()) R.drawable.close_gray else R.drawable.arrow_next

        val commentText = if (order.comment.isNotEmpty())
            UiUtils.fromHtml("<font color='$contentText'>" +
                    activity.getString(R.string.comment_to_order) + "</font><br>" +
                    "<font color='$contentStroke'>" + order.comment + "</font>")
        else
            activity.getString(R.string.comment_to_order)

        // The payment value is built from the profile's paymentType via
        // BusinessUtils.getPaymentLabel.
        requireView().findViewById<TextView>(R.id.tv_payment_type).text = UiUtils.fromHtml(
            "<font color='$contentText'>${activity.getString(R.string.payment_type)} </font><br>" +
            "<font color='$contentStroke'>" +
            "${BusinessUtils.getPaymentLabel(requireActivity(), presenter.profile.paymentType, true, presenter.profile)}" +
            "</font>"
        )

        requireView().findViewById<TextView>(R.id.tv_payment_type)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                null, null,
                activity.getDrawableCompat( colorIcon), null
            )

        // promo?.isNotEmpty() == true treats both a null and an empty promo as absent, leaving
        // just the prompt.
        requireView().findViewById<TextView>(R.id.tv_promo_code).text = if (order.promo?.isNotEmpty() == true)
            UiUtils.fromHtml("<font color='$contentText'>" + activity.getString(R.string.enter_promo_code) +
                " </font><br><font color='$contentStroke'>" + order.promo + "</font>")
        else
            activity.getString(R.string.enter_promo_code)

        requireView().findViewById<TextView>(R.id.tv_comment).text = commentText

        requireView().findViewById<TextView>(R.id.tv_comment)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                activity.getDrawableCompat( colorIcon),
                null
            )

        // A passenger shows as name then lastName on the second line with a close icon. A null
        // passenger shows the prompt with an arrow, matching the friend row's touch test.
        val passenger = order.passenger

        val colorIconFriend: Int = if (passenger != null) R.drawable.close_gray else R.drawable.arrow_next

        val orderForFriend: CharSequence = if (passenger != null)
            UiUtils.fromHtml("<font color='$contentText'>" +
                    activity.getString(R.string.order_for_other_client) + " </font><br>" +
                    "<font color='$contentStroke'>" + passenger.name + " " + passenger.lastName + "</font>")
        else
            activity.getString(R.string.order_for_other_client)

        requireView().findViewById<TextView>(R.id.tv_order_for_friend).text = orderForFriend

        requireView().findViewById<TextView>(R.id.tv_order_for_friend)
            .setCompoundDrawablesRelativeWithIntrinsicBounds(
                null,
                null,
                activity.getDrawableCompat( colorIconFriend),
                null
            )
    }

    /**
     * Shows or hides the wishes row and its divider together. When they are hidden, the row's text
     * and icon are left as they were.
     */
    override fun showTariffOptionsAllowed(allowed: Boolean, hasSelectedOptions: Boolean) {
        requireView().findViewById<TextView>(R.id.tv_wishes).visibility =
            if (allowed) View.VISIBLE else View.GONE

        requireView().findViewById<View>(R.id.dv_wishes).visibility =
            if (allowed) View.VISIBLE else View.GONE

        if (allowed) handleWishesSelected(hasSelectedOptions)
    }

    /**
     * Fills the tariff header, then the car-filter row from the presenter's checked list. It hides
     * the divider for shop and link tariffs and starts a price request only when the first address
     * is filled in.
     */
    override fun showTariff(tariff: Tariff) {
        requireView().findViewById<TextView>(R.id.tv_bg_tariff_name).text = tariff.tariffName
        requireView().findViewById<TextView>(R.id.tv_bg_tariff_desc).text = tariff.description

            // Glide shows the placeholder drawable while loading and a separate product
            // placeholder if the icon fails to load.
            GlideApp.with(requireActivity()).load(tariff.tariffIcon)
                .placeholder(activity?.getDrawableCompat(R.drawable.placeholder))
                .error(R.drawable.shop_product_image_placeholder)
                .into(requireView().findViewById<ImageView>(R.id.iv_bg_tariff_img))

        showCarFilterList(presenter.isCarFilerSizeEmpty())


        if (tariff.tariffType == Tariff.TARIFF_TYPE_SHOP || tariff.tariffType == Tariff.TARIFF_TYPE_LINK) {
            requireView().findViewById<View>(R.id.other_divider).hide()
        } else {
            requireView().findViewById<View>(R.id.other_divider).show()
        }

        val addressList = presenter.addressList
        // No cost request runs for an empty list or an empty pickup.
        if (addressList.isNotEmpty()) {
            if (!addressList[0].isAddressEmpty()) {
                startCostRequest()
            }
        }
    }

    /**
     * isEmpty true means no car models are checked. When some are, the row shows the label, then
     * the except text plus the checked names, with a close icon that the touch handler treats as
     * reset.
     */
    private fun showCarFilterList(isEmpty: Boolean) {
        @ColorInt val contentText = activity?.getColorFromAttr(R.attr.content_text)
        @ColorInt val contentStroke = activity?.getColorFromAttr(R.attr.content_stroke)
        if (!isEmpty) {
            requireView().findViewById<TextView>(R.id.tv_car_filter)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(requireContext(), R.drawable.close_gray),
                    null
                )
            requireView().findViewById<TextView>(R.id.tv_car_filter).text =
                UiUtils.fromHtml(
                    "<font color='$contentText'>" +
                            getString(R.string.filter_by_car_model) +
                            "</font><br>" +
                            "<font color='$contentStroke'>" +
                            getString(R.string.except) +
                            " " + presenter.getCheckedCarModelNames() +
                            "</font>"
                )
            // The line count is known only after layout, so a one-shot global-layout listener
            // trims the text. It removes itself first because assigning new text triggers another
            // layout pass.
            requireView().findViewById<TextView>(R.id.tv_car_filter).viewTreeObserver
                .addOnGlobalLayoutListener(object : ViewTreeObserver.OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        requireView().findViewById<TextView>(R.id.tv_car_filter).viewTreeObserver.removeOnGlobalLayoutListener(
                            this
                        )

                        // Text past two lines is trimmed. getLineEnd(1) is the index just past the
                        // second line; text from the end of the label up to one before that index
                        // is kept, less its last four characters, plus an ellipsis. Example: a
                        // second line ending at 60 and a label of length 20 keep characters 20 to
                        // 58 minus four.
                        if (requireView().findViewById<TextView>(R.id.tv_car_filter).lineCount > 2) {
                            val lineEndIndex =
                                requireView().findViewById<TextView>(R.id.tv_car_filter).layout.getLineEnd(
                                    1
                                )

                            val lastLineString = requireView().findViewById<TextView>(R.id.tv_car_filter).text.subSequence(
                                getString(R.string.filter_by_car_model).length,
                                lineEndIndex - 1
                            )
                                .toString()
                            val newLastLineString =
                                lastLineString.subSequence(0, lastLineString.length - 4)
                                    .toString() + "..."
                            requireView().findViewById<TextView>(R.id.tv_car_filter).text =
                                UiUtils.fromHtml(
                                    "<font color='$contentText'>" +
                                            getString(R.string.filter_by_car_model) +
                                            "</font><br>" +
                                            "<font color='$contentStroke'>" +
                                            newLastLineString +
                                            "</font>"
                                )
                        }
                    }
                })


        } else {
            requireView().findViewById<TextView>(R.id.tv_car_filter)
                .setCompoundDrawablesRelativeWithIntrinsicBounds(
                    null,
                    null,
                    ContextCompat.getDrawable(requireContext(), R.drawable.arrow_next),
                    null
                )
            requireView().findViewById<TextView>(R.id.tv_car_filter).text =
                getString(R.string.filter_by_car_model)
        }
    }

    /**
     * Renders the pickup row and the destination row from the list, and changes nothing for an
     * empty list. The destination row depends on the tariff's address rule and on the number of
     * points.
     */
    override fun updateAddressBlock(addressList: List<Address>) {
        val activity = getActivity() ?: return

        @ColorInt val contentText = activity.getColorFromAttr( R.attr.content_text)
        @ColorInt val contentStroke = activity.getColorFromAttr( R.attr.content_stroke)

        if (addressList.isEmpty()) return

        // FAKE points keep their label as is. Other points get the house appended when the label
        // lacks it, e.g. label "Oak St" and house "7" give "Oak St, 7". An empty house is always
        // contained, so the label stays unchanged.
        val address1Label: String? = if (addressList[0].useType == "FAKE") {
            addressList[0].label
        } else if (!addressList[0].label.contains(addressList[0].house)) {
            "${addressList[0].label}, ${addressList[0].house}"
        } else {
            addressList[0].label
        }
        // FAKE and GPS points drop the city and show the label with a trailing newline, leaving an
        // empty second line. Other points color the label with content_text and the newline plus
        // city with content_stroke.
        if (addressList[0].useType == "FAKE" || addressList[0].isGps) {
            requireView().findViewById<TextView>(R.id.tv_search_address).text =
                "$address1Label\n"
        } else {
            val address1 = SpannableString(address1Label + "\n" + addressList[0].city)
            address1.setSpan(
                ForegroundColorSpan(contentText),
                0,
                address1Label?.length ?: 0,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            address1.setSpan(
                ForegroundColorSpan(contentStroke),
                address1Label?.length ?: 0,
                address1.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )

            requireView().findViewById<TextView>(R.id.tv_search_address).text = address1
        }

        val tariff = presenter.tariff

        // A one_only tariff without offer pricing hides the whole destination block: the row, its
        // icon, the connector and the add button. Offer-price tariffs keep the block even when
        // limited to one address.
        requireView().findViewById<TextView>(R.id.tv_add_address).visibility =
            if (tariff.addressCount == "one_only" && !tariff.allowOfferPrice) View.GONE else View.VISIBLE
        requireView().findViewById<ImageView>(R.id.ic_last_address).visibility =
            if (tariff.addressCount == "one_only" && !tariff.allowOfferPrice) View.GONE else View.VISIBLE
        requireView().findViewById<View>(R.id.vertical_view).visibility =
            if (tariff.addressCount == "one_only" && !tariff.allowOfferPrice) View.GONE else View.VISIBLE


        if (tariff.addressCount == "one_only" && !tariff.allowOfferPrice) {
            requireView().findViewById<ImageView>(R.id.ic_add_address).hide()
        } else {
            requireView().findViewById<ImageView>(R.id.ic_add_address).apply {
                // The add button appears only once a destination exists, meaning two or more
                // points. With just the pickup, the destination row itself opens autocomplete.
                visibility = if (addressList.size > 1) View.VISIBLE else View.GONE
            }

            // Destination text by point count: 1 shows the prompt; 2 shows the second address over
            // costingData or its city; 3 or more shows the stop count. For example, 4 points give
            // 3 with the plural from R.plurals.stops, over costingData when it is present.
            when (addressList.size) {
                1 -> {
                    requireView().findViewById<TextView>(R.id.tv_add_address).text =
                        getString(R.string.specify_destination_address) + "\n"
                }
                2 -> {
                    val address2Label: String? = if (!addressList[1].label.contains(addressList[1].house)) {
                        "${addressList[1].label}, ${addressList[1].house}"
                    } else {
                        addressList[1].label
                    }
                    val secondLine = costingData.ifEmpty {
                        addressList[1].city
                    }
                    val address2 = SpannableString(address2Label + "\n" + secondLine)
                    address2.setSpan(
                        ForegroundColorSpan(contentText),
                        0,
                        address2Label?.length ?: 0,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    address2.setSpan(
                        ForegroundColorSpan(contentStroke),
                        address2Label?.length ?: 0,
                        address2.length,
                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                    )
                    requireView().findViewById<TextView>(R.id.tv_add_address).text = address2
                    // Same one-shot layout check as showCarFilterList, but here the first visual
                    // line is trimmed: text up to one before getLineEnd(0), less four characters,
                    // plus an ellipsis, with secondLine kept below.
                    requireView().findViewById<TextView>(R.id.tv_add_address).viewTreeObserver
                        .addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
                            override fun onGlobalLayout() {
                                requireView().findViewById<TextView>(R.id.tv_add_address).viewTreeObserver
                                    .removeOnGlobalLayoutListener(this)
                                if (requireView().findViewById<TextView>(R.id.tv_add_address).lineCount > 2) {
                                    val lineEndIndex =
                                        requireView().findViewById<TextView>(R.id.tv_add_address).layout
                                            .getLineEnd(0)
                                    val firstLineString =
                                        requireView().findViewById<TextView>(R.id.tv_add_address).text
                                            .subSequence(0, lineEndIndex - 1).toString()
                                    val newLastLineString =
                                        firstLineString.subSequence(0, firstLineString.length - 4)
                                            .toString() + "..."

                                    val address2n = SpannableString("$newLastLineString\n$secondLine")
                                    address2n.setSpan(
                                        ForegroundColorSpan(contentText),
                                        0,
                                        newLastLineString.length,
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                    address2n.setSpan(
                                        ForegroundColorSpan(contentStroke),
                                        newLastLineString.length,
                                        address2n.length,
                                        Spannable.SPAN_INCLUSIVE_INCLUSIVE
                                    )
                                    requireView().findViewById<TextView>(R.id.tv_add_address).text =
                                        address2n
                                }
                            }
                        })
                }
                else -> {
                    val stops = resources.getQuantityString(R.plurals.stops, addressList.size - 1)
                    if (costingData.isEmpty()) {
                        requireView().findViewById<TextView>(R.id.tv_add_address).text = "${addressList.size - 1} $stops\n"
                    } else {
                        val addresses = "${addressList.size - 1} $stops"
                        val address3 = SpannableString("$addresses\n$costingData")
                        address3.setSpan(
                            ForegroundColorSpan(contentText),
                            0,
                            addresses.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        address3.setSpan(
                            ForegroundColorSpan(contentStroke),
                            addresses.length,
                            address3.length,
                            Spannable.SPAN_INCLUSIVE_INCLUSIVE
                        )
                        requireView().findViewById<TextView>(R.id.tv_add_address).text = address3
                    }
                }
            }
        }
    }

    /**
     * Price requests go through the presenter with the current activity. Nothing runs once the
     * fragment is detached.
     */
    fun startCostRequest() {
        val activity = activity ?: return
        val count = presenter.addressList.size
        presenter.orderPriceRequest(activity)
    }

    /**
     * With processing true, polls the presenter for order info at once and then every 5 seconds,
     * replacing any earlier loop on a new main-looper Handler. With processing false, a running
     * loop is stopped, and if shouldStartTracking is set, checked car models are reset before
     * tracking starts. If no loop was ever started, false does nothing.
     */
    override fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean) {
        if (processing) {
            if (runnableOrderInfo != null && handlerOrderInfo != null)
                handlerOrderInfo?.removeCallbacks(runnableOrderInfo!!)

            runnableOrderInfo = Runnable {
                presenter.requestOrderInfo()
                // The runnable reposts itself through the field, so the chain continues until
                // removeCallbacks runs on this handler.
                handlerOrderInfo?.postDelayed(runnableOrderInfo!!, 5 * 1000)
            }
            handlerOrderInfo = Handler(Looper.getMainLooper()).apply {
                post(runnableOrderInfo!!)
            }
        } else if (handlerOrderInfo != null || runnableOrderInfo != null) {
            if (runnableOrderInfo != null && handlerOrderInfo != null)
                handlerOrderInfo?.removeCallbacks(runnableOrderInfo!!)

            if (shouldStartTracking) {
                presenter.resetAllCheckedCarModelList()
                presenter.startTracking()
            }
        }
    }

    /**
     * Shows one non-cancelable retry dialog at a time. The left button dismisses it and calls
     * listener.onRepeat; the right button dismisses it and opens connectivity settings.
     */
    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        if (dialogError.isNotShowing()) {
            val title = getString(R.string.error_connecting_internet)
            val btnLeft = getString(R.string.button_repeat)
            val btnRight = getString(R.string.button_to_settings)

            dialogError = HasNoConnectionDialog(title, btnLeft, btnRight, object: HasNoConnectionDialog.DialogActionListener {
                override fun onLeftClick() {
                    dialogError?.dialog?.dismiss()
                    listener.onRepeat()
                }

                override fun onRightClick() {
                    dialogError?.dialog?.dismiss()
                    // From Android 10 (API 29) the connectivity settings panel is opened for
                    // result with code 5251. Older versions open data-roaming settings and switch
                    // the screen state back to Success right away.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q) {
                        startActivityForResult(
                            Intent(Settings.Panel.ACTION_INTERNET_CONNECTIVITY),
                            5251
                        )
                    } else {
                        startActivity(
                            Intent(
                                Settings.ACTION_DATA_ROAMING_SETTINGS
                            )
                        )
                        showScreenState(ScreenState.Success())
                    }
                }
            })

            dialogError?.setCancelable(false)
            dialogError?.show(requireActivity().supportFragmentManager)
        }
    }

    /**
     * Draws the wishes row. With options selected, it shows the wishes label over the option names
     * in two colors with a close icon; otherwise it shows the wishes_offer text with an arrow.
     * Text past two lines is trimmed after layout as in showCarFilterList, measuring from the
     * wishes label's length.
     */
    fun handleWishesSelected(hasSelectedOptions: Boolean) {
        val activity = activity ?: return
        @ColorInt val contentText = activity.getColorFromAttr( R.attr.content_text)
        @ColorInt val contentStroke = activity.getColorFromAttr( R.attr.content_stroke)
        val colorIcon = if (hasSelectedOptions) R.drawable.close_gray else R.drawable.arrow_next

        requireView().findViewById<TextView>(R.id.tv_wishes).setCompoundDrawablesRelativeWithIntrinsicBounds(
            null, null,
            activity.getDrawableCompat( colorIcon), null
        )

        if (hasSelectedOptions) {
            val options = getString(R.string.wishes)
            val optionsName = presenter.getTariffOptionNames(presenter.tariff.tariffId)

            val wishesText = SpannableString(options + "\n" + optionsName)
            wishesText.setSpan(
                ForegroundColorSpan(contentText),
                0,
                options.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            wishesText.setSpan(
                ForegroundColorSpan(contentStroke),
                options.length,
                wishesText.length,
                Spannable.SPAN_INCLUSIVE_INCLUSIVE
            )
            requireView().findViewById<TextView>(R.id.tv_wishes).text = wishesText

            requireView().findViewById<TextView>(R.id.tv_wishes).viewTreeObserver
                .addOnGlobalLayoutListener(object : OnGlobalLayoutListener {
                    override fun onGlobalLayout() {
                        requireView().findViewById<TextView>(R.id.tv_wishes).viewTreeObserver
                            .removeOnGlobalLayoutListener(this)

                        if (requireView().findViewById<TextView>(R.id.tv_wishes).lineCount > 2) {
                            val lineEndIndex =
                                requireView().findViewById<TextView>(R.id.tv_wishes).layout.getLineEnd(1)

                            val lastLineString =
                                requireView().findViewById<TextView>(R.id.tv_wishes).text.subSequence(
                                    getString(R.string.wishes).length,
                                    lineEndIndex - 1
                                )
                                    .toString()
                            val newLastLineString =
                                lastLineString.subSequence(0, lastLineString.length - 4)
                                    .toString() + "..."
                            val address = SpannableString("$options\n$newLastLineString")
                            address.setSpan(
                                ForegroundColorSpan(contentText),
                                0,
                                options.length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            address.setSpan(
                                ForegroundColorSpan(contentStroke),
                                options.length,
                                address.length,
                                Spannable.SPAN_INCLUSIVE_INCLUSIVE
                            )
                            requireView().findViewById<TextView>(R.id.tv_wishes).text = address
                        }
                    }
                })
        } else
            requireView().findViewById<TextView>(R.id.tv_wishes).text = getString(R.string.wishes_offer)
    }

    /**
     * point_num_key tells the dialog which point to fill. Map selection is offered for any point
     * after the pickup, or whenever more than one point already exists. The listener receives a
     * copy of the address list along with the tariff.
     */
    private fun openAutocompleteDialog(label: String?, index: Int) {
        val activity = activity as? StepOrderActivity ?: return
        val tariff = presenter.tariff
        val addressList = presenter.addressList.toMutableList()

        if (autocompleteDialog.isNotShowing()) {
            autocompleteDialog = AutocompleteDialog.newInstance(Bundle().apply {
                putInt("point_num_key", index)
                putString("point_label", label)
                putBoolean("show_current_location", false)
                putBoolean("show_map_selection", index > 0 || addressList.size > 1)
                // User coordinates come from the activity as a string list.
                putStringArrayList("user_coords", activity.location())
            })
            autocompleteDialog?.listener =
                AutocompleteAddressListener(
                    tariff,
                    addressList,
                    activity,
                    this@OrderCreationFragment
                )
            autocompleteDialog?.show(childFragmentManager)
        }
    }

    /**
     * The payment dialog reports back through PaymentTypeUpdateListener, which is given the
     * activity and this fragment.
     */
    private fun openPaymentTypeDialog() {
        val activity = activity as? StepOrderActivity ?: return
        if (paymentTypeDialog.isNotShowing()) {
            paymentTypeDialog = PaymentDialog(
                PaymentTypeUpdateListener(activity, this)
            )
            paymentTypeDialog!!.show(requireActivity().supportFragmentManager)
        }
    }

    /**
     * Opens the comment dialog with the presenter's addresses. Its result comes back through
     * CommentUpdateListener.
     */
    private fun openCommentDialog() {
        val activity = activity as? StepOrderActivity ?: return
        if (commentDialog.isNotShowing()) {
            commentDialog =
                OrderCommentDialog(
                    presenter.addressList,
                    CommentUpdateListener(activity, this)
                )
            commentDialog!!.show(requireActivity().supportFragmentManager)
        }
    }

    /**
     * Prefills the passenger dialog with the order's current passenger, which may be null.
     */
    private fun openPassengerDialog() {
        val activity = activity as? StepOrderActivity ?: return
        if (passengerDialog.isNotShowing()) {
            passengerDialog = SelectPassengerDialog(
                presenter.order.passenger,
                PassengerSelectListener(activity, this)
            )
            passengerDialog!!.show(activity.supportFragmentManager)
        }
    }

    private fun openCarFilterDialog() {
        val activity = activity as? StepOrderActivity ?: return
        if (carFilterDialog.isNotShowing()) {
            carFilterDialog =
                CarFilterDialog(
                    presenter.profile,
                    presenter.tariff.tariffId,
                    object : CarFilterDialog.OnCarFilterUpdatedListener {
                        // A checkedCount of 0 redraws the row as empty. Any update then requests a
                        // fresh price.
                        override fun onCarFilterUpdated(
                            carList: List<CarModel>,
                            checkedCount: Int
                        ) {
                            showCarFilterList(checkedCount == 0)
                            startCostRequest()
                        }
                    })
            carFilterDialog!!.show(activity.supportFragmentManager)
        }
    }

    /**
     * Returns the screen to Success before showing the warning dialog.
     */
    override fun showOrderCreationWarning() {
        val activity = activity as? StepOrderActivity ?: return
        activity.showScreenState(ScreenState.Success())
        WarningDialog()
            .show(activity.supportFragmentManager)
    }

    /**
     * Forwards to the host, and does nothing when the fragment is detached or hosted elsewhere.
     */
    override fun showScreenState(screenState: ScreenState) {
        val activity = activity as? StepOrderActivity
        activity?.showScreenState(screenState)
    }

    override fun startTracking(
        orderId: String,
        orderNumber: String,
        orderType: String,
        orderStatus: String,
        offeredPrice: String?
    ) {
        // Tracking receives the order's id, number and type, along with back navigation allowed
        // and the return-to-main flag. offered_price is added only when it is non-null.
        val args = bundleOf(
            "id" to orderId,
            "number" to orderNumber,
            "type" to orderType,
            "arg_allow_back_action" to true,
            "arg_is_back_to_main" to true
        ).apply {
            if (offeredPrice != null)
                putString("offered_price", offeredPrice)
        }

        val activity = activity as StepOrderActivity
        // This cast throws if the host is not StepOrderActivity.
        activity.navController.navigate(R.id.action_to_tracking, args)

        getActivity()?.overridePendingTransition(R.anim.slide_in_up, R.anim.slide_out_up)
    }

    override fun showOrderSummaryData(summaryCost: String?, promoActive: String?) {
        // Shows the submission-time prompt when the order has no time, otherwise the converted
        // stored time.
        val date = if (presenter.order.orderTime.isEmpty()) requireActivity().getString(R.string.submission_time)
            else DateUtils.covertStringToTime(presenter.order.orderTime)
        requireView().findViewById<TextView>(R.id.tv_order_time).text = date

        // A null or "0" cost leaves the previous text in place. Any other value is shown with the
        // profile's currency symbol.
        if (summaryCost != "0" && summaryCost != null) {
            requireView().findViewById<AppCompatEditText>(R.id.tv_order_cost).setText(
                summaryCost +
                        " " + BusinessUtils.getCurrencySymbol(requireActivity(), presenter.profile.balanceCurrency)
            )
        }

        // The promo result is forwarded only while the dialog exists and is not hidden, and only
        // when a result is present.
        if (dialogPromo != null && !dialogPromo!!.isHidden && promoActive != null) {
            dialogPromo?.showPromoResult(promoActive)
        }
    }

    @Deprecated("Deprecated in Java")
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Request 2461 applies the last stored address. A position above 0 is appended as a new
        // point, while position 0 replaces the pickup.
        if (data != null && requestCode == 2461) {
            val address = presenter.getLastAddress()!!

            if (address.position > 0) presenter.addressList.add(address)
            else presenter.addressList[0] = address
            (requireActivity() as StepOrderActivity).updateAddressList(presenter.addressList)

            // Once the activity holds the new list, the presenter's address state is refreshed and
            // a new price is requested for the changed route.
            presenter.updateAddresses(presenter.addressList)
            presenter.orderPriceRequest(requireActivity())
        } else if (requestCode == 2320 && resultCode == Activity.RESULT_OK) {
            presenter.refreshProfile()
        }

    }
}

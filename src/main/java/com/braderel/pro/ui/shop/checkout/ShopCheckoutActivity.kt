/*
 * Runs the checkout screen over ShopCheckoutPresenter. onCreate wires the toolbar and the payment
 * row, then asks the presenter to init, refresh payments, show bonuses and check the stored
 * address, and only after that attaches the click listeners and text watchers. The presenter
 * drives the screen back through the ShopCheckoutView calls. These fill the fields, set the three
 * correct*Selected flags and show prices, states and popups. Two Handler loops poll the presenter,
 * one for card binding and one for order info. Each loop is restarted or stopped through its own
 * method and cancelled in onDestroy. The map screen and the browser screens report back through
 * onActivityResult by request code.
 */
package com.braderel.pro.ui.shop.checkout

import android.app.Activity
import android.content.Intent
import android.graphics.Color
import android.graphics.drawable.ColorDrawable
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup
import android.widget.Button
import android.widget.EditText
import android.widget.LinearLayout
import android.widget.PopupWindow
import android.widget.TextView
import android.widget.Toast
import androidx.appcompat.widget.Toolbar
import androidx.cardview.widget.CardView
import androidx.core.view.isVisible
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.shop.other.TimeIntervalForShow
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.base.recyclerview.BaseItemsAdapter
import com.braderel.pro.ui.dialog.address_shop_selection.AddressShopSelectionDialog
import com.braderel.pro.ui.dialog.bonus_selection.BonusSelectionDialog
import com.braderel.pro.ui.dialog.date_interval_selection.IntervalSelectionDialog
import com.braderel.pro.ui.dialog.passenger.SelectPassengerDialog
import com.braderel.pro.ui.dialog.warning.WarningDialog
import com.braderel.pro.ui.map.MapActivity
import com.braderel.pro.ui.other.browse.BrowseActivity
import com.braderel.pro.ui.shop.checkout.list.PaymentMiniViewHolder
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.dimBehind
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * Checkout of the shop cart: address, time interval, payment, bonuses and passenger, then order
 * creation. The click listeners and text watchers beside it read and drive its state.
 */
class ShopCheckoutActivity : MvpLocalizedCompatActivity(R.layout.activity_shop_checkout), ShopCheckoutView {

    val presenter by moxyPresenter { getKoin().get<ShopCheckoutPresenter>() }

    /**
     * Set by changeAddressIsSupportedStatus; it starts true, so the address counts as supported
     * until the presenter says otherwise.
     */
    var correctAddressSelected = true
    /**
     * Set by showOrderTime; it stays false until an interval that allows order creation arrives.
     */
    var correctTimeSelected = false
    /**
     * Set by showPayment; it stays false until a payment other than "INDEFINED" is shown.
     */
    var correctPaymentSelected = false
    /**
     * Holds the last total passed to showCostValue.
     */
    var totalCost = 0.0
    /**
     * Dismissed by the address selector, by the next showPopup and by onDestroy.
     */
    var popupAddress: PopupWindow? = null
    var dialogBonusSelection: BonusSelectionDialog? = null
    var dialogTimeSelection: IntervalSelectionDialog? = null
    private var addressSelectionDialog: AddressShopSelectionDialog? = null
    private var passengerDialog: SelectPassengerDialog? = null

    /**
     * Each Handler and Runnable pair belongs to one polling loop; the Runnable is kept so
     * removeCallbacks can cancel exactly that task.
     */
    private var handlerOrderInfo: Handler? = null
    private var runnableOrderInfo: Runnable? = null
    private var checkBindingHandler: Handler? = null
    private var checkBindingTask: Runnable? = null

    private val paymentAdapter = BaseItemsAdapter(object : PaymentMiniViewHolder.PaymentMiniListener {
        // Rows read profile and currency from the presenter each time; a null currency is shown as
        // an empty string.
        override val profile: Profile get() = presenter.profile
        override val currency: String get() = presenter.currency ?: ""
        // The cast expects every row item to be a PaymentType; any other IHasId throws
        // ClassCastException.
        override fun onItemClick(item: IHasId) = presenter.updatePayment(item as PaymentType)
    })

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar)!!)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        setTitle(R.string.checkout)

        findViewById<RecyclerView>(R.id.rv_payments)!!.apply {
            layoutManager = LinearLayoutManager(this@ShopCheckoutActivity, RecyclerView.HORIZONTAL, false)
            adapter = paymentAdapter
        }

        // These presenter calls run before any listener is attached, so no user action can reach
        // the presenter before init.
        presenter.init()
        presenter.refreshPaymentList()
        presenter.showBonus()
        // The stored address is checked once on opening; this also requests the price.
        presenter.handleSelectedAddress(presenter.currentAddress, presenter.order.providerAddressId, true)

        findViewById<View>(R.id.address_selector)!!.setOnClickListener(AddressSelectorClickListener(500, this))
        findViewById<View>(R.id.iv_address_edit)!!.setOnClickListener(AddressSelectorSecondaryClickListener(500, this))
        findViewById<View>(R.id.tv_time)!!.setOnClickListener(TimeSelectionClickListener(500, this))
        findViewById<View>(R.id.bonus_selector)!!.setOnClickListener(BonusSelectionClickListener(500, this))
        findViewById<View>(R.id.action_button)!!.setOnClickListener(ActionButtonClickListener(1000, this))
        findViewById<View>(R.id.tv_passenger)!!.setOnClickListener {
            // A new passenger dialog is built only when none is showing, so repeated taps do not
            // stack dialogs.
            if (passengerDialog.isNotShowing()) {
                passengerDialog = SelectPassengerDialog(presenter.passengerFriend, object : SelectPassengerDialog.OnPassengerSelectedListener {
                    override fun onSelected(passenger: Passenger?) = presenter.updatePassenger(passenger)
                })
                passengerDialog?.show(supportFragmentManager)
            }
        }
        findViewById<EditText>(R.id.et_apt)!!.addTextChangedListener(AptTextWatcher(this))
        findViewById<EditText>(R.id.et_floor)!!.addTextChangedListener(FloorTextWatcher(this))
        findViewById<EditText>(R.id.et_porch)!!.addTextChangedListener(PorchTextWatcher(this))
        findViewById<EditText>(R.id.et_intercom)!!.addTextChangedListener(IntercomTextWatcher(this))
        findViewById<EditText>(R.id.et_comment)!!.addTextChangedListener(OrderCommentTextWatcher(this))
    }

    fun onAddressSelectorClicked() {
        // Does nothing while the address dialog is showing; otherwise it closes the popup and the
        // keyboard before building a new dialog.
        if (!addressSelectionDialog.isNotShowing()) return
        popupAddress?.dismiss()
        UiUtils.hideKeyboard(this, currentFocus)
        addressSelectionDialog = AddressShopSelectionDialog(
            provider = presenter.getProvider(),
            selectedAddress = if (presenter.deliveryType == "delivery") presenter.currentAddress else presenter.getSelectedProviderAddress(),
            currentLocation = presenter.currentAddress,
            summaryCost = presenter.getSummaryCost().toDouble(),
            selectedDeliveryType = presenter.deliveryType,
            isOnCheckoutScreenCalled = true,
            listener = object : AddressShopSelectionDialog.OnAddressUpdatedListener {
                override fun onAddressSelected(address: Point, deliveryType: String) {
                    if (address is ProviderAddress) {
                        // For a provider address, the third argument is true when the presenter's
                        // remainder check for that address fails.
                        presenter.updateAddress(address, deliveryType, !presenter.checkRemaindersAvailable(address.addressId))
                    } else if (address is Address) {
                        // A point still to be picked on the map comes back through onActivityResult.
                        if (address.useType == "SELECT_ON_THE_MAP" || address.useType == "FAKE") {
                            startActivityForResult(
                                Intent(this@ShopCheckoutActivity, MapActivity::class.java)
                                    .putExtra("point_order_id", presenter.order.id)
                                    .putExtra("selected_provider_id", presenter.providerId)
                                    .putExtra("point_num_key", 0),
                                2461
                            )
                        } else {
                            // Any other address goes straight to handleSelectedAddress, with an id
                            // the presenter builds from the address and the chosen delivery type.
                            presenter.handleSelectedAddress(address, presenter.getNewAddressId(address, deliveryType))
                        }
                    }
                }

                override fun checkProductRemainders(address: Point): Boolean =
                    presenter.checkRemaindersAvailable(presenter.getNewAddressId(address, presenter.deliveryType))

                override fun cartListIsEmpty(): Boolean = presenter.cartList.isEmpty()
            }
        )
        addressSelectionDialog?.show(supportFragmentManager)
    }

    override fun createOrder() {
        val intercom = findViewById<EditText>(R.id.et_intercom)!!.text.toString()
        // An empty intercom field is sent as null, while the comment is sent exactly as typed.
        presenter.createOrder(intercom.ifEmpty { null }, findViewById<EditText>(R.id.et_comment)!!.text.toString())
    }

    override fun initVars(profile: Profile, order: Order, tariff: Tariff) {
        // Only the comment is taken from the order here; the address fields are filled by
        // showAddress.
        findViewById<EditText>(R.id.et_comment)!!.setText(order.comment)
    }

    override fun showBonusData(profile: Profile, tariff: Tariff) {
        // The bonus row shows only when the tariff has bonus data and the profile balance parses
        // above 0; "0", "-5" or non-numeric text hide it.
        findViewById<View>(R.id.bonus_selector)!!.isVisible =
            tariff.bonusData != null && (profile.bonusValue.toDoubleOrNull() ?: 0.0) > 0.0
        findViewById<TextView>(R.id.tv_bonus)!!.text = RoundUtils.roundPrice(presenter.paymentBonuses)
    }

    /**
     * A changed cart sends the user back to the cart screen.
     */
    override fun onChangeCartContent() {
        // The caller receives RESULT_OK when this activity finishes.
        setResult(Activity.RESULT_OK)
        finish()
    }

    override fun showCostValue(summaryCost: Double, summaryCostNoDiscount: Double?, deliveryCost: Double?, discount: String) {
        totalCost = summaryCost
        val currency = presenter.currency ?: ""
        findViewById<TextView>(R.id.tv_action_button)!!.text =
            "${RoundUtils.roundPrice(summaryCost)} $currency  |  ${getString(R.string.button_checkout)}"
        findViewById<TextView>(R.id.tv_delivery_cost)!!.apply {
            text = "${RoundUtils.roundPrice(deliveryCost)} $currency"
            // The text is set first and then hidden when the delivery cost is null.
            isVisible = deliveryCost != null
        }
        findViewById<TextView>(R.id.tv_discount)!!.apply {
            text = discount
            // Hidden for empty text and for text that parses to 0.0, such as "0" or "0.00";
            // non-numeric text such as "-10%" stays visible.
            isVisible = discount.isNotEmpty() && discount.toDoubleOrNull() != 0.0
        }
        findViewById<TextView>(R.id.tv_cost_no_discount)!!.apply {
            text = "${RoundUtils.roundPrice(summaryCostNoDiscount)} $currency"
            // Shown only when a price without discount exists and differs from the total, for
            // example 15.0 against 12.5.
            isVisible = summaryCostNoDiscount != null && summaryCostNoDiscount != summaryCost
        }
    }

    override fun showBonusUpdateState(screenState: ScreenState) {
        // The progress bar and the bonus value swap: the bar shows only while Loading, and the
        // value shows otherwise.
        findViewById<View>(R.id.pb_bonus)!!.isVisible = screenState is ScreenState.Loading
        findViewById<View>(R.id.tv_bonus)!!.isVisible = screenState !is ScreenState.Loading
    }

    /**
     * Polls the card list every 5 seconds while a card binding is pending.
     */
    override fun enableBindCheckingProcess(enabled: Boolean) {
        // Any pending run is cancelled first, so a repeated start replaces the loop rather than
        // adding a second one.
        checkBindingTask?.let { checkBindingHandler?.removeCallbacks(it) }
        if (enabled) {
            val task = object : Runnable {
                override fun run() {
                    presenter.requestCardList()
                    // The task reposts itself after each request, so it runs until removeCallbacks
                    // cancels it.
                    checkBindingHandler?.postDelayed(this, 5000)
                }
            }
            checkBindingTask = task
            // A new main-looper Handler is made for each start, and post runs the first request at
            // once.
            checkBindingHandler = Handler(Looper.getMainLooper()).apply { post(task) }
        } else {
            // The pending run was removed above, so dropping the task ends the loop.
            checkBindingTask = null
        }
    }

    /**
     * Polls the order info every 5 seconds while the order waits for prepayment.
     */
    override fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean) {
        // Any pending run is cancelled first, in the same way as the binding loop.
        runnableOrderInfo?.let { handlerOrderInfo?.removeCallbacks(it) }
        if (processing) {
            val task = object : Runnable {
                override fun run() {
                    presenter.requestOrderInfo()
                    handlerOrderInfo?.postDelayed(this, 5000)
                }
            }
            runnableOrderInfo = task
            handlerOrderInfo = Handler(Looper.getMainLooper()).apply { post(task) }
        } else {
            runnableOrderInfo = null
            // Stopping with shouldStartTracking opens tracking for the presenter's order with type
            // "SHOP", which also finishes this activity.
            if (shouldStartTracking) {
                startTracking(presenter.order.orderId, presenter.order.orderNumber, "SHOP")
            }
        }
    }

    override fun changeAddressIsSupportedStatus(addressIsSupported: Boolean) {
        correctAddressSelected = addressIsSupported
        // The warning icon shows exactly when the address is not supported.
        findViewById<View>(R.id.iv_address_warning)!!.isVisible = !addressIsSupported
    }

    override fun showCardBinding(orderId: String, url: String, withOrderCreation: Boolean) {
        // The id and flag are stored on the presenter before the browser opens, so the 5025 branch
        // of onActivityResult can check the binding with that id.
        presenter.operationId = orderId
        presenter.createOrderOnCardIsBind = withOrderCreation
        startActivityForResult(
            Intent(this, BrowseActivity::class.java)
                .putExtra("title", getString(R.string.payment_adding_card))
                .putExtra("url", url)
                .putExtra("type", "web_view_request_url")
                .putExtra("order_id", orderId)
                .putExtra("web_view_card", true),
            5025
        )
    }

    override fun showOrderTime(interval: TimeIntervalForShow) {
        // Only an explicit true allows order creation; null or false leaves the time marked as not
        // correct.
        correctTimeSelected = interval.isAllowToCreateOrder == true
        val prefix = interval.prefix?.let { getString(it) } ?: ""
        val argument = interval.argument?.let { " $it" } ?: ""
        // The pieces are joined and then trimmed: a prefix "Today", an argument "14:00" and no
        // orderTime give "Today 14:00".
        findViewById<TextView>(R.id.tv_time)!!.text = "$prefix$argument${interval.orderTime ?: ""}".trim()
    }

    override fun showAddress(address: Address) {
        findViewById<TextView>(R.id.tv_address)!!.text = address.label
        findViewById<EditText>(R.id.et_apt)!!.setText(address.apt)
        findViewById<EditText>(R.id.et_floor)!!.setText(address.floor)
        findViewById<EditText>(R.id.et_porch)!!.setText(address.porch)
        findViewById<EditText>(R.id.et_intercom)!!.setText(address.intercom)
    }

    override fun showOrderCreationWarning() {
        showScreenState(ScreenState.Success())
        WarningDialog().show(supportFragmentManager)
    }

    override fun showPayment(payment: PaymentType) {
        // Any payment type except "INDEFINED" counts as a chosen payment.
        correctPaymentSelected = payment.paymentType != "INDEFINED"
        paymentAdapter.setItem(presenter.payments)
        // The shown rows are bound again in place for the new choice, so a tap that is on a row as the list refreshes still counts.
        paymentAdapter.notifyItemRangeChanged(0, paymentAdapter.itemCount, Unit)
    }

    override fun showPassenger(orderForYourself: Boolean, passenger: Passenger?) {
        findViewById<TextView>(R.id.tv_passenger)!!.text =
            if (orderForYourself || passenger == null) presenter.profile.name else "${passenger.name} ${passenger.lastName}".trim()
    }

    /**
     * One popup at a time, under the address; it closes through its button or the next popup.
     */
    override fun showPopup(text: String) {
        popupAddress?.dismiss()
        val window = PopupWindow(this)
        val view = layoutInflater.inflate(R.layout.popup_shop_address_not_supported, null)
        view.findViewById<CardView>(R.id.popup_card_view)!!.alpha = 0.9f
        view.findViewById<Button>(R.id.btn_close)!!.setOnClickListener { window.dismiss() }
        view.findViewById<TextView>(R.id.tv_text)!!.text = text
        window.apply {
            contentView = view
            height = LinearLayout.LayoutParams.WRAP_CONTENT
            width = LinearLayout.LayoutParams.MATCH_PARENT
            // Outside touches do not close the popup and it takes no focus, so only its button or
            // another dismiss removes it.
            isOutsideTouchable = false
            isFocusable = false
            setBackgroundDrawable(ColorDrawable(Color.TRANSPARENT))
        }
        val anchor = findViewById<View>(R.id.address_selector)!!
        // Showing is posted to the anchor so it runs after the anchor is laid out, and the margins
        // are set once the shown content has layout params.
        anchor.post {
            window.showAsDropDown(anchor)
            val margin = resources.getDimensionPixelSize(R.dimen.space_large_s)
            val params = window.contentView.layoutParams as ViewGroup.MarginLayoutParams
            params.setMargins(margin, 0, margin, 0)
            window.contentView.layoutParams = params
            window.dimBehind()
        }
        // Stored at once although the show is posted, so an early dismiss still reaches this
        // window.
        popupAddress = window
    }

    override fun showPrepaymentLink(paymentLink: String) {
        startActivityForResult(
            Intent(this, BrowseActivity::class.java)
                .putExtra("title", getString(R.string.payment_card_online))
                .putExtra("url", paymentLink)
                .putExtra("type", "web_view_request_url"),
            5027
        )
    }

    override fun showDeliveryType(deliveryType: String) {
        findViewById<TextView>(R.id.tv_delivery_type)!!.text = BusinessUtils.getDeliveryDescription(this, deliveryType)
        // Apartment, floor, porch and intercom fields show only for delivery.
        findViewById<View>(R.id.address_details)!!.isVisible = deliveryType == "delivery"
    }

    override fun startTracking(orderId: String, orderNumber: String, orderType: String) {
        startActivity(
            Intent(this, TrackingActivity::class.java)
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_CLEAR_TOP)
                .putExtra("id", orderId)
                .putExtra("number", orderNumber)
                .putExtra("type", orderType)
                .putExtra("arg_allow_back_action", true)
                .putExtra("arg_is_back_to_main", true)
        )
        // Finishes after starting tracking, so back from tracking does not return to checkout.
        finish()
    }

    override fun showScreenState(screenState: ScreenState) {
        val fullscreen = findViewById<View>(R.id.fullscreen_dialog)
        // The order button, disabled when tapped, comes back with any finished request.
        if (screenState !is ScreenState.Loading) findViewById<CardView>(R.id.action_button)!!.isEnabled = true
        when (screenState) {
            is ScreenState.Loading -> {
                UiUtils.hideKeyboard(this, null)
                UiUtils.changeFullscreenDialogState(fullscreen, "LOADING")
            }
            is ScreenState.Warning -> {
                UiUtils.changeFullscreenDialogState(fullscreen, "HIDDEN")
                UiUtils.showSnackBar(screenState.errorMessage, this)
            }
            is ScreenState.Error -> UiUtils.changeFullscreenDialogState(fullscreen, "WARNING", null, screenState.errorMessage)
            else -> {
                UiUtils.changeFullscreenDialogState(fullscreen, "HIDDEN")
                when (screenState.action) {
                    // card linked
                    0 -> {
                        presenter.requestCardList()
                        Toast.makeText(this, R.string.payment_adding_card_success, Toast.LENGTH_SHORT).show()
                    }
                    // card linking failed
                    1 -> Toast.makeText(this, R.string.payment_adding_card_error, Toast.LENGTH_SHORT).show()
                    // card adding started, wait for binding
                    20 -> enableBindCheckingProcess(true)
                }
            }
        }
    }

    override fun showWarning(text: String) = UiUtils.showSnackBar(text, this)

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        when (requestCode) {
            // The map result refreshes the address only on RESULT_OK.
            2461 -> if (resultCode == Activity.RESULT_OK) presenter.refreshAddressView()
            // Whatever the browser returns, the binding is checked if showCardBinding stored an
            // operation id.
            5025 -> presenter.operationId?.let { presenter.checkCardBinding(it) }
            // Any return from the prepayment page starts order polling without tracking.
            5027 -> initCheckingOrderInfo(true, false)
        }
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's home arrow closes the checkout.
        return if (item.itemId == android.R.id.home) {
            finish()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun onDestroy() {
        super.onDestroy()
        // Dismisses the popup and cancels both loops, so no queued Runnable calls the presenter
        // after this activity is destroyed.
        popupAddress?.dismiss()
        checkBindingTask?.let { checkBindingHandler?.removeCallbacks(it) }
        runnableOrderInfo?.let { handlerOrderInfo?.removeCallbacks(it) }
    }
}

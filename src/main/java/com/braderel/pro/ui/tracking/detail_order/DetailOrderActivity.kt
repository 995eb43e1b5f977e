/*
 * Shows one order's details and lets the user cancel it, call the dispatcher, tip, rate it and
 * open a trip report. onCreate reads the order id, type and behaviour flags from the intent
 * extras, wires the click listeners and then hands id, type and the tips flag to presenter.init.
 * After that the presenter drives the screen through the DetailOrderView callbacks, such as
 * showOrder, showAddressList, showTips, showRating, showScreenState and startTracking. Click
 * handlers read the current order and profile from the presenter. The activity keeps only the
 * review dialog and tip adapter, which later callbacks reuse.
 */
package com.braderel.pro.ui.tracking.detail_order

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.view.View
import androidx.appcompat.widget.AppCompatRatingBar
import androidx.core.content.res.ResourcesCompat
import androidx.core.util.Pair
import androidx.core.widget.NestedScrollView
import com.google.android.flexbox.FlexboxLayoutManager
import com.google.android.flexbox.JustifyContent
import com.braderel.pro.R
import com.braderel.pro.data.const_.BusinessConstants
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.order.RejectCause
import com.braderel.pro.data.model.order.WorkerTipsType
import com.braderel.pro.data.network.response.order.CarData
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.dialog.reject_causes.RejectCausesDialog
import com.braderel.pro.ui.dialog.review.ReviewDialog
import com.braderel.pro.ui.dialog.tips_confirmation.TipsConfirmationDialog
import com.braderel.pro.ui.other.browse.BrowseActivity
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.tracking.detail_order.list.TipAdapter
import com.braderel.pro.util.GlideApp
import com.braderel.pro.util.MapHelper
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.hide
import com.braderel.pro.util.ui.show
import kotlinx.android.synthetic.main.activity_order_detail.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

/**
 * Implements DetailOrderView so the presenter can push order data, visibility changes and
 * navigation into this screen; the layout is passed to the base class constructor.
 */
class DetailOrderActivity: MvpLocalizedCompatActivity(R.layout.activity_order_detail), DetailOrderView {
    companion object {
        /**
         * Intent extra key for a boolean that onCreate forwards to presenter.init; a missing extra
         * counts as false.
         */
        const val WITH_SHOW_TIPS = "WITH_SHOW_TIPS"
    }
    /**
     * The presenter comes from Koin and is held through Moxy's moxyPresenter delegate, so the same
     * instance is kept across configuration changes.
     */
    val presenter by moxyPresenter { getKoin().get<DetailOrderPresenter>() }

    /**
     * id and type must be in the intent, or onCreate throws IllegalArgumentException; id is also
     * handed to ReviewDialog when the user rates the order.
     */
    lateinit var id: String
    lateinit var type: String
    lateinit var title: String
    lateinit var number: String
    /**
     * Kept so a rating change can check whether a review dialog is already open before creating
     * another.
     */
    private var reviewDialog: ReviewDialog? = null
    /**
     * Held past showTips so a rejected confirmation or a failed send can clear the selected tip.
     */
    private var tipAdapter: TipAdapter? = null
    private var withShowTips: Boolean = false
    /**
     * Both flags default to true and are overwritten from the intent in onCreate; allowBackAction
     * false both hides the Up arrow and makes onBackPressed do nothing.
     */
    private var isBackToMain: Boolean = true
    private var allowBackAction: Boolean = true

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Extras are required, so a launch with no extras at all throws here before anything is
        // shown.
        val arguments = intent.extras!!
        id = arguments.getString("id")
            ?: throw IllegalArgumentException("Wrong order id")
        type = arguments.getString("type")
            ?: throw IllegalArgumentException("Wrong order type")
        // Falls back to a single space when no title is passed; showOrder later replaces the
        // toolbar title with the tariff name.
        title = arguments.getString("title", " ").toString()
        withShowTips = arguments.getBoolean(WITH_SHOW_TIPS, false)
        isBackToMain = arguments.getBoolean("arg_is_back_to_main", true)
        allowBackAction = arguments.getBoolean("arg_allow_back_action", true)

        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(allowBackAction)
        supportActionBar?.title = title
        // The toolbar gets elevation only once the content has scrolled more than 10 px, and it
        // goes flat again when scrolled back near the top.
        scroll.setOnScrollChangeListener { _: NestedScrollView, _, _, _, _ ->
            if (scroll.scrollY > 10) toolbar.elevation = resources.getDimension(R.dimen.space_small_ms)
            else toolbar.elevation = 0f
        }

        // The action depends on the order status the presenter holds at click time: new, pre_order
        // and car_assigned open the reject-cause picker, while car_at_place and any other status
        // ignore the click.
        btn_cancel_order.setOnClickListener {
            val order = presenter.order
            when (order.status) {
                "new",
                "pre_order",
                "car_assigned" -> {
                    RejectCausesDialog(object : RejectCausesDialog.OnRejectCauseSelectedListener {
                        override fun onReject(causeItem: RejectCause) {
                            // Only the cause with code "51" sends its text along with the code;
                            // every other cause sends an empty string.
                            presenter.rejectOrderRequest(causeItem.code, if (causeItem.code == "51") causeItem.text else "")
                        }
                    }).show(supportFragmentManager)
                }

                "car_at_place" -> {
                    // no cancellation once the car is at the place
                }
            }
        }

        btn_call_dispatcher.setOnClickListener {
            // ACTION_DIAL only opens the dialer with the number filled in and does not place the
            // call itself; an empty phone shows a snackbar instead.
            if (presenter.getDispatcherPhone().isNotEmpty())
                startActivity(Intent(Intent.ACTION_DIAL, Uri.parse("tel:${presenter.getDispatcherPhone()}")))
            else UiUtils.showSnackBar(getString(R.string.error_phone_is_not_available), this)
        }

        // Runs after all listeners are set, so presenter callbacks that arrive from init find the
        // views already wired.
        presenter.init(id, type, withShowTips)
    }

    override fun showAddressList(addressList: List<Address>, order: Order) {
        // An empty list returns early and leaves the address views and map as they were.
        if (addressList.isEmpty()) return
        val address = addressList[0]
        // Fake or GPS addresses show their bare label. Others show the label in the primary color
        // and the city on a second line. The house is appended only when the label does not
        // already contain it, so label "Main St" with house "5" becomes "Main St, 5", while "Main
        // St 5" stays as it is.
        tv_search_address.text =
            if (address.useType == "FAKE" || address.isGps) address.label
            else UiUtils.fromHtml(
                "<font color='$primaryColor'>${
                    if (address.label.contains(address.house)) address.label
                    else "${address.label}, ${address.house}"
                }</font>" + "<br/><font color='$secondaryColor'>${address.city}</font>"
            )

        ic_add_address.hide()
        // The second-address icon, text and connecting line appear only when there are at least
        // two addresses.
        ic_last_address.visibility = if (addressList.size > 1) View.VISIBLE else View.GONE
        tv_add_address.visibility = if (addressList.size > 1) View.VISIBLE else View.GONE
        vertical_view.visibility = if (addressList.size > 1) View.VISIBLE else View.GONE

        if (addressList.size > 1) {
            // With exactly two addresses the second one is formatted like the first. With more,
            // only a count of the stops after the first is shown, so four addresses give "3"
            // followed by the plural form of stops.
            if (addressList.size == 2) {
                val addressRes = addressList[1]
                val label =
                    if (addressRes.label.contains(addressRes.house)) addressRes.label
                    else "${addressRes.label}, ${addressRes.house}"
                val city = addressRes.city

                tv_add_address.text = UiUtils.fromHtml(
                    "<font color='$primaryColor'>$label</font>" + "<br/><font color='$secondaryColor'>${city}</font>"
                )
            } else
                tv_add_address.text =
                    "${addressList.size - 1} ${
                        resources.getQuantityString(R.plurals.stops, addressList.size - 1)
                    }\n"
        }

        // The map image is a static map URI built from the profile, the whole address list and the
        // order, loaded by Glide into iv_map.
        GlideApp.with(this)
            .load(MapHelper.getStaticMapUri(this, presenter.profile, addressList, order, ""))
            .into(iv_map)
    }

    /**
     * Draws a three-step status row. In every branch exactly one of the three images is enabled,
     * and its label gets the content_text color while the other labels get a stroke color.
     * "completed" and "rejected" are matched before STATUSES_EXECUTING, and any status not matched
     * falls to the last branch.
     */
    private fun showStatus(status: String) {
        when (status) {
            "completed" -> {
                img_left.isEnabled = false
                img_center.isEnabled = false
                img_right.isEnabled = true
                img_left.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.selector_status_accept,
                        theme
                    )
                )
                img_center.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.selector_status_accept,
                        theme
                    )
                )
                img_right.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.selector_status_accept,
                        theme
                    )
                )
                status_left.setTextColor(getColorFromAttr(R.attr.content_stroke))
                status_center.setTextColor(getColorFromAttr(R.attr.content_stroke))
                status_right.setTextColor(getColorFromAttr(R.attr.content_text))
            }

            "rejected" -> {
                img_left.isEnabled = false
                img_center.isEnabled = false
                img_right.isEnabled = true
                // Only this branch sets status_right's text. The other branches leave whatever
                // text it already has, including the not-paid text showOrder may set.
                status_right.text = getString(R.string.status_rejected)
                img_left.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.selector_status_accept,
                        theme
                    )
                )
                img_center.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.selector_status_accept,
                        theme
                    )
                )
                // Unlike "completed", the last step shows the cancelled drawable here.
                img_right.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.selector_status_cancelled,
                        theme
                    )
                )
                status_left.setTextColor(getColorFromAttr(R.attr.content_stroke))
                status_center.setTextColor(getColorFromAttr(R.attr.content_stroke))
                status_right.setTextColor(getColorFromAttr(R.attr.content_text))
            }

            in BusinessConstants.STATUSES_EXECUTING -> {
                img_left.isEnabled = false
                img_center.isEnabled = true
                img_right.isEnabled = false
                img_left.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.selector_status_accept,
                        theme
                    )
                )
                img_center.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.selector_status_accept,
                        theme
                    )
                )
                img_right.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.selector_status_cancelled,
                        theme
                    )
                )
                status_left.setTextColor(getColorFromAttr(R.attr.content_stroke))
                status_center.setTextColor(getColorFromAttr(R.attr.content_text))
                status_right.setTextColor(getColorFromAttr(R.attr.content_stroke))
            }

            else -> {
                img_left.isEnabled = true
                img_left.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.selector_status_accept,
                        theme
                    )
                )
                img_center.isEnabled = false
                img_center.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.selector_status_cancelled,
                        theme
                    )
                )
                img_right.isEnabled = false
                img_right.setImageDrawable(
                    ResourcesCompat.getDrawable(
                        resources,
                        R.drawable.selector_status_cancelled,
                        theme
                    )
                )
                status_left.setTextColor(getColorFromAttr(R.attr.content_text))
                status_center.setTextColor(getColorFromAttr(R.attr.content_stroke2))
                status_right.setTextColor(getColorFromAttr(R.attr.content_stroke2))
            }
        }
    }

    override fun showOrder(order: Order, carData: CarData?, fine: String?) {
        // Runs first because the statusId "38" block below overrides the right image and text that
        // showStatus sets.
        showStatus(order.status)

        l_paid.hint =
            when {
                order.status == "pre_order" -> getString(R.string.hint_cost)
                // && binds tighter than ||, so statusId "38" alone selects the debt hint, while
                // status "rejected" selects it only when a fine is present.
                order.statusId == "38" ||
                        order.status == "rejected" && fine != null -> getString(R.string.debt_order)

                else -> getString(R.string.full_cost)
            }

        if (order.statusId == "38") {
            img_right.setImageResource(R.drawable.ic_alert_red_circle)
            status_right.text = getString(R.string.status_not_paid)
        }

        // The dispatcher button is only ever shown here, never hidden, so a later showOrder with a
        // non-executing status leaves it visible.
        if (order.status in BusinessConstants.STATUSES_EXECUTING)
            btn_call_dispatcher.show()

        // An empty order number hides the whole number row rather than showing a blank field.
        if (order.orderNumber.isNotEmpty())
            tv_number.setText(order.orderNumber)
        else l_number.hide()
        tv_payment.setText(
            BusinessUtils.getPaymentLabel(
                this,
                order.paymentType
            )
        )

        // A cost that does not parse as a number is shown as 0.0 after rounding. A null cost makes
        // the paid row INVISIBLE, so it still keeps its space in the layout.
        val summaryCost = order.summaryCost
        if (summaryCost != null)
            tv_paid.setText(
                getString(
                    R.string.price_offer_price,
                    RoundUtils.roundPrice(summaryCost.toDoubleOrNull() ?: 0.0),
                    BusinessUtils.getCurrencySymbol(this, presenter.profile.balanceCurrency)
                )
            )
        else l_paid.visibility = View.INVISIBLE

        // Replaces the title set in onCreate; a null tariff name gives a single space.
        supportActionBar?.title = order.tariffName ?: " "
        tv_date.setText(order.orderTime)

        // With null carData all three car views are hidden. The rating shows for any non-null
        // value, while the driver and car rows also need non-empty strings.
        tv_rating.visibility = if (carData?.raiting != null) View.VISIBLE else View.GONE
        l_driver.visibility = if (carData?.driverFio?.isNotEmpty() == true) View.VISIBLE else View.GONE
        tv_car.visibility = if (carData?.carDescription?.isNotEmpty() == true) View.VISIBLE else View.GONE
        if (carData != null) {
            tv_car.text = carData.carDescription
            tv_driver.setText(carData.driverFio)
            tv_rating.text = carData.raiting.toString()
        }
    }

    override fun showRejectButton(show: Boolean) {
        btn_cancel_order.visibility = if (show) View.VISIBLE else View.GONE
    }

    /**
     * Reveals the receipt link and divider; clicks go through DebouncingClickListener with 400 and
     * open BrowseActivity with the report URL in its web view request mode.
     */
    override fun showReportButton(reportUrl: String) {
        receipt_divider.show()
        tv_receipt.show()
        tv_receipt.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                startActivity(
                    Intent(this@DetailOrderActivity, BrowseActivity::class.java)
                        .putExtra("type", "web_view_request_url")
                        .putExtra("title", getString(R.string.trip_report))
                        .putExtra("url", reportUrl)
                )
            }
        })
    }

    /**
     * Opens the tracking screen in a new task for the given order. Back navigation there is
     * allowed for every type except "TAXI_OFFERED", and its back action is set to return to the
     * main screen.
     */
    override fun startTracking(
        orderId: String,
        orderNumber: String,
        orderType: String
    ) {
        startActivity(
            Intent(this, TrackingActivity::class.java)
                .putExtra(
                    "arg_allow_back_action",
                    orderType != "TAXI_OFFERED"
                )
                .addFlags(Intent.FLAG_ACTIVITY_NEW_TASK)
                .putExtra("id", orderId)
                .putExtra("number", orderNumber)
                .putExtra("type", orderType)
                .putExtra("arg_allow_back_action", orderType != "TAXI_OFFERED")
                .putExtra("arg_is_back_to_main", true)
        )
        // This screen is finished so it is not left behind the tracking screen. The slide-up
        // transition is applied right after the finish call.
        finish()
        overridePendingTransition(
            R.anim.slide_in_up,
            R.anim.slide_out_up
        )
    }

    /**
     * Builds the tip list each time it is called, replacing any earlier adapter. Choosing a tip
     * opens a confirmation dialog for that tip and the order's summary cost.
     */
    override fun showTips(
        tipList: List<Pair<WorkerTipsType, Float>>,
        summaryCost: String
    ) {
        tipAdapter = TipAdapter(tipList, object : TipAdapter.TipListener {
            override fun onTipSelected(tip: Pair<WorkerTipsType, Float>) {
                TipsConfirmationDialog(presenter.profile, tip, summaryCost, object : TipsConfirmationDialog.TipActionListener {
                    override fun onTipAccepted() {
                        // Sends the tip type as its enum name and the amount as the float's
                        // string, so an amount of 2.5f is sent as "2.5".
                        presenter.sendTipForWorker(tip.first.name, tip.second.toString())
                    }

                    override fun onTipRejected() {
                        tipAdapter?.clearCheckState()
                    }
                }).show(supportFragmentManager)
            }
        }).apply {
            setCurrency(presenter.profile.balanceCurrency)
        }

        // The flexbox layout wraps tip options into rows and spreads each row's items evenly
        // across the width.
        val flexboxLayoutManager = FlexboxLayoutManager(this)
        flexboxLayoutManager.justifyContent = JustifyContent.SPACE_EVENLY
        rv_tips.layoutManager = flexboxLayoutManager
        rv_tips.adapter = tipAdapter
        layout_worker_tips.show()
    }

    override fun onTipsSent(success: Boolean) {
        // A successful send hides the whole tip section. A failed one only clears the selection,
        // so the user can pick again.
        if (success) layout_worker_tips.hide()
        else tipAdapter?.clearCheckState()
    }

    /**
     * A null rating shows the rating block and attaches the bar listener; any non-null rating
     * hides the block and attaches nothing.
     */
    override fun showRating(rating: Int?) {
        l_rating.visibility = if (rating == null) View.VISIBLE else View.GONE
        if (rating == null) {
            // The bar is reset to 0 on every change so it never keeps the chosen stars. The chosen
            // value goes only into ReviewDialog, which submits the rating for this order id.
            l_rating.findViewById<AppCompatRatingBar>(R.id.rb_review)!!.setOnRatingBarChangeListener { _, rateState, fromUser ->
                l_rating.findViewById<AppCompatRatingBar>(R.id.rb_review)!!.rating = 0f

                // The isNotShowing check keeps a second review dialog from opening while one is
                // already shown; the reset to 0 above calls back here too, not from the user.
                if (fromUser && reviewDialog.isNotShowing()) {
                    reviewDialog =
                        ReviewDialog(id, rateState, object : ReviewDialog.OnOrderRatedListener {
                            override fun onOrderRated(success: Boolean) {
                                // Only a successful rating confirms with a snackbar and removes
                                // the rating block; a failure leaves the bar in place for another
                                // try.
                                if (success) {
                                    UiUtils.showSnackBar(
                                        getString(R.string.button_done),
                                        this@DetailOrderActivity
                                    )
                                    l_rating.hide()
                                }
                            }
                        })
                    reviewDialog?.show(supportFragmentManager)
                }
            }
        }
    }

    override fun showScreenState(screenState: ScreenState) {
        // Loading shows the fullscreen overlay. Warning hides it and shows the error message in a
        // snackbar. Any other state just hides it.
        when (screenState) {
            is ScreenState.Loading -> {
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "LOADING")
            }

            is ScreenState.Warning -> {
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN")
                UiUtils.showSnackBar(screenState.errorMessage, this)
            }

            else -> {
                UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN")
            }
        }
    }

    override fun onBackPressed() {
        // When back is not allowed the press is swallowed and the screen stays.
        if (allowBackAction) {
            // When isBackToMain is set, back opens the main screen with order-status checking
            // turned off and the city requirement waived, then closes this screen. Otherwise
            // normal back navigation applies.
            if (isBackToMain) {
                startActivity(
                    BusinessUtils.getMainScreenIntent(this, preferencesHelper)
                        .addFlags(0)
                        .putExtra("arg_checking_order_status_required", false)
                        .putExtra("arg_do_not_require_city", true)
                )
                finish()
            } else super.onBackPressed()
        }
    }
}

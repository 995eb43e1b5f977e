/*
 * Shows the user's payment methods in a full-height bottom sheet and lets them choose one, delete
 * a card, refill the balance or bind a new card through a browser tab. setupDialog inflates the
 * layout, initializes the presenter, creates the progress dialogs and wires the adapter; after
 * that the PaymentView callbacks drive the screen. Choosing a payment edits the presenter's
 * profile, saves it, tells the listener and closes the sheet. To bind a card, showWebScreen stores
 * the order id and opens the page, onResume asks the presenter to check that operation, and screen
 * action 20 starts polling the card list every 5 seconds until enableBindCheckingProcess(false) or
 * onDestroyView stops it.
 */
package com.braderel.pro.ui.payment

import android.app.Dialog
import android.app.ProgressDialog
import android.content.DialogInterface
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.animation.AlphaAnimation
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent

import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.dialog.refill_balance.RefillBalanceDialog
import com.braderel.pro.ui.payment.list.PaymentAdapter
import com.braderel.pro.ui.view.recyclerview.DividerItemDecorator
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.NetworkState
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.runnable
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.getColorFromAttr
import com.braderel.pro.util.ui.UiUtils

import kotlinx.android.synthetic.main.dialog_payment.view.*

import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.get

/**
 * The no-argument constructor leaves listener null and both editMode and tripMode false; the
 * secondary constructors only fill those fields.
 */
class PaymentDialog() : BottomSheetStyledMvpDialog(), PaymentView {

    /**
     * Inflated with no parent on first use, so setupDialog's setContentView is what puts it on
     * screen.
     */
    override val root: ViewGroup by lazy { View.inflate(context, R.layout.dialog_payment, null) as ViewGroup }

    /**
     * The presenter comes from Koin and is held through Moxy's moxyPresenter delegate.
     */
    val presenter by moxyPresenter { get<PaymentPresenter>() }

    /**
     * Notified both when a payment is chosen and when the sheet is cancelled.
     */
    private var listener: OnPaymentUpdatedListener? = null

    /**
     * Starts as isAllowAddCard and is flipped by the edit button.
     */
    private var editMode = false

    /**
     * Assigned in setupDialog, so showScreenState must not run before it; onDestroyView checks
     * isInitialized first.
     */
    private lateinit var loadingDialog: ProgressDialog

    private var createCardDialog: ProgressDialog? = null
    /**
     * Shown while the card binding is being polled and dismissed when polling is switched off.
     */
    private lateinit var cardBindingDialog: ProgressDialog

    constructor(listener: OnPaymentUpdatedListener) : this() {
        this.listener = listener
    }

    constructor(isAllowAddCard: Boolean, tripMode: Boolean, listener: OnPaymentUpdatedListener) : this(listener) {
        editMode = isAllowAddCard
        this.tripMode = tripMode
    }

    private var paymentAdapter: PaymentAdapter? = null

    private var refillDialog: RefillBalanceDialog? = null

    /**
     * When true, showPaymentList keeps only CASH and CARD entries and leaves the add-card margin
     * alone.
     */
    private var tripMode: Boolean = false

    /**
     * Kept with its handler so an older polling loop can be removed before a new one starts, and
     * again on destroy.
     */
    private var checkBindingTask: Runnable? = null
    private var checkBindingHandler: Handler? = null

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)

        // Runs before presenter.paymentList is read further down.
        presenter.init()

        // Stretches the bottom sheet container to full height; the !! throws if the layout has no
        // design_bottom_sheet view.
        dialog.findViewById<View>(R.id.design_bottom_sheet)!!.layoutParams.height = ViewGroup.LayoutParams.MATCH_PARENT

        root.tv_edit.setOnClickListener {
            val fadeIn = AlphaAnimation(0f, 1f)
            val fadeOut = AlphaAnimation(1f, 0f)

            root.tv_edit.startAnimation(fadeIn)
            fadeIn.duration = 400
            fadeIn.fillAfter = true
            // The new mode goes to the presenter, and the button reads Save while editing and Edit
            // otherwise.
            editMode = !editMode
            presenter.editCardMode(editMode)

            if (editMode) root.tv_edit.text = getString(R.string.button_save)
            else root.tv_edit.text = getString(R.string.button_edit)
        }

        root.add_card.setOnClickListener {
            // Authorization is checked before connectivity, so a signed-out user offline sees the
            // auth error.
            if (presenter.profile.authorized) {
                if (NetworkState.isConnectedToInternet(requireActivity())) {

                    AnalyticsHelper.pushEvent(requireActivity(), "add_payment_info")

                    presenter.addCard()
                } else showSnackBar(getString(R.string.error_bad_connection))
            } else showSnackBar(getString(R.string.error_auth_required))
        }

        // Hidden here, though its click listener is still attached below.
        root.refill_personal.visibility = View.GONE

        root.refill_personal.setOnClickListener {
            if (presenter.profile.authorized) {
                // isNotShowing keeps a second refill dialog from opening; this sheet is dismissed
                // before the refill dialog is shown on the activity's fragment manager.
                if (refillDialog.isNotShowing()) {
                    dismiss()

                    refillDialog = RefillBalanceDialog()
                    refillDialog?.show(requireActivity().supportFragmentManager)
                }
            } else {
                showSnackBar(getString(R.string.error_auth_required))
            }
        }

        createCardDialog = ProgressDialog(requireActivity()).apply {
            setMessage(getString(R.string.loading))
        }

        cardBindingDialog = ProgressDialog(requireActivity()).apply {
            setMessage(getString(R.string.payment_request_link_card))
        }

        loadingDialog = ProgressDialog(requireActivity()).apply {
            setMessage(getString(R.string.loading))
        }

        // Read once at setup; later lists reach the adapter through showPaymentList.
        val paymentList: List<PaymentType> = presenter.paymentList

        val paymentClickListener = object : PaymentAdapter.PaymentSelectedListener {

            override fun onPaymentSelected(payment: PaymentType, position: Int) {

                val currentProfile = presenter.profile

                // Choosing a CARD whose paymentId is "A" sets pan to "A" and company to ""; a
                // CORP_BALANCE with id "B" sets company to "B" and pan to ""; any other type
                // clears both.
                currentProfile.paymentType = payment.paymentType
                if (currentProfile.paymentType == "CARD") {
                    currentProfile.pan = payment.paymentId
                } else {
                    currentProfile.pan = ""
                }

                if (currentProfile.paymentType == "CORP_BALANCE") {
                    currentProfile.company = payment.paymentId
                } else {
                    currentProfile.company = ""
                }

                // The profile object from the presenter is edited in place and then passed back to
                // be saved.
                presenter.updateProfile(currentProfile)

                paymentAdapter?.notifyDataSetChanged()

                // The listener hears about the change before the sheet closes.
                listener?.onPaymentUpdated()

                dismiss()
            }

            override fun onPaymentDelete(payment: PaymentType, position: Int) {
                // A card is removed only after the user confirms; cancelling just closes the
                // alert.
                AlertDialog.Builder(requireActivity(), R.style.MyCustomAlertDialogTheme)
                    .setTitle(getString(com.braderel.pro.R.string.payment_removing_card_confirmation))
                    .setPositiveButton(getString(com.braderel.pro.R.string.dialog_answer_confirm),
                        DialogInterface.OnClickListener { dialog, _ ->
                            presenter.requestDeleteCard(payment.paymentId)
                            dialog.dismiss()
                        })
                    .setNegativeButton(getString(com.braderel.pro.R.string.dialog_answer_cancel),
                        DialogInterface.OnClickListener { dialog, _ -> dialog.dismiss() })
                    .create()
                    .show()
            }

            // The adapter gets the presenter's profile at the moment it asks, not a copy taken at
            // setup.
            override fun getProfile(): Profile = presenter.profile
        }

        paymentAdapter = PaymentAdapter(paymentList, paymentClickListener)

        // The divider gets the same start and end inset, both taken from
        // toolbar_back_button_margin_start.
        root.rv_payment.addItemDecoration(
            DividerItemDecorator(
                requireActivity(),
                false,
                true,
                resources.getDimensionPixelSize(com.braderel.pro.R.dimen.toolbar_back_button_margin_start),
                resources.getDimensionPixelSize(com.braderel.pro.R.dimen.toolbar_back_button_margin_start),
                false
            )
        )

        root.rv_payment.adapter = paymentAdapter
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = super.onCreateDialog(savedInstanceState)

        // Only the key release is handled, and it cancels the dialog so onCancel runs; any other
        // key returns false and goes on to the default handling.
        dialog.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                dialog.cancel()
                true
            } else false
        }

        return dialog
    }

    override fun showPaymentList(paymentList: List<PaymentType>) {
        // With tripMode on, the list [CASH, CARD, CORP_BALANCE] becomes [CASH, CARD]; filterTo
        // fills a new list and leaves the given one unchanged.
        if (tripMode) {
            // During a trip only cash and card payments can be chosen
            val list = paymentList.filterTo(ArrayList()) {
                it.paymentType == "CASH" || it.paymentType == "CARD"
            }
            paymentAdapter?.setItems(list)
        } else {
            paymentAdapter?.setItems(paymentList)

            val layoutParams = root.add_card.layoutParams as ViewGroup.MarginLayoutParams
            // The add-card button gets a divider_big top margin when entries exist and 0 when the
            // list is empty; its other margins stay the same.
            layoutParams.setMargins(layoutParams.leftMargin, if (paymentList.isNotEmpty()) resources.getDimensionPixelSize(
                com.braderel.pro.R.dimen.divider_big) else 0, layoutParams.rightMargin, layoutParams.bottomMargin)

            root.add_card.layoutParams = layoutParams
        }
    }

    /**
     * Cancelling through back or an outside tap also notifies the listener, even when nothing was
     * selected.
     */
    override fun onCancel(dialog: DialogInterface) {
        listener?.onPaymentUpdated()
    }

    override fun isContainCardPayment(contain: Boolean) {
        root.tv_edit.visibility = View.INVISIBLE
    }

    override fun showBonusData(value: Double) { }

    override fun showSnackBar(text: String) {
        UiUtils.showSnackBar(text, root, requireActivity())
    }

    /**
     * Loading hides the keyboard and shows the loading dialog; every other state dismisses that
     * dialog first.
     */
    override fun showScreenState(screenState: ScreenState) {
        when(screenState) {
            is ScreenState.Loading -> {
                UiUtils.hideKeyboard(requireActivity(), null)
                loadingDialog.show()
            }
            is ScreenState.Warning -> {
                loadingDialog.dismiss()
                showSnackBar(screenState.errorMessage)
            }
            is ScreenState.Error -> {
                loadingDialog.dismiss()
                showSnackBar(screenState.errorMessage)
            }
            else -> {
                loadingDialog.dismiss()
                // Action 0 reloads the card list and shows a success toast, 1 shows an error
                // toast, and 20 starts binding polling; a null action or any other code only
                // dismisses the loading dialog.
                screenState.action?.let {
                    when(screenState.action) {
                        0 -> {
                            presenter.requestCardList()
                            Toast.makeText(requireActivity(), R.string.payment_adding_card_success, Toast.LENGTH_SHORT).show()
                        }
                        1 -> {
                            Toast.makeText(requireActivity(), R.string.payment_adding_card_error, Toast.LENGTH_SHORT).show()
                        }
                        20 -> {
                            enableBindCheckingProcess(true)
                        }
                    }
                }
            }
        }
    }

    /**
     * Turning this on removes any earlier task, so only one loop runs; the new runnable fires at
     * once and then posts itself again every 5000 ms on the main looper.
     */
    override fun enableBindCheckingProcess(enabled: Boolean) {
        if (enabled) {
            cardBindingDialog.show()

            val task = checkBindingTask
            if (task != null) {
                checkBindingHandler?.removeCallbacks(task)
            }
            // Polls the card list every 5 seconds until the card list comes (enabled = false) or
            // the view is destroyed
            val runnable = runnable {
                presenter.requestCardList()

                // Here this is the Runnable itself, so each run schedules the next one.
                checkBindingHandler?.postDelayed(this, 5000)
            }

            val handler = Handler(Looper.getMainLooper())
            handler.post(runnable)

            checkBindingHandler = handler
            checkBindingTask = runnable
        } else {
            // The check is over: the polling task is removed, as in onDestroyView.
            checkBindingTask?.let { checkBindingHandler?.removeCallbacks(it) }
            // The toast shows only when the binding dialog was open, so turning it off without an
            // earlier start is silent.
            if (cardBindingDialog.isShowing) {
                cardBindingDialog.dismiss()
                Toast.makeText(requireActivity(), R.string.payment_adding_card_request_sent, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun showWebScreen(url: String) { }

    /**
     * Removing the task stops card-list requests after the view is gone; the isInitialized checks
     * cover a view destroyed before setupDialog ran.
     */
    override fun onDestroyView() {
        super.onDestroyView()

        val task = checkBindingTask
        if (task != null) {
            checkBindingHandler?.removeCallbacks(task)
        }

        if (::loadingDialog.isInitialized) loadingDialog.dismiss()
        if (::cardBindingDialog.isInitialized) cardBindingDialog.dismiss()
        createCardDialog?.dismiss()
    }

    override fun onResume() {
        super.onResume()
        // After returning from the browser tab, a stored operationId makes the presenter check
        // that binding.
        presenter.operationId?.let { operationId ->
            presenter.checkCardBinding(operationId)
        }
    }

    override fun showWebScreen(orderId: String, url: String) {
        // Both values must be non-empty; otherwise the user gets an error toast and nothing opens.
        if (orderId.isNotEmpty() && url.isNotEmpty()) {

            // Stored before the tab opens, so onResume can check this operation when the user
            // comes back.
            presenter.operationId = orderId

            // The tab's toolbar and navigation bar colors come from the current theme's
            // attributes.
            val colorSchemeParams = CustomTabColorSchemeParams.Builder()
                .setNavigationBarColor(requireActivity().getColorFromAttr(R.attr.content_bg))
                .setSecondaryToolbarColor(requireActivity().getColorFromAttr(R.attr.accent_bg))
                .setNavigationBarDividerColor(requireActivity().getColorFromAttr(R.attr.accent_bg))
                .setToolbarColor(requireActivity().getColorFromAttr(R.attr.content_bg))
                .build()

            val builder = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(colorSchemeParams)
                .setUrlBarHidingEnabled(true)
                .setShowTitle(true)
            val customTabsIntent = builder.build()
            customTabsIntent.intent.data = Uri.parse(url)
            startActivityForResult(customTabsIntent.intent, 5025)
        } else {
            Toast.makeText(requireActivity(), getString(R.string.error_adding_card), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Implemented by whatever opens the sheet so it can react to a chosen or cancelled payment.
     */
    interface OnPaymentUpdatedListener {

        fun onPaymentUpdated()

    }

}

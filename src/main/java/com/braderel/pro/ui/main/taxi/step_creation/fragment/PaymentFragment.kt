/*
 * Shows the payment step of the taxi order flow: a list of payment types with delete confirmation,
 * a bonus toggle, and add-card and refill buttons, all driven by a Moxy PaymentPresenter that
 * calls back through PaymentView. Adding a card opens a Custom Tab for a URL from the presenter
 * and stores the operation id on the presenter. When a result comes back, onActivityResult asks
 * the presenter to check the binding for that id. A state action can then start a main-looper poll
 * that reloads the card list every five seconds behind a progress dialog until the presenter turns
 * it off. Warning and Error states dismiss the progress dialogs, and onDestroy also cancels the
 * poll.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment

import android.app.ProgressDialog
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MotionEvent
import android.view.View
import android.widget.FrameLayout
import android.widget.TextView
import android.widget.Toast

import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.SwitchCompat
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.recyclerview.widget.RecyclerView

import com.braderel.pro.R
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.dialog.refill_balance.RefillBalanceDialog
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity
import com.braderel.pro.ui.main.taxi.step_creation.base.Navigator
import com.braderel.pro.ui.payment.PaymentPresenter
import com.braderel.pro.ui.payment.PaymentView
import com.braderel.pro.ui.payment.list.PaymentAdapter
import com.braderel.pro.ui.view.recyclerview.DividerItemDecorator
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.NetworkState
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.runnable
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr

import moxy.MvpAppCompatFragment
import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.getKoin

public class PaymentFragment :
    MvpAppCompatFragment(R.layout.fragment_payment),
    Navigator,
    PaymentView {

    /**
     * Built lazily with requireContext() on first use. It is shown while the binding poll runs,
     * and dismissed when polling stops, on Warning or Error states, or in onDestroy.
     */
    private val cardBindingDialog: ProgressDialog by lazy {
        UiUtils.buildProgressDialog(requireContext(), getString(R.string.loading))
    }

    /**
     * Built lazily like cardBindingDialog. Warning and Error states dismiss it if it is showing.
     */
    private val createCardDialog: ProgressDialog by lazy {
        UiUtils.buildProgressDialog(requireContext(), getString(R.string.payment_request_link_card))
    }

    /**
     * The poll's handler and task are kept as a pair so that a later enable, disable or onDestroy
     * can remove the pending callback. Both fields stay set after cancelling.
     */
    private var checkBindingHandler: Handler? = null
    private var checkBindingTask: Runnable? = null

    public override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)

        // This cast requires the host to be StepOrderActivity; any other host throws
        // ClassCastException.
        val stepActivity = activity as StepOrderActivity

        // The adapter gets the presenter's own paymentList and a listener. The listener sends
        // selection to the presenter, guards deletion with a confirmation dialog, and reads the
        // profile from the presenter.
        paymentAdapter = PaymentAdapter(
            presenter.paymentList,
            object : PaymentAdapter.PaymentSelectedListener {
                override fun onPaymentSelected(payment: PaymentType, position: Int) {
                    presenter.onPaymentSelected(payment)
                }

                override fun onPaymentDelete(payment: PaymentType, position: Int) {
                    // Deletion is requested only from the positive button. Cancel just closes the
                    // dialog, so nothing reaches the presenter.
                    AlertDialog.Builder(stepActivity, R.style.MyCustomAlertDialogTheme)
                        .setTitle(R.string.payment_removing_card_confirmation)
                        .setPositiveButton(R.string.dialog_answer_confirm) { dialog, _ ->
                            presenter.requestDeleteCard(payment.paymentId)
                            dialog.dismiss()
                        }
                        .setNegativeButton(R.string.dialog_answer_cancel) { dialog, _ ->
                            dialog.dismiss()
                        }
                        .create()
                        .show()
                }

                override fun getProfile(): Profile = presenter.profile
            }
        )

        requireView().findViewById<RecyclerView>(R.id.rv_payment).adapter = this.paymentAdapter
        val dividerItemDecoration: RecyclerView.ItemDecoration = DividerItemDecorator(
            stepActivity,
            false,
            true,
            resources.getDimensionPixelSize(R.dimen.toolbar_back_button_margin_start),
            resources.getDimensionPixelSize(R.dimen.toolbar_back_button_margin_start),
            false
        )
        requireView().findViewById<RecyclerView>(R.id.rv_payment).addItemDecoration(dividerItemDecoration)

        // This runs after the adapter is attached. showPaymentList uses paymentAdapter?.setItems,
        // which would skip any items delivered while the adapter was still null.
        presenter.init()

        // Authorization is checked first, then connectivity. Only when both pass is the analytics
        // event pushed and addCard called; otherwise a snackbar names the failed check.
        requireView().findViewById<FrameLayout>(R.id.add_card).setOnClickListener {
            if (presenter.profile.authorized) {
                if (NetworkState.isConnectedToInternet(stepActivity)) {
                    AnalyticsHelper.pushEvent(stepActivity, "add_payment_info")
                    presenter.addCard()
                } else {
                    UiUtils.showSnackBar(getString(R.string.error_bad_connection), stepActivity)
                }
            } else {
                UiUtils.showSnackBar(getString(R.string.error_auth_required), stepActivity)
            }
        }

        requireView().findViewById<FrameLayout>(R.id.refill_personal).visibility = View.GONE
        requireView().findViewById<FrameLayout>(R.id.refill_personal).setOnClickListener {
            if (presenter.profile.authorized) {
                // A new RefillBalanceDialog is created only when isNotShowing() holds for the
                // current one, and the field then points at the new dialog.
                if (refillDialog.isNotShowing()) {
                    refillDialog = RefillBalanceDialog()
                    refillDialog!!.show(stepActivity.supportFragmentManager)
                }
            } else {
                UiUtils.showSnackBar(getString(R.string.error_auth_required), stepActivity)
            }
        }

        requireView().findViewById<View>(R.id.layout_bonus).setOnClickListener {
            // Bonus values at or below 1e-9 count as zero, so the tap does nothing. A bonusValue
            // string that parseDouble cannot read throws NumberFormatException.
            if (
                java.lang.Double.parseDouble(presenter.profile.bonusValue)
                <= 1e-9
            ) return@setOnClickListener

            // The layout tap flips the switch in code and passes the new state to the presenter,
            // so the switch and the presenter agree.
            requireView().findViewById<SwitchCompat>(R.id.sv_active).isChecked =
                    !requireView().findViewById<SwitchCompat>(R.id.sv_active).isChecked
            presenter.setAllowBonusPayment(
                requireView().findViewById<SwitchCompat>(R.id.sv_active).isChecked
            )
        }

        // Swipe gestures on the switch are consumed; toggling goes through the bonus layout
        requireView().findViewById<SwitchCompat>(R.id.sv_active).setOnTouchListener { _, motionEvent ->
            motionEvent.actionMasked == MotionEvent.ACTION_MOVE
        }
    }

    private var paymentAdapter: PaymentAdapter? = null

    private var refillDialog: RefillBalanceDialog? = null

    public override fun nextAction(): Int = R.id.action_to_comment

    /**
     * Moxy creates the presenter through this factory, which takes the instance from Koin. It is
     * read throughout the fragment, including inside the adapter listener.
     */
    val presenter: PaymentPresenter by moxyPresenter {
        getKoin().get<PaymentPresenter>()
    }

    public override fun isContainCardPayment(contain: Boolean) {}

    public override fun showSnackBar(text: String) {
        UiUtils.showSnackBar(text, requireActivity())
    }

    /**
     * Visibility depends only on authorization. For example, value 0.0 unchecks the switch; value
     * 12.5 with paymentBonus 1 checks it; with any other paymentBonus the switch keeps its state.
     * The label is roundPrice(value), a space, then the bonus currency string.
     */
    public override fun showBonusData(value: Double) {
        requireView().findViewById<View>(R.id.layout_bonus)
            .visibility = if (presenter.profile.authorized) View.VISIBLE else View.GONE

        if (value <= 1e-9) {
            requireView().findViewById<SwitchCompat>(R.id.sv_active).isChecked = false
        } else if (presenter.profile.paymentBonus == 1) {
            requireView().findViewById<SwitchCompat>(R.id.sv_active).isChecked = true
        }

        val text = (
            RoundUtils.roundPrice(value) +
                " " +
                resources.getString(R.string.currency_bonus)
        )
        requireView().findViewById<TextView>(R.id.tv_value).text = text
    }

    public override fun showPaymentList(paymentList: List<PaymentType>) {
        paymentAdapter?.setItems(paymentList)
        // The divider shows only when the list has at least one item.
        requireView().findViewById<View>(R.id.payment_divider)
            .visibility = if (paymentList.isNotEmpty()) View.VISIBLE else View.GONE
    }

    public override fun showWebScreen(orderId: String, url: String) {
        // Returns quietly when the fragment is detached, because the colors and
        // startActivityForResult need the activity.
        val activity = activity
        if (activity == null) return

        // The order id and the URL must both be non-empty. The id is stored as
        // presenter.operationId before launch, so onActivityResult and onResume treat a binding as
        // pending.
        if (orderId.isNotEmpty() && url.isNotEmpty()) {
            presenter.operationId = orderId
            val defaultColors = CustomTabColorSchemeParams.Builder()
                .setNavigationBarColor(((activity as Context).getColorFromAttr(R.attr.content_bg)))
                .setSecondaryToolbarColor(
                    ((activity as Context).getColorFromAttr(R.attr.accent_bg))
                )
                .setNavigationBarDividerColor(
                    ((activity as Context).getColorFromAttr(R.attr.accent_bg))
                )
                .setToolbarColor(((activity as Context).getColorFromAttr(R.attr.content_bg)))
                .build()

            val customTabsIntent = CustomTabsIntent.Builder()
                .setDefaultColorSchemeParams(defaultColors)
                .setUrlBarHidingEnabled(true)
                .setShowTitle(true)
                .build()

            customTabsIntent.intent.data = Uri.parse(url)

            activity.startActivityForResult(
                customTabsIntent.intent,
                5025
            )
        } else {
            // This runs when either the order id or the URL is empty; no tab opens and no
            // operation id is stored.
            Toast.makeText(activity, activity.getString(R.string.error_adding_card), Toast.LENGTH_SHORT)
                .show()
        }
    }

    /**
     * Enabling shows the dialog, cancels any earlier poll, and posts a new task right away on the
     * main looper. Disabling cancels the poll, and only if the dialog was still showing does it
     * dismiss it and show a toast, so a repeated disable stays silent.
     */
    public override fun enableBindCheckingProcess(enabled: Boolean) {
        if (enabled) {
            cardBindingDialog.show()

            // Removing the previous task first keeps two polls from running at the same time.
            if (checkBindingTask != null && checkBindingHandler != null) {
                checkBindingHandler!!.removeCallbacks(checkBindingTask!!)
            }

            // Polls the card list every 5 seconds until the binding result arrives
            val task: Runnable = runnable {
                presenter.requestCardList()
                // The task reposts itself 5000 ms after each request until removeCallbacks on the
                // stored pair stops it.
                checkBindingHandler?.postDelayed(this, 5000L)
            }

            val callbackHandler = Handler(Looper.getMainLooper())
            callbackHandler.post(task)

            // When this runs on the main thread, post() only queues the task. The fields are
            // therefore set before its first run, which then finds checkBindingHandler non-null.
            checkBindingHandler = callbackHandler
            checkBindingTask = task
        } else {
            if (checkBindingTask != null && checkBindingHandler != null) {
                checkBindingHandler!!.removeCallbacks(checkBindingTask!!)
            }

            if (cardBindingDialog.isShowing) {
                cardBindingDialog.dismiss()
                // activity!! requires the fragment to still be attached when polling is disabled.
                Toast.makeText(
                    activity!!,
                    R.string.payment_adding_card_request_sent,
                    Toast.LENGTH_SHORT
                ).show()
            }
        }
    }

    public override fun onDestroy() {
        super.onDestroy()

        // Stops the poll so the task no longer reposts itself or calls the presenter after the
        // fragment is destroyed.
        if (checkBindingTask != null && checkBindingHandler != null) {
            checkBindingHandler!!.removeCallbacks(checkBindingTask!!)
        }

        if (cardBindingDialog.isShowing) {
            cardBindingDialog.dismiss()
        }
    }

    /**
     * Same Custom Tab setup as the two-argument overload, but it stores no operation id and uses
     * request code 5026. A result from it triggers a binding check only if an earlier id is still
     * stored.
     */
    public override fun showWebScreen(url: String) {
        val activity = activity
        if (activity == null) return

        val defaultColors = CustomTabColorSchemeParams.Builder()
            .setNavigationBarColor(activity.getColorFromAttr(R.attr.content_bg))
            .setSecondaryToolbarColor(activity.getColorFromAttr(R.attr.accent_bg))
            .setNavigationBarDividerColor(activity.getColorFromAttr(R.attr.accent_bg))
            .setToolbarColor(activity.getColorFromAttr(R.attr.content_bg))
            .build()

        val customTabsIntent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(defaultColors)
            .setUrlBarHidingEnabled(true)
            .setShowTitle(true)
            .build()

        customTabsIntent.intent.data = Uri.parse(url)

        activity.startActivityForResult(
            customTabsIntent.intent,
            5026
        )
    }

    public override fun onResume() {
        super.onResume()

        // While an operation id is stored, the balance refresh is skipped. Otherwise an authorized
        // profile reloads its balance each time the fragment resumes.
        if (presenter.operationId == null && presenter.profile.authorized) {
            presenter.requestClientBalance()
        }
    }

    public override fun onActivityResult(
        requestCode: Int,
        resultCode: Int,
        data: Intent?
    ) {
        super.onActivityResult(requestCode, resultCode, data)

        // requestCode, resultCode and data are not inspected. Any result triggers checkCardBinding
        // as long as presenter.operationId is set.
        val operationId = presenter.operationId
        if (operationId != null) {
            presenter.checkCardBinding(operationId)
        }
    }

    public override fun showScreenState(screenState: ScreenState) {
        // The host activity renders every state first; the branches below add this fragment's own
        // handling.
        val stepActivity = (activity as StepOrderActivity).apply {
            showScreenState(screenState)
        }

        if (screenState is ScreenState.Loading) {
            UiUtils.hideKeyboard(stepActivity, null)
        } else if (screenState is ScreenState.Warning) {
            UiUtils.showSnackBar(screenState.errorMessage, stepActivity)

            if (cardBindingDialog.isShowing) {
                cardBindingDialog.dismiss()
            }

            if (createCardDialog.isShowing) {
                createCardDialog.dismiss()
            }
        } else if (screenState is ScreenState.Error) {
            if (cardBindingDialog.isShowing) {
                cardBindingDialog.dismiss()
            }

            if (createCardDialog.isShowing) {
                createCardDialog.dismiss()
            }
        } else if (screenState.action != null) {
            when (screenState.action) {
                0 -> {
                    // Code 0 reloads the card list and shows the success toast.
                    presenter.requestCardList()

                    Toast.makeText(
                        stepActivity,
                        R.string.payment_adding_card_success,
                        Toast.LENGTH_SHORT
                    ).show()
                }

                1 -> Toast.makeText(
                    stepActivity,
                    R.string.payment_adding_card_error,
                    Toast.LENGTH_SHORT
                ).show()

                // Code 20 starts the five-second binding poll along with its progress dialog.
                20 -> enableBindCheckingProcess(true)
            }
        }
    }
}

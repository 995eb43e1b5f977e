/*
 * Runs the payment-methods screen: it shows the presenter's payment list, lets an authorized user
 * add or delete a card, open the balance refill dialog and switch bonus payment on or off. Adding
 * a card starts when the presenter calls showWebScreen(orderId, url). The activity stores the
 * order id as presenter.operationId and opens BrowseActivity for a result. When any result comes
 * back, onActivityResult asks the presenter to check the binding. ScreenState updates drive the
 * loading, warning and error views, and action 20 starts a main-thread loop that re-requests the
 * card list until enableBindCheckingProcess(false) or onDestroy removes the task.
 */
package com.braderel.pro.ui.payment

import android.app.ProgressDialog
import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.os.Handler
import android.os.Looper
import android.view.MenuItem
import android.view.View
import android.widget.Toast
import androidx.appcompat.app.AlertDialog
import androidx.appcompat.widget.Toolbar
import androidx.browser.customtabs.CustomTabColorSchemeParams
import androidx.browser.customtabs.CustomTabsIntent
import androidx.core.view.isVisible
import com.braderel.pro.R
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.MvpLocalizedCompatActivity
import com.braderel.pro.ui.dialog.refill_balance.RefillBalanceDialog
import com.braderel.pro.ui.other.browse.BrowseActivity
import com.braderel.pro.ui.payment.list.PaymentAdapter
import com.braderel.pro.ui.view.recyclerview.DividerItemDecorator
import com.braderel.pro.util.AnalyticsHelper
import com.braderel.pro.util.NetworkState
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.runnable
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getColorFromAttr
import kotlinx.android.synthetic.main.activity_payment.*
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class PaymentActivity : MvpLocalizedCompatActivity(R.layout.activity_payment), PaymentView {

    /**
     * The presenter comes from Moxy's moxyPresenter delegate, with the instance resolved from
     * Koin's root scope.
     */
    val presenter: PaymentPresenter by moxyPresenter { getKoin().scopeRegistry.rootScope.get(PaymentPresenter::class) }
    private var paymentAdapter: PaymentAdapter? = null
    /**
     * Keeps the last refill dialog so that a later tap can tell whether one is still on screen.
     */
    internal var refillDialog: RefillBalanceDialog? = null
    /**
     * The handler and its posted task are kept together so the polling loop can be cancelled
     * through removeCallbacks.
     */
    private var checkBindingHandler: Handler? = null
    private var checkBindingTask: Runnable? = null
    /**
     * Shown for as long as the card-binding check is polling.
     */
    private var cardBindingDialog: ProgressDialog? = null
    private var createCardDialog: ProgressDialog? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setTitle(R.string.menu_payment_title)
        presenter.init()

        createCardDialog = ProgressDialog(this).apply {
            setMessage(getString(R.string.loading))
        }
        cardBindingDialog = ProgressDialog(this).apply {
            setMessage(getString(R.string.payment_request_link_card))
        }

        // Pull-to-refresh reloads the balance; showScreenState clears the refreshing spinner for
        // every state it receives.
        content.setOnRefreshListener {
            presenter.requestClientBalance()
        }

        setSupportActionBar(toolbar as Toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The adapter reads presenter.paymentList and presenter.profile on demand, and passes
        // selections and delete requests back to the presenter.
        paymentAdapter = PaymentAdapter(presenter.paymentList, object : PaymentAdapter.PaymentSelectedListener {
            override fun onPaymentSelected(payment: PaymentType, position: Int) {
                presenter.onPaymentSelected(payment)
            }

            override fun onPaymentDelete(payment: PaymentType, position: Int) {
                // A card is deleted only after the user confirms. Its removal comes back as
                // ScreenState action 2, which reloads the card list.
                AlertDialog.Builder(this@PaymentActivity, R.style.MyCustomAlertDialogTheme)
                    .setTitle(getString(R.string.payment_removing_card_confirmation))
                    .setPositiveButton(getString(R.string.dialog_answer_confirm)) { dialog, _ ->
                        presenter.requestDeleteCard(payment.paymentId)
                        dialog.dismiss()
                    }
                    .setNegativeButton(getString(R.string.dialog_answer_cancel), { dialog, _ -> dialog.dismiss() })
                    .create()
                    .show()
            }

            override fun getProfile(): Profile {
                return presenter.profile
            }
        })
        rv_payment.adapter = paymentAdapter
        rv_payment.addItemDecoration(DividerItemDecorator(this, false, true,
            resources.getDimensionPixelSize(R.dimen.toolbar_back_button_margin_start),
            resources.getDimensionPixelSize(R.dimen.toolbar_back_button_margin_start), false))

        add_card.visibility = View.VISIBLE
        // Taps closer together than 400 ms are debounced. A card can be added only by an
        // authorized user with a network connection; each other case shows a snackbar instead.
        add_card.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                if (presenter.profile.authorized) {
                    if(NetworkState.isConnectedToInternet(this@PaymentActivity)) {
                        AnalyticsHelper.pushEvent(this@PaymentActivity, "add_payment_info")
                        presenter.addCard()
                    } else {
                        UiUtils.showSnackBar(getString(R.string.error_bad_connection), this@PaymentActivity)
                    }
                } else {
                    UiUtils.showSnackBar(getString(R.string.error_auth_required), this@PaymentActivity)
                }
            }
        })

        // The refill button starts hidden even though its click handler is set up below.
        refill_personal.visibility = View.GONE
        refill_personal.setOnClickListener(object : DebouncingClickListener(400) {
            override fun doClick(v: View) {
                if (presenter.profile.authorized) {
                    // A new dialog is created only when the stored one is not showing, so quick
                    // repeated taps do not stack dialogs.
                    if (refillDialog.isNotShowing()) {
                        refillDialog = RefillBalanceDialog()
                        refillDialog?.show(supportFragmentManager)
                    }
                } else {
                    UiUtils.showSnackBar(getString(R.string.error_auth_required), this@PaymentActivity)
                }
            }
        })

        layout_bonus.setOnClickListener {
            // Bonus payment can only be toggled when there is a non-zero bonus balance
            if (presenter.profile.bonusValue.toDouble() > 1e-9) {
                // The switch is flipped first, and its new state is what the presenter receives.
                sv_active.isChecked = !sv_active.isChecked
                presenter.setAllowBonusPayment(sv_active.isChecked)
            }
        }
    }

    /**
     * The bonus row is visible only to authorized users. The switch shows profile.paymentBonus ==
     * 1 only when the value is above 1e-9, so a value of 0.0 always leaves it unchecked.
     */
    override fun showBonusData(value: Double) {
        layout_bonus.visibility = if (presenter.profile.authorized) View.VISIBLE else View.GONE

        if (value > 1e-9) sv_active.isChecked = presenter.profile.paymentBonus == 1
        else sv_active.isChecked = false

        tv_value.text = "${RoundUtils.roundPrice(value)} ${resources.getString(R.string.currency_bonus)}"

        // When the screen was opened with arg_enable_bonus set to true, bonus payment is switched
        // on 500 ms later, but only if the profile's bonus balance is positive. The delayed task
        // is posted on every call to showBonusData.
        intent.extras?.let { bundle ->
            if (bundle.getBoolean("arg_enable_bonus")) {
                Handler(Looper.getMainLooper()).postDelayed({
                    if (presenter.profile.bonusValue.toDouble() > 1e-9) {
                        sv_active.isChecked = true
                        presenter.setAllowBonusPayment(true)
                    }
                }, 500)
            }
        }
    }

    override fun showWebScreen(orderId: String, url: String) {
        // An empty order id or url shows an error toast instead. operationId is set before the
        // launch so that onResume skips the balance reload and onActivityResult starts the binding
        // check.
        if (orderId.isNotEmpty() && url.isNotEmpty()) {
            presenter.operationId = orderId
            startActivityForResult(
                Intent(this, BrowseActivity::class.java)
                    .putExtra("title", getString(R.string.payment_adding_card))
                    .putExtra("url", url)
                    .putExtra("type", "web_view_request_url")
                    .putExtra("order_id", orderId)
                    .putExtra("web_view_card", true),
                5025
            )
        } else {
            Toast.makeText(this, getString(R.string.error_adding_card), Toast.LENGTH_SHORT).show()
        }
    }

    /**
     * Opens the url in a Custom Tab coloured from theme attributes, using request code 5026.
     */
    override fun showWebScreen(url: String) {
        val intent = CustomTabsIntent.Builder()
            .setDefaultColorSchemeParams(
                CustomTabColorSchemeParams.Builder()
                    .setNavigationBarColor(getColorFromAttr(R.attr.content_bg))
                    .setSecondaryToolbarColor(getColorFromAttr(R.attr.accent_bg))
                    .setNavigationBarDividerColor(getColorFromAttr(R.attr.accent_bg))
                    .setToolbarColor(getColorFromAttr(R.attr.content_bg))
                    .build()
            )
            .setUrlBarHidingEnabled(true)
            .setShowTitle(true)
            .build()
        intent.intent.data = Uri.parse(url)
        startActivityForResult(intent.intent, 5026)
    }

    override fun onResume() {
        super.onResume()
        // Skips the reload while a card operation is pending (operationId is not null) or when the
        // user is not authorized.
        if (presenter.operationId == null && presenter.profile.authorized) {
            presenter.requestClientBalance()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)

        // Neither requestCode nor resultCode is checked, so any returning activity triggers the
        // binding check while operationId is set.
        presenter.operationId?.let {
            presenter.checkCardBinding(it)
        }
    }

    override fun onDestroy() {
        super.onDestroy()

        // Removing the task ends a polling loop still running, which would otherwise keep calling
        // the presenter after the activity is destroyed.
        checkBindingTask?.let { checkBindingHandler?.removeCallbacks(it) }
        // Dismissing here keeps the progress dialogs from outliving the activity's window.
        cardBindingDialog?.dismiss()
        createCardDialog?.dismiss()
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // The toolbar's up arrow behaves like the back button.
        return if (item.itemId == android.R.id.home) {
            super.onBackPressed()
            true
        } else {
            super.onOptionsItemSelected(item)
        }
    }

    override fun showPaymentList(paymentList: List<PaymentType>) {
        paymentAdapter?.setItems(paymentList)
        // The divider is hidden for an empty list.
        payment_divider.visibility = if (paymentList.isEmpty()) View.GONE else View.VISIBLE
    }

    override fun isContainCardPayment(contain: Boolean) {}

    override fun showSnackBar(text: String) = UiUtils.showSnackBar(text, this)

    /**
     * With enabled true, any earlier task is removed first so only one loop runs. A fresh
     * main-looper handler runs the new task at once, so card-list requests go out at about 0 s, 5
     * s, 10 s and so on.
     */
    override fun enableBindCheckingProcess(enabled: Boolean) {
        if (enabled) {
            cardBindingDialog?.show()

            checkBindingTask?.let { checkBindingHandler?.removeCallbacks(it) }
            // Polls the card list every 5 seconds until the task is removed
            val runnable = runnable {
                presenter.requestCardList()
                checkBindingHandler?.postDelayed(this, 5000)
            }
            checkBindingHandler = Handler(Looper.getMainLooper()).apply {
                post(runnable)
            }
            checkBindingTask = runnable
        } else {
            // The check is over: the polling task is removed, as in onDestroy.
            checkBindingTask?.let { checkBindingHandler?.removeCallbacks(it) }
            // The "request sent" toast appears only if a check was actually in progress, so
            // disabling with no active check shows nothing.
            if (cardBindingDialog?.isShowing == true) {
                cardBindingDialog?.dismiss()
                Toast.makeText(this, R.string.payment_adding_card_request_sent, Toast.LENGTH_SHORT).show()
            }
        }
    }

    override fun showScreenState(screenState: ScreenState) {
        // Content is hidden only during Loading, and the refresh spinner is cleared for every
        // state.
        content.isVisible = screenState !is ScreenState.Loading
        content.isRefreshing = false

        if (screenState is ScreenState.Loading) {
            UiUtils.hideKeyboard(this, null)
            UiUtils.changeFullscreenDialogState(fullscreen_dialog, "LOADING", null, null)
        } else if (screenState is ScreenState.Warning) {
            UiUtils.showSnackBar(screenState.errorMessage, this)
            UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)

            if (cardBindingDialog?.isShowing == true) cardBindingDialog?.dismiss()
            if (createCardDialog?.isShowing == true) createCardDialog?.dismiss()
        } else if (screenState is ScreenState.Error) {
            UiUtils.changeFullscreenDialogState(fullscreen_dialog, "WARNING", screenState.errorMessage, null)

            if (cardBindingDialog?.isShowing == true) cardBindingDialog?.dismiss()
            if (createCardDialog?.isShowing == true) createCardDialog?.dismiss()
        } else {
            UiUtils.changeFullscreenDialogState(fullscreen_dialog, "HIDDEN", null, null)

            // A null action changes nothing beyond hiding the full-screen dialog, and unlisted
            // codes are ignored.
            screenState.action?.let {
                when (it) {
                    // card linked
                    0 -> {
                        presenter.requestCardList()
                        Toast.makeText(this, R.string.payment_adding_card_success, Toast.LENGTH_SHORT).show()
                    }
                    // card linking failed
                    1 -> {
                        Toast.makeText(this, R.string.payment_adding_card_error, Toast.LENGTH_SHORT).show()
                    }
                    // card deleted
                    2 -> {
                        presenter.requestCardList()
                    }
                    // card adding started, wait for binding
                    20 -> {
                        // Shows the binding progress dialog and starts the polling loop.
                        enableBindCheckingProcess(true)
                    }
                }
            }
        }
    }
}

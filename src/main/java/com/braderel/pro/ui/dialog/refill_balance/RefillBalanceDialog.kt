/*
 * A bottom-sheet dialog where the user enters an amount to add to their balance and sends it to a
 * presenter. A text watcher keeps the input as digits followed by a space and a currency symbol,
 * capped at maxValue. On submit, the amount must also be at least minValue. The presenter reports
 * back through the view methods: loading state locks the sheet, and a returned URL closes the
 * dialog and opens in the host activity. allowCloseDialog links the loading state to back-key
 * handling.
 */
package com.braderel.pro.ui.dialog.refill_balance

import android.annotation.SuppressLint
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.FrameLayout
import android.widget.ProgressBar
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import androidx.lifecycle.lifecycleScope
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.ui.payment.PaymentActivity
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.ui.view.TouchableEditText
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.UiUtils
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.getKoin

class RefillBalanceDialog: BottomSheetStyledMvpDialog(), RefillBalanceView {

    /**
     * Inflated once on first access and reused. Every later lookup by id searches this same view
     * tree.
     */
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_refill_personal_balance, null) as ViewGroup }
    /**
     * The inclusive range that the submit button accepts. The watcher enforces only the upper
     * bound while the user types.
     */
    private val minValue = 10
    private val maxValue = 10000
    /**
     * Set to false while loading, so the back key cannot close the dialog during a request.
     */
    private var allowCloseDialog = true

    /**
     * The presenter comes from the Koin root scope inside Moxy's delegate, so Moxy controls when
     * it is created and kept.
     */
    val presenter by moxyPresenter { getKoin().scopeRegistry.rootScope.get<RefillBalancePresenter>() }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = super.onCreateDialog(savedInstanceState).apply {
            setContentView(root)
            setOnKeyListener { _, keyCode, keyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                    this@RefillBalanceDialog.dismiss()
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }

            // Called while the dialog is being built, before the input listeners are attached.
            presenter.init()

            setOnShowListener { di ->
                with(di as BottomSheetDialog) {
                    val bottomSheet = findViewById<FrameLayout>(R.id.design_bottom_sheet)
                    bottomSheet?.let { layout ->
                        BottomSheetBehavior.from(layout)
                            .addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                                override fun onSlide(view: View, dist: Float) {
                                    // Any drag of the sheet hides the keyboard for the focused
                                    // view.
                                    UiUtils.hideKeyboard(requireActivity(), this@apply.currentFocus)
                                }

                                override fun onStateChanged(view: View, newState: Int) {}
                            })
                    }
                }
            }

            // This listener replaces the one set a few lines earlier, because a dialog keeps a
            // single key listener. Only this version honours allowCloseDialog.
            setOnKeyListener { _, keyCode, keyEvent ->
                if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                    if (allowCloseDialog) this@RefillBalanceDialog.dismiss()
                    return@setOnKeyListener true
                }
                return@setOnKeyListener false
            }


            // Keeps the sum formatted as "<digits> <currency>" and not above maxValue
            val sumWatcher = object: TextWatcher {
                var beforeText = ""
                var beforeValue = ""

                override fun beforeTextChanged(s: CharSequence, start: Int, count: Int, after: Int) {
                    beforeText = root.findViewById<TouchableEditText>(R.id.ed_sum)!!.text.toString()
                    // Keeps only the digits from before the edit, so an invalid edit can be rolled
                    // back to them.
                    beforeValue = beforeText.trim().replace("[^0123456789]".toRegex(), "")
                }
                override fun onTextChanged(s: CharSequence, start: Int, before: Int, count: Int) { }
                override fun afterTextChanged(s: Editable) {
                    try {
                        val priceText = BusinessUtils.getCurrencySymbol(root.context, presenter.profile.balanceCurrency)
                        // Removed while this method calls setText, which would otherwise trigger
                        // afterTextChanged again. It is re-added at the end.
                        root.findViewById<TouchableEditText>(R.id.ed_sum)!!.removeTextChangedListener(this)
                        // The field holds only " <symbol>" after the user deletes every digit, so
                        // it is cleared instead of reformatted.
                        if (root.findViewById<TouchableEditText>(R.id.ed_sum)!!.text.toString() == " $priceText") {
                            root.findViewById<TouchableEditText>(R.id.ed_sum)!!.text?.clear()
                        } else {
                            if (root.findViewById<TouchableEditText>(R.id.ed_sum)!!.text.toString().isNotEmpty()) {
                                val value = root.findViewById<TouchableEditText>(R.id.ed_sum)!!.text.toString().trim().replace("[^0123456789]".toRegex(), "")

                                val maxCount = maxValue.toString().length
                                // Leading zeros are dropped by toInt. For example, "0123 <sym>"
                                // becomes "123 <sym>", with the caret placed before the space.
                                // maxCount (5 digits for 10000) guards toInt against overflow on
                                // long input.
                                if (value.length in 1..maxCount && value.toInt() <= maxValue)  {
                                    root.findViewById<TouchableEditText>(R.id.ed_sum)!!.setText("${value.toInt()} $priceText")
                                    root.findViewById<TouchableEditText>(R.id.ed_sum)!!.setSelection(root.findViewById<TouchableEditText>(R.id.ed_sum)!!.text.toString().length - priceText.length - 1)
                                } else {
                                    // Example: with "10000" and one more digit typed, "100000" has
                                    // six digits. The field goes back to "10000 <sym>" and a
                                    // max-value snackbar appears.
                                    if (beforeValue.isNotEmpty()) {
                                        root.findViewById<TouchableEditText>(R.id.ed_sum)!!.setText("${beforeValue.toInt()} $priceText")
                                        root.findViewById<TouchableEditText>(R.id.ed_sum)!!.setSelection(beforeValue.toInt().toString().length)
                                        UiUtils.showSnackBar(getString(R.string.error_max_value_is, maxValue.toString()), root, requireActivity())
                                    } else
                                        UiUtils.showSnackBar(getString(R.string.error_wrong_number), root, requireActivity())
                                }

                                // If nothing but the symbol and space (or less) would remain, the
                                // field is emptied. An empty field disables the accept button on
                                // the next line.
                                if (root.findViewById<TouchableEditText>(R.id.ed_sum)!!.text.toString().length <= priceText.length + 1) root.findViewById<TouchableEditText>(R.id.ed_sum)!!.setText("")
                            }
                        }

                        // Any exception in this block is only printed. In that case the listener
                        // is not re-added, because the re-add is the last step inside the try.
                        root.findViewById<CardView>(R.id.btn_accept_refill_sum)!!.isEnabled = !root.findViewById<TouchableEditText>(R.id.ed_sum)!!.text.isNullOrEmpty()

                        root.findViewById<TouchableEditText>(R.id.ed_sum)!!.addTextChangedListener(this)
                    } catch (e: Exception) { e.printStackTrace() }
                }
            }

            root.findViewById<TouchableEditText>(R.id.ed_sum)!!.addTextChangedListener(sumWatcher)
            root.findViewById<TouchableEditText>(R.id.ed_sum)!!.addOnSelectionChangedListener(object: TouchableEditText.ISelectionChangedListener {
                override fun selectionChanged(selection: Int) {
                    // Whenever the caret would land inside the currency suffix, it is clamped to
                    // the end of the digits. For "250 <sym>", any position past 3 becomes 3.
                    if (selection > 0) {
                        val value = root.findViewById<TouchableEditText>(R.id.ed_sum)!!.text.toString().trim().replace("[^0123456789]".toRegex(), "")

                        if (selection > value.length) root.findViewById<TouchableEditText>(R.id.ed_sum)!!.setSelection(value.length)
                    }
                }
            })

            // Returning false lets the default IME action also run after focus is cleared and the
            // keyboard is hidden.
            root.findViewById<TouchableEditText>(R.id.ed_sum)!!.setOnEditorActionListener { _, actionId, _ ->
                if (actionId == EditorInfo.IME_ACTION_DONE) {
                    root.findViewById<TouchableEditText>(R.id.ed_sum)!!.clearFocus()
                    UiUtils.hideKeyboard(requireActivity(), root.findViewById<TouchableEditText>(R.id.ed_sum))
                }
                return@setOnEditorActionListener false
            }

            root.findViewById<CardView>(R.id.btn_accept_refill_sum)!!.setOnClickListener {
                val text = root.findViewById<TouchableEditText>(R.id.ed_sum)!!.text
                // Parses the digits from the field and checks them against both bounds. For
                // example, "5 <sym>" parses to 5, which is below 10, so a snackbar is shown and
                // nothing is sent.
                val refillPrice = text.toString().trim().replace("[^.0123456789]".toRegex(), "").toIntOrNull()

                if (refillPrice == null || text.isNullOrEmpty() || refillPrice > maxValue || refillPrice < minValue)
                    UiUtils.showSnackBar(getString(R.string.error_wrong_number), root, requireActivity())
                else
                    presenter.refill(refillPrice.toString())
            }
        }

        return dialog
    }

    override fun showPriceEditHint(hint: String) {
        root.findViewById<TouchableEditText>(R.id.ed_sum)!!.hint = hint
    }

    /**
     * The dialog closes before the URL is passed on. Only the two listed activity types receive
     * it. In any other host, the URL is dropped.
     */
    override fun showRefillUrl(url: String) {
        dismiss()

        (activity as? PaymentActivity)?.showWebScreen(url)
        (activity as? TrackingActivity)?.showWebScreen(url)
    }

    override fun showScreenState(screenState: ScreenState) {
        // Runs on the main dispatcher, so the view changes below happen on the UI thread.
        lifecycleScope.launch(Dispatchers.Main) {
            (dialog as? BottomSheetDialog)?.behavior?.isDraggable = screenState !is ScreenState.Loading
            allowCloseDialog = screenState !is ScreenState.Loading
            dialog?.setCancelable(screenState !is ScreenState.Loading)

            root.findViewById<TouchableEditText>(R.id.ed_sum)!!.isEnabled = screenState !is ScreenState.Loading

            root.findViewById<ProgressBar>(R.id.progress)!!.visibility = if (screenState is ScreenState.Loading) View.VISIBLE else View.GONE
            root.findViewById<CardView>(R.id.btn_accept_refill_sum)!!.isEnabled = screenState !is ScreenState.Loading
            root.findViewById<AppCompatTextView>(R.id.button_text)!!.visibility = if (screenState is ScreenState.Loading) View.INVISIBLE else View.VISIBLE

            when {
                // Only Warning states produce a message. Other non-loading states just unlock the
                // controls.
                screenState is ScreenState.Warning -> UiUtils.showSnackBar(screenState.errorMessage, root, requireActivity())
            }
        }
    }
}

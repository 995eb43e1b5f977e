/*
 * A bottom-sheet dialog that lets the user pick a positive whole quantity of a tariff's unit,
 * shows the running total price with a currency symbol and passes the chosen quantity to a
 * listener. The EditText holds the count: the minus and plus buttons rewrite it, and every summary
 * refresh reads it back through getCount and getSumPrice. The presenter loads the profile and
 * calls showProfile, which stores it so later refreshes use its currency instead of the RUB
 * fallback. All handlers are wired in setupDialog, so tariff and listener must already be set
 * through the secondary constructor.
 */
package com.braderel.pro.ui.dialog.quantity_selection

import android.app.Dialog
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageButton
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.business.BusinessUtils
import com.braderel.pro.util.ui.UiUtils

import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.getKoin

class QuantitySelectionDialog() : BottomSheetStyledMvpDialog(), QuantitySelectionView {

    /**
     * Set only by the secondary constructor; if it is null, confirming still hides the keyboard
     * and dismisses but reports nothing.
     */
    private var listener: QuantitySelectionListener? = null

    interface QuantitySelectionListener {
        fun onConfirm(quantity: String)
    }

    val presenter by moxyPresenter { getKoin().get<QuantitySelectionPresenter>() }

    private var tariff: Tariff? = null
    /**
     * Null until showProfile runs, and until then every summary uses the RUB currency symbol.
     */
    private var profile: Profile? = null

    /**
     * Inflated on first access without a parent, then made the dialog content in setupDialog.
     */
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_quantity_picker, null) as ViewGroup
    }

    constructor(tariff: Tariff, listener: QuantitySelectionListener) : this() {
        this.listener = listener
        this.tariff = tariff
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)
        // Once shown, the sheet is forced fully expanded so the whole layout is visible; the cast
        // assumes the dialog is a BottomSheetDialog.
        dialog.setOnShowListener {
            val d: BottomSheetDialog = dialog as BottomSheetDialog
            val bottomSheet = d.findViewById<FrameLayout?>(com.google.android.material.R.id.design_bottom_sheet)
            bottomSheet?.let {
                BottomSheetBehavior.from(it).state = BottomSheetBehavior.STATE_EXPANDED
            }
        }

        // Back is handled only on key release and only while cancelable, and returning true
        // consumes it; any other key or phase returns false and is left to other handling.
        dialog.setOnKeyListener { _, keyCode, event ->
            if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP && isCancelable) {
                dismiss()

                true
            } else {
                false
            }
        }

        root.findViewById<TextView>(R.id.tv_unit).text = " ${tariff?.unitName}"

        root.findViewById<ImageButton>(R.id.btn_minus).setOnClickListener {
            // Keeps the count at 1 or above, so at 1, or with empty or invalid text (read as 0),
            // the button does nothing.
            if (getCount() > 1) {
                root.findViewById<EditText>(R.id.ed_quantity).setText((getCount() - 1).toString())
                root.findViewById<TextView>(R.id.tv_summary).text =
                    "${getSumPrice()} ${
                        BusinessUtils.getCurrencySymbol(
                            requireActivity(),
                            profile?.balanceCurrency ?: "RUB"
                        )
                    }"
            }
        }
        root.findViewById<ImageButton>(R.id.btn_plus).setOnClickListener {
            // Empty or invalid text reads as 0, so plus turns it into 1; text "4" becomes "5".
            root.findViewById<EditText>(R.id.ed_quantity).setText((getCount() + 1).toString())
            root.findViewById<TextView>(R.id.tv_summary).text =
                "${getSumPrice()} ${
                    BusinessUtils.getCurrencySymbol(
                        requireActivity(),
                        profile?.balanceCurrency ?: "RUB"
                    )
                }"
        }
        root.findViewById<CardView>(R.id.cv_continue).setOnClickListener {
            val quantity = root.findViewById<EditText>(R.id.ed_quantity).text.toString().trim()
            // Only text that parses to an Int above zero passes: "007" passes, while "0", "-3",
            // "abc" or a number too large for Int shows the error instead.
            if ((if (quantity.isNotEmpty()) quantity.toIntOrNull() ?: 0 else 0) > 0) {
                root.findViewById<EditText>(R.id.ed_quantity).clearFocus()
                UiUtils.hideKeyboard(requireActivity(), root.findViewById(R.id.ed_quantity))

                // Going through toInt normalizes the text, so "007" is reported as "7".
                listener?.onConfirm(if (quantity.isNotEmpty()) quantity.toInt().toString() else "0")

                // The listener has already run at this point, so it sees the dialog still showing.
                root.postDelayed({
                    dismiss()
                }, 200)
            } else {
                root.findViewById<EditText>(R.id.ed_quantity).error =
                    getString(R.string.error_wrong_selected_quantity)
            }
        }
        root.findViewById<EditText>(R.id.ed_quantity).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}

            // Runs on every edit, including the setText calls from the minus and plus buttons, so
            // the total always follows the field.
            override fun afterTextChanged(s: Editable?) {
                root.findViewById<TextView>(R.id.tv_summary).text =
                    "${getSumPrice()} ${
                        BusinessUtils.getCurrencySymbol(
                            requireActivity(),
                            profile?.balanceCurrency ?: "RUB"
                        )
                    }"
            }

            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
        })
        root.findViewById<EditText>(R.id.ed_quantity).setOnEditorActionListener(object :
                TextView.OnEditorActionListener {
                override fun onEditorAction(
                    v: TextView?,
                    actionId: Int,
                    event: KeyEvent?
                ): Boolean {
                    // Done only drops focus and hides the keyboard; it does not confirm the
                    // quantity.
                    if (actionId == EditorInfo.IME_ACTION_DONE) {
                        root.findViewById<EditText>(R.id.ed_quantity).clearFocus()
                        UiUtils.hideKeyboard(requireActivity(), root.findViewById(R.id.ed_quantity))

                        return true
                    }

                    return false
                }
            })

        // Initial total; if the profile has not arrived yet, this uses the RUB fallback until
        // showProfile redraws it.
        root.findViewById<TextView>(R.id.tv_summary).text =
            "${getSumPrice()} ${
                BusinessUtils.getCurrencySymbol(
                    requireActivity(),
                    profile?.balanceCurrency ?: "RUB"
                )
            }"
    }

    /**
     * The field is read again on each call; empty, non-numeric, zero, negative and
     * out-of-Int-range text all yield 0.
     */
    private fun getCount(): Int {
        val quantity = root.findViewById<EditText>(R.id.ed_quantity).text.toString().trim()
        val parsedQuantity = if (quantity.isNotEmpty()) quantity.toIntOrNull() ?: 0 else 0

        return if (parsedQuantity > 0)
            parsedQuantity
        else
            0
    }

    /**
     * The unit price is multiplied by the count and then formatted: a unit price of 12.5 with text
     * "3" gives roundPrice(37.5). Without a tariff the result is "0".
     */
    private fun getSumPrice(): String =
        if (tariff != null) {
            RoundUtils.roundPrice(
                tariff!!.unitPrice * getCount()
            )
        } else {
            "0"
        }

    /**
     * The profile is stored so later button and typing refreshes use its currency, and the total
     * is redrawn at once.
     */
    override fun showProfile(profile: Profile) {
        this.profile = profile

        root.findViewById<TextView>(R.id.tv_summary).text =
            "${getSumPrice()} ${
                BusinessUtils.getCurrencySymbol(
                    requireActivity(),
                    profile.balanceCurrency
                )
            }"
    }
}

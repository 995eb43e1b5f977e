/*
 * A bottom-sheet dialog that takes a promo code and then swaps its input field for a status panel
 * showing success or failure. In coupon mode, submitting hands the typed text to the presenter,
 * and results come back through the PromoCodeView callbacks, which redraw the shared inflated
 * root. In order-promo mode, setup asks the presenter for the temp order and relabels the button,
 * and submitting passes the text to the listener instead. The input and the status panel live in
 * one layout and are switched by visibility. Once a result is shown, the button's click handler is
 * replaced with dismiss.
 */
package com.braderel.pro.ui.dialog.promocode

import android.app.Dialog
import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.KeyEvent
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import android.view.inputmethod.EditorInfo
import android.widget.EditText
import android.widget.FrameLayout
import android.widget.ImageView
import android.widget.LinearLayout
import android.widget.ProgressBar
import android.widget.TextView
import androidx.appcompat.widget.AppCompatTextView
import androidx.cardview.widget.CardView
import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.util.ui.UiUtils
import com.braderel.pro.util.ui.getDrawableCompat
import moxy.ktx.moxyPresenter
import org.koin.android.ext.android.get

class PromoCodeDialog() : BottomSheetStyledMvpDialog(), PromoCodeView {

    companion object {
        const val PROMO_TYPE_COUPON = "PROMO_TYPE_COUPON"
        const val PROMO_TYPE_ORDER_PROMO = "PROMO_TYPE_ORDER_PROMO"
    }

    /**
     * Coupon mode is the default when the no-arg constructor is used. onComplete treats any value
     * other than PROMO_TYPE_COUPON as order-promo, but only PROMO_TYPE_ORDER_PROMO triggers the
     * extra setup in setupDialog.
     */
    var type: String = PROMO_TYPE_COUPON
    /**
     * Every call through this goes through a safe call, so while it is null, order-promo
     * submissions and the success notice in showScreenState are dropped.
     */
    var listener: OnPromoCodeUpdatedListener? = null
    var profile: Profile? = null
    /**
     * The layout is inflated lazily with no parent on first access. Every findViewById in this
     * class searches this one tree, which setupDialog then installs as the dialog's content.
     */
    override val root by lazy { View.inflate(context, R.layout.dialog_promo_code, null) as ViewGroup }
    /**
     * Moxy owns the presenter's lifetime, and the factory resolves the instance from Koin.
     */
    val presenter: PromoCodePresenter by moxyPresenter { get() }

    constructor(type: String, listener: OnPromoCodeUpdatedListener) : this() {
        this.type = type
        this.listener = listener
    }

    interface OnPromoCodeUpdatedListener {
        fun onPromoCodeUpdated(promoCode: String)
    }

    /**
     * The content view is set before anything else, so the mode-specific tweaks and listeners
     * below act on views that are already attached to the dialog.
     */
    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)
        if (type == PROMO_TYPE_ORDER_PROMO) {
            presenter.getTempOrder()
            with(root.findViewById<AppCompatTextView>(R.id.text_btn_check)!!) {
                text = getString(R.string.button_save)
            }
        }
        // The IME Done action submits exactly like the button. Returning true consumes it, and any
        // other action returns false so the default editor handling still runs.
        root.findViewById<EditText>(R.id.ed_coupon)!!.setOnEditorActionListener { _, actionId, _ ->
            if (actionId == EditorInfo.IME_ACTION_DONE) {
                UiUtils.hideKeyboard(requireActivity(), view!!.findViewById<EditText>(R.id.et_phone))
                onComplete()
                return@setOnEditorActionListener true
            }
            return@setOnEditorActionListener false
        }

        root.findViewById<EditText>(R.id.ed_coupon)!!.addTextChangedListener(object :
            TextWatcher {
            override fun afterTextChanged(s: Editable?) {
            }

            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {
            }

            // The clear icon follows the text length: typing a first character sets close_gray as
            // the right drawable, and deleting the last one passes 0, which removes it.
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {
                root.findViewById<EditText>(R.id.ed_coupon)!!.setCompoundDrawablesWithIntrinsicBounds(
                    /* left */
                    0, /* top */0,
                    /* right */
                    if (s?.length == 0) 0 else R.drawable.close_gray,
                    /* bottom */
                    0
                )
            }
        })

        // Tapping the clear icon on the right edge empties the field
        root.findViewById<EditText>(R.id.ed_coupon)!!.setOnTouchListener { _, event ->
            with(root.findViewById<EditText>(R.id.ed_coupon)!!) {
                // Only ACTION_DOWN is checked. Index 2 of compoundDrawables is the right drawable,
                // which is null whenever the field is empty, so taps on an empty field are
                // ignored.
                if (event.action == MotionEvent.ACTION_DOWN) {
                    if (compoundDrawables[2] != null) {
                        // A tap counts as hitting the clear icon within twice the icon width of
                        // the field's right edge, e.g. width = 1000 and icon width 24 gives x
                        // >= 952.
                        if (event.x >= this.width - compoundDrawables[2].bounds.width() * 2) {
                            this.text?.clear()
                        }
                    }
                }
                // Returning false leaves the touch unconsumed, so the EditText still moves the
                // cursor and takes focus as usual.
                false
            }
        }
        root.findViewById<CardView>(R.id.btn_activate_bonus)!!.setOnClickListener {
            onComplete()
        }
    }

    /**
     * Only the exact string "1" counts as success, and any other value, including an empty one,
     * shows the not-found panel. The failure branch leaves the button's text and click handler
     * unchanged, so a later tap calls onComplete again while the input stays hidden.
     */
    fun showPromoResult(result: String) {
        with(root) {
            findViewById<TextView>(R.id.tv_title)!!.visibility = View.GONE
            findViewById<EditText>(R.id.ed_coupon)!!.visibility = View.GONE
            findViewById<LinearLayout>(R.id.ll_status)!!.visibility = View.VISIBLE
            if (result == "1") {
                findViewById<ImageView>(R.id.iv_status)!!
                    .setImageDrawable(context.getDrawableCompat(R.drawable.coupon_ok))
                findViewById<TextView>(R.id.tv_status)!!
                    .text = context.getString(R.string.coupon_added_status_success)
                findViewById<TextView>(R.id.tv_status_description)!!
                    .text = context.getString(R.string.promo_code_description_success)
                findViewById<AppCompatTextView>(R.id.text_btn_check)!!
                    .text = context.getString(R.string.button_got_it)
                findViewById<CardView>(R.id.btn_activate_bonus)!!.setOnClickListener {
                    dismiss()
                }
            } else {
                findViewById<ImageView>(R.id.iv_status)!!
                    .setImageDrawable(context.getDrawableCompat(R.drawable.coupon_error))
                findViewById<TextView>(R.id.tv_status)!!
                    .text = context.getString(R.string.promo_code_warning_not_found)
                findViewById<TextView>(R.id.tv_status_description)!!
                    .text =
                    context.getString(R.string.promo_code_warning_not_found_description)
            }
            // The isAdded guard matters because requireActivity throws when the fragment is not
            // attached.
            if (isAdded)
                UiUtils.hideKeyboard(requireActivity(), findViewById<EditText>(R.id.ed_coupon))
        }
    }

    /**
     * The raw text is forwarded untrimmed and unchecked, so an empty field submits an empty
     * string.
     */
    private fun onComplete() {
        if (type == PROMO_TYPE_COUPON) {
            presenter.activateBonus(root.findViewById<EditText>(R.id.ed_coupon)!!.text.toString())
        } else {
            listener?.onPromoCodeUpdated(root.findViewById<EditText>(R.id.ed_coupon)!!.text.toString())
        }
    }

    /**
     * setText fires the TextWatcher, so a non-empty promo also brings up the clear icon. The
     * selection is then placed after the last character, e.g. index 5 for a 5-character code.
     */
    override fun showExcitingPromo(promo: String) {
        with(root) {
            findViewById<EditText>(R.id.ed_coupon)!!.setText(promo)
            findViewById<EditText>(R.id.ed_coupon)!!.setSelection(promo.length)
        }
    }

    /**
     * On ACTION_UP the back key calls dismiss, which ignores isCancelable, so back closes the
     * sheet even while loading. The key-down event returns false and is left to the default
     * handling.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val dialog = super.onCreateDialog(savedInstanceState)
        dialog.setOnKeyListener { _, keyCode, keyEvent ->
            if (keyCode == KeyEvent.KEYCODE_BACK && keyEvent.action == KeyEvent.ACTION_UP) {
                dismiss()
                return@setOnKeyListener true
            }

            return@setOnKeyListener false
        }
        // The sheet container is looked up by the library's design_bottom_sheet id once the dialog
        // is shown, and it is forced to STATE_EXPANDED so it opens fully rather than at its peek
        // height.
        dialog.setOnShowListener {
            val bottomSheetDialog = it as BottomSheetDialog
            val sheetInternal = bottomSheetDialog.findViewById<FrameLayout>(
                R.id.design_bottom_sheet
            )
            BottomSheetBehavior.from(sheetInternal!!).state = BottomSheetBehavior.STATE_EXPANDED
        }

        return dialog
    }

    override fun onStart() {
        super.onStart()
        // The field is focused on every start, including when the dialog returns to the
        // foreground.
        root.findViewById<EditText>(R.id.ed_coupon)!!.requestFocus()
    }

    /**
     * The profile is only stored here, and nothing in this class reads it back.
     */
    override fun showProfile(profile: Profile) {
        this.profile = profile
    }

    /**
     * Loading disables the input, swaps the button label for the spinner and blocks cancel. Every
     * other state reverses all three before drawing its panel.
     */
    override fun showScreenState(screenState: ScreenState) {
        with(root) {
            findViewById<EditText>(R.id.ed_coupon)!!.isEnabled = screenState != ScreenState.Loading
            findViewById<ProgressBar>(R.id.loading_dialog)!!.visibility =
                if (screenState == ScreenState.Loading) View.VISIBLE else View.GONE
            findViewById<AppCompatTextView>(R.id.text_btn_check)!!.visibility =
                if (screenState != ScreenState.Loading) View.VISIBLE else View.GONE
            isCancelable = screenState != ScreenState.Loading
            when (screenState) {
                is ScreenState.Loading -> {
                    UiUtils.hideKeyboard(requireActivity(), root.findViewById<EditText>(R.id.ed_coupon))
                }
                is ScreenState.Warning -> {
                    findViewById<TextView>(R.id.tv_title)!!.visibility = View.GONE
                    findViewById<EditText>(R.id.ed_coupon)!!.visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_status)!!.visibility = View.VISIBLE
                    findViewById<ImageView>(R.id.iv_status)!!
                        .setImageDrawable(context.getDrawableCompat(R.drawable.coupon_error))
                    // errorMessage is compared exactly with "CODE_NOT_FOUND" to pick the not-found
                    // strings, and any other message gets the generic wrong-code strings.
                    if (screenState.errorMessage == "CODE_NOT_FOUND") {
                        findViewById<TextView>(R.id.tv_status)!!
                            .text = getString(R.string.coupon_warning_not_found)
                        findViewById<TextView>(R.id.tv_status_description)!!
                            .text = getString(R.string.coupon_warning_not_found_description)
                    } else {
                        findViewById<TextView>(R.id.tv_status)!!
                            .text = getString(R.string.coupon_warning_is_wrong)
                        findViewById<TextView>(R.id.tv_status_description)!!
                            .text = getString(R.string.coupon_warning_is_wrong_description)
                    }
                    findViewById<AppCompatTextView>(R.id.text_btn_check)!!
                        .text = getString(R.string.button_got_it)
                    findViewById<CardView>(R.id.btn_activate_bonus)!!.setOnClickListener {
                        dismiss()
                    }
                }
                else -> {
                    findViewById<TextView>(R.id.tv_title)!!.visibility = View.GONE
                    findViewById<EditText>(R.id.ed_coupon)!!.visibility = View.GONE
                    findViewById<LinearLayout>(R.id.ll_status)!!.visibility = View.VISIBLE
                    when (screenState.action) {
                        // Only action 1 is treated as success, and every other value, including 0,
                        // falls to the failure panel.
                        1 -> {
                            // On success the listener receives an empty string, not the applied
                            // code.
                            listener?.onPromoCodeUpdated("")
                            findViewById<ImageView>(R.id.iv_status)!!
                                .setImageDrawable(context.getDrawableCompat(R.drawable.coupon_ok))
                            findViewById<TextView>(R.id.tv_status)!!
                                .text = getString(R.string.coupon_added_status_success)
                            // The success description is formatted with the code the presenter
                            // reports, read at the moment this state arrives.
                            findViewById<TextView>(R.id.tv_status_description)!!
                                .text = getString(
                                R.string.coupon_added_description_success,
                                presenter.getPromo()
                            )
                        }
                        else -> {
                            findViewById<ImageView>(R.id.iv_status)!!
                                .setImageDrawable(context.getDrawableCompat(R.drawable.coupon_error))
                            findViewById<TextView>(R.id.tv_status)!!
                                .text = getString(R.string.coupon_added_status_fail)
                            findViewById<TextView>(R.id.tv_status_description)!!
                                .text = getString(R.string.coupon_added_description_fail)
                        }
                    }
                    // Both result branches turn the button into a dismiss control, so a further
                    // tap closes the sheet instead of resubmitting.
                    findViewById<AppCompatTextView>(R.id.text_btn_check)!!
                        .text = getString(R.string.button_got_it)
                    findViewById<CardView>(R.id.btn_activate_bonus)!!.setOnClickListener {
                        dismiss()
                    }
                }
            }
        }
    }
}

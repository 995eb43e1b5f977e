/*
 * Shows a bottom sheet where the user steps an offered price up or down by a fixed amount from a
 * starting price and then sends it to a listener. Going down, the price is held at a floor that is
 * a set percentage below the starting price. The constructor stores the step, percentage, price
 * and listener. Each time the sheet is shown, presenter.init loads the profile and calls back
 * init(profile), which fills in the notice and price text. After that, the plus and minus clicks
 * change price and redraw it through showPrice.
 */
package com.braderel.pro.ui.dialog.price_offer

import android.app.Dialog
import android.os.Bundle
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import android.widget.ImageButton
import android.widget.TextView

import androidx.cardview.widget.CardView

import com.google.android.material.bottomsheet.BottomSheetBehavior
import com.google.android.material.bottomsheet.BottomSheetDialog
import com.braderel.pro.R
import com.braderel.pro.data.PreferencesHelper
import com.braderel.pro.data.model.Profile
import com.braderel.pro.ui.base.BottomSheetStyledMvpDialog
import com.braderel.pro.util.RoundUtils
import com.braderel.pro.util.ui.UiUtils

import moxy.ktx.moxyPresenter

import org.koin.android.ext.android.getKoin
import org.koin.android.ext.android.inject

class PriceOfferDialog : BottomSheetStyledMvpDialog, PriceOfferView {
    override val root: ViewGroup by lazy {
        View.inflate(context, R.layout.dialog_price_offer, null) as ViewGroup
    }

    /**
     * The step stays 10 when the no-argument constructor is used, because that path never sets it.
     */
    private var priceStep: Int = 10

    val preferencesHelper: PreferencesHelper by inject()
    val presenter: PriceOfferPresenter by moxyPresenter {
        getKoin().scopeRegistry.rootScope.get<PriceOfferPresenter>()
    }

    private var listener: OnPriceOfferedListener? = null
    /**
     * This is the value being edited. initialPrice keeps the starting value as a fixed base for
     * the floor.
     */
    private var price: Double = 0.0
    private var percentReduction: Int = 0
    private var initialPrice: Double = 0.0

    interface OnPriceOfferedListener {
        fun onPriceOffered(price: String)
    }

    constructor() : super()

    constructor(priceStep: Int, percentReduction: Int, price: String, listener: OnPriceOfferedListener) : this() {
        this.listener = listener
        this.priceStep = priceStep
        this.price = price.toDouble()
        this.percentReduction = percentReduction
        this.initialPrice = price.toDouble()
    }

    override fun setupDialog(dialog: Dialog, style: Int) {
        dialog.setContentView(root)

        root.findViewById<CardView>(R.id.card_order_with_price).apply {
            setOnClickListener {
                // This passes Double.toString of the raw value (for example "90.0"), not the
                // rounded text shown on screen.
                listener?.onPriceOffered(price.toString())
                dismiss()
            }
        }

        root.findViewById<ImageButton>(R.id.btn_minus).apply {
            setOnClickListener {
                var offeredPrice = price - priceStep

                // Example: with initialPrice 100 and percentReduction 20, minPrice is 100 - 0.2 *
                // 100 = 80. Pressing minus at 85 with step 10 gives 75, which is then raised to
                // 80.
                val minPrice = initialPrice - percentReduction / 100.0 * initialPrice

                // A negative result drops to zero; otherwise the price is kept at or above the allowed minimum
                if (offeredPrice < 0) {
                    offeredPrice = 0.0
                } else if (offeredPrice < minPrice) {
                    offeredPrice = minPrice
                }

                price = offeredPrice

                showPrice()
            }
        }

        root.findViewById<ImageButton>(R.id.btn_plus).apply {
            setOnClickListener {
                // Raising the price has no upper bound.
                price += priceStep

                showPrice()
            }
        }
    }

    /**
     * This reads presenter.currency, which is built from presenter.profile. If it runs before
     * presenter.init has set that profile, the lateinit access throws.
     */
    private fun showPrice() {
        root.findViewById<TextView>(R.id.tv_price).apply {
            val roundedPrice = RoundUtils.roundPrice(price)
            text = getString(
                R.string.price_offer_price,
                roundedPrice,
                presenter.currency
            )
        }
    }

    override fun onCreateDialog(savedInstanceState: Bundle?): BottomSheetDialog {
        val bottomSheetDialog = super.onCreateDialog(savedInstanceState)

        bottomSheetDialog.apply {
            // Only the ACTION_UP of the back key is consumed and closes the dialog through the
            // fragment's dismiss. All other keys, including back ACTION_DOWN, return false so
            // default handling still applies.
            setOnKeyListener { dialog, keyCode, event ->
                if (keyCode == KeyEvent.KEYCODE_BACK && event.action == KeyEvent.ACTION_UP) {
                    this@PriceOfferDialog.dismiss()
                    return@setOnKeyListener true
                } else {
                    return@setOnKeyListener false
                }
            }

            // Each show reloads the profile through the presenter, which then calls init(profile),
            // and forces the sheet fully expanded.
            setOnShowListener {
                presenter.init()

                behavior.apply {
                    state = BottomSheetBehavior.STATE_EXPANDED

                    addBottomSheetCallback(object : BottomSheetBehavior.BottomSheetCallback() {
                        override fun onSlide(bottomSheet: View, slideOffset: Float) {
                            // Any drag of the sheet hides the soft keyboard for the currently
                            // focused view.
                            UiUtils.hideKeyboard(requireActivity(), currentFocus)
                        }

                        override fun onStateChanged(bottomSheet: View, newState: Int) {
                        }
                    })
                }
            }
        }

        return bottomSheetDialog
    }

    override fun init(profile: Profile) {
        root.findViewById<TextView>(R.id.tv_notice).apply {
            // The notice uses price at the moment init runs. That equals the starting price unless
            // the user already stepped it before a re-show.
            val roundedPrice = RoundUtils.roundPrice(price)
            text = getString(R.string.price_offer_notice, roundedPrice, presenter.currency)
        }

        showPrice()
    }
}

/*
 * Checks the checkout form when the action button is clicked. It then either shows a snackbar for
 * the first problem found, starts adding a card, or places the order. The checks run in a fixed
 * order (address, time, payment, then the card-binding case), so each click shows at most one
 * message.
 */
package com.braderel.pro.ui.shop.checkout

import android.app.Activity
import android.view.View

import androidx.cardview.widget.CardView

import com.braderel.pro.R
import com.braderel.pro.util.ui.DebouncingClickListener
import com.braderel.pro.util.ui.UiUtils

class ActionButtonClickListener(
    private val mills: Long,
    private val activity: ShopCheckoutActivity
) :
    DebouncingClickListener(mills) {
    override fun doClick(v: View) {
        val paymentType = activity.presenter.profile.paymentType

        // The snackbar calls cast the activity to Activity, the type that UiUtils.showSnackBar
        // takes here.
        if (activity.correctAddressSelected.not()) {
            UiUtils.showSnackBar(activity.getString(R.string.error_choose_another_address), activity as Activity)
        } else if (activity.correctTimeSelected.not()) {
            UiUtils.showSnackBar(activity.getString(R.string.error_choose_other_time), activity as Activity)
        } else if (activity.correctPaymentSelected.not()) {
            // With card binding on creation, a missing payment method is resolved by adding a card
            if (paymentType == "TEMP_CARD_BINDING_ON_CREATION") {
                activity.presenter.addCard(true)
            } else UiUtils.showSnackBar(activity.getString(R.string.payment_type_select), activity as Activity)
        } else if (paymentType == "TEMP_CARD_BINDING_ON_CREATION" && activity.presenter.tariff.prepaymentRequired.not()) {
            activity.presenter.addCard(true)
        } else {
            activity.popupAddress?.dismiss()
            // The button is disabled before createOrder so that a second click cannot send a
            // second order; nothing in this listener enables it again.
            activity.findViewById<CardView>(R.id.action_button)!!.isEnabled = false
            activity.createOrder()
        }
    }
}

/*
 * Reacts to a payment change by asking the presenter to update the profile, passing true.
 */
package com.braderel.pro.ui.tracking.taxi

import com.braderel.pro.ui.payment.PaymentDialog

class PaymentUpdatedListener(private val fragment: TrackingTaxiFragment) :
    PaymentDialog.OnPaymentUpdatedListener {
    override fun onPaymentUpdated() {
        fragment.presenter.updateProfile(true)
    }
}

/*
 * Applies a payment change by writing the profile's payment type into the activity's order. The
 * presenter's profile is updated only after that, and then the returned order is stored and
 * redrawn.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity
import com.braderel.pro.ui.payment.PaymentDialog

class PaymentTypeUpdateListener (private val activity: StepOrderActivity, private val fragment: OrderCreationFragment) :
    PaymentDialog.OnPaymentUpdatedListener {

    override fun onPaymentUpdated() {
        val order = activity.updatePaymentType(fragment.presenter.profile.paymentType)
        fragment.presenter.updateProfile()
        fragment.presenter.order = order
        fragment.showOrder(order)
    }

}

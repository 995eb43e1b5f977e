/*
 * On a debounced tap, opens a payment dialog whose updates refresh the profile through the
 * presenter. Nothing happens when the fragment is not attached to a TrackingActivity or its stored
 * payment dialog is already showing, so repeated taps do not stack dialogs.
 */
package com.braderel.pro.ui.tracking.taxi

import android.view.View

import com.braderel.pro.ui.payment.PaymentDialog
import com.braderel.pro.ui.tracking.TrackingActivity
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener

class PaymentClickListener(
    private val mills: Long, private val fragment: TrackingTaxiFragment
) : DebouncingClickListener(mills) {
    override fun doClick(v: View) {
        val trackingActivity = fragment.activity as? TrackingActivity
        if (fragment.dialogPayment.isNotShowing() && trackingActivity != null) {
            fragment.dialogPayment = PaymentDialog(
                false,
                false,
                PaymentUpdatedListener(fragment)
            )
            fragment.dialogPayment?.show(trackingActivity.supportFragmentManager)
        }
    }
}

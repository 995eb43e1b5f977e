/*
 * Opens the order promo-code dialog on a debounced click, but only when the fragment's current
 * dialog is not showing. Repeated clicks therefore do not stack dialogs. The new dialog is stored
 * on the fragment for that check and reports back through PromoCodeUpdateListener.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import android.view.View
import com.braderel.pro.ui.dialog.promocode.PromoCodeDialog
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show
import com.braderel.pro.util.ui.DebouncingClickListener

class OrderPromoClickListener(mills: Long, private val fragment: OrderCreationFragment, private val activity : StepOrderActivity)
    : DebouncingClickListener(mills) {
    override fun doClick(v: View) {
        if(fragment.dialogPromo.isNotShowing()){
            fragment.dialogPromo = PromoCodeDialog("PROMO_TYPE_ORDER_PROMO", PromoCodeUpdateListener(fragment, activity))
            fragment.dialogPromo?.show(fragment.requireActivity().supportFragmentManager)
        }
    }
}

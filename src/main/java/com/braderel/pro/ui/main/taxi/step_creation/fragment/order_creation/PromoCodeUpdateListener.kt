/*
 * Stores an entered promo code on the order and asks for a new price.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import com.braderel.pro.ui.dialog.promocode.PromoCodeDialog
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity

class PromoCodeUpdateListener (private val fragment: OrderCreationFragment, private val activity: StepOrderActivity) :
    PromoCodeDialog.OnPromoCodeUpdatedListener {
    override fun onPromoCodeUpdated(promoCode: String) {
        // Whitespace is trimmed first, so " ABC " is stored as "ABC".
        fragment.presenter.setOrderPromo(promoCode.trim())
        fragment.presenter.orderPriceRequest(activity)
    }
}

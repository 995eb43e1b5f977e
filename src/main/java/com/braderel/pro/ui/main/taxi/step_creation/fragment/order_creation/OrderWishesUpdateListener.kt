/*
 * Forwards the wishes dialog result to the fragment and asks for a new cost.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import com.braderel.pro.data.model.tariff.TariffOption
import com.braderel.pro.ui.dialog.wishes.OrderWishesDialog

class OrderWishesUpdateListener(private val fragment: OrderCreationFragment) :
    OrderWishesDialog.OnWishesUpdatedListener {

    override fun onWishesUpdated(optionList: List<TariffOption>) {
        // An empty list passes false.
        fragment.handleWishesSelected(optionList.isNotEmpty())
        fragment.startCostRequest()
    }
}

/*
 * Shows the given order on the presenter's view; nothing else is changed.
 */
package com.braderel.pro.ui.main.taxi.fragments

import com.braderel.pro.data.model.Order

class UpdateOrderTariffLambda(private val presenter: MainPresenter, private val order: Order) {
    fun run() {
        presenter.viewState.showOrder(order)
    }
}

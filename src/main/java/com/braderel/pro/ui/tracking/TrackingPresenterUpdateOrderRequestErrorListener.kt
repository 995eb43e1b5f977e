/*
 * Retry hook for a failed order update: onRepeat resends updateOrderRequest with the same order,
 * address list and offered price, which may be null, and toSettings keeps the inherited behavior.
 */
package com.braderel.pro.ui.tracking

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.network.RequestStatusListener

class TrackingPresenterUpdateOrderRequestErrorListener(
    private val presenter: TrackingPresenter,
    private val order: Order,
    private val addressList: List<Address>,
    private val offeredPrice: String?
) : RequestStatusListener {

    override fun toSettings() {
        super.toSettings()
    }

    override fun onRepeat() {
        presenter.updateOrderRequest(order, addressList, offeredPrice)
    }
}

/*
 * Declares the commands an order-creation presenter sends to its view. Each one is marked
 * @OneExecution, so Moxy's view state delivers it a single time, and holds it while no view is
 * attached rather than replaying it on every reattach.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.state.ScreenState

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface OrderCreationView : MvpView {

    /**
     * Both flags arrive in one call, so the view receives them as a single update.
     */
    @OneExecution
    fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean)

    @OneExecution
    fun showTariff(tariff: Tariff)

    @OneExecution
    fun showTariffOptionsAllowed(allowed: Boolean, hasSelectedOptions: Boolean)

    @OneExecution
    fun showOrder(order: Order)

    /**
     * Both values are nullable, so an implementation has to handle a missing cost or promo value.
     */
    @OneExecution
    fun showOrderSummaryData(summaryCost: String?, promoActive: String?)

    @OneExecution
    fun showScreenState(screenState: ScreenState)

    /**
     * The values are passed through unchanged; only offeredPrice may be null.
     */
    @OneExecution
    fun startTracking(orderId: String, orderNumber: String, orderType: String,
                      orderStatus: String, offeredPrice: String?)

    @OneExecution
    fun updateAddressBlock(addressList: List<Address>)

    @OneExecution
    fun showNetworkErrorDialog(listener: RequestStatusListener)

    @OneExecution
    fun showOrderCreationWarning()

}

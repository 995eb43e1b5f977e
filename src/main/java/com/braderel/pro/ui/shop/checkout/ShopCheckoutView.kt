/*
 * Declares what the checkout screen must be able to do for its presenter. The presenter uses these
 * calls to show cart cost, bonus data, address, order time, payment, passenger and delivery type.
 * It also uses them to open card binding or a prepayment link, to warn the user, and to start
 * tracking an order. Every method carries @OneExecution, so a call made while no view is attached
 * is held and delivered to the view once it attaches.
 */
package com.braderel.pro.ui.shop.checkout

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.Passenger
import com.braderel.pro.data.model.PaymentType
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.shop.other.TimeIntervalForShow
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.state.ScreenState

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ShopCheckoutView : MvpView {
    /**
     * OneExecution, here and on each method below, replays a queued call a single time and then
     * drops it, so reattaching the screen does not repeat it.
     */
    @OneExecution
    fun showBonusData(profile: Profile, tariff: Tariff)

    @OneExecution
    fun onChangeCartContent()

    @OneExecution
    fun showCostValue(
        summaryCost: Double,
        summaryCostNoDiscount: Double?,
        deliveryCost: Double?,
        discount: String,
    )

    @OneExecution
    fun showBonusUpdateState(screenState: ScreenState)

    @OneExecution
    fun enableBindCheckingProcess(enabled: Boolean)

    @OneExecution
    fun createOrder()

    @OneExecution
    fun initVars(
        profile: Profile,
        order: Order,
        tariff: Tariff,
    )

    @OneExecution
    fun initCheckingOrderInfo(
        processing: Boolean,
        shouldStartTracking: Boolean,
    )

    @OneExecution
    fun changeAddressIsSupportedStatus(addressIsSupported: Boolean)

    @OneExecution
    fun showCardBinding(
        orderId: String,
        url: String,
        withOrderCreation: Boolean,
    )

    @OneExecution
    fun showOrderTime(interval: TimeIntervalForShow)

    @OneExecution
    fun showAddress(address: Address)

    @OneExecution
    fun showOrderCreationWarning()

    @OneExecution
    fun showPayment(payment: PaymentType)

    @OneExecution
    fun showPassenger(
        orderForYourself: Boolean,
        passenger: Passenger?,
    )

    @OneExecution
    fun showPopup(text: String)

    @OneExecution
    fun showPrepaymentLink(paymentLink: String)

    @OneExecution
    fun showDeliveryType(deliveryType: String)

    @OneExecution
    fun startTracking(
        orderId: String,
        orderNumber: String,
        orderType: String,
    )

    @OneExecution
    fun showScreenState(screenState: ScreenState)

    @OneExecution
    fun showWarning(text: String)
}

/*
 * Declares the screen contract for tracking a shop order: a presenter pushes cart totals, order
 * status, rating, car, order and map state through these calls. Each call is marked for one-time
 * execution, so a command that has reached the screen is not replayed when the screen is
 * recreated.
 */
package com.braderel.pro.ui.tracking.shop

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.shop.CartItem
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface TrackingShopView : MvpView {

    @OneExecution
    fun showCartData(
        cartCost: String,
        cartList: List<CartItem>,
        tariffName: String,
        deliveryCost: String,
        deliveryType: String,
        summaryCost: String,
        orderNumber: String
    )

    /**
     * orderTime is nullable, like rating in showRating and car in showCar, so the screen must
     * handle a missing time.
     */
    @OneExecution
    fun showOrderTracking(
        orderStatus: String,
        orderTime: String?,
        phone: String,
        payment: String,
        isDelivery: Boolean,
        address: String,
        imageList: List<Pair<String, String>>,
        addressList: List<Address>
    )

    @OneExecution
    fun showContactButton(showContactUsButton: Boolean)

    @OneExecution
    fun showRating(rating: Int?, orderId: String)

    @OneExecution
    fun showCar(car: Car?)

    @OneExecution
    fun showOrder(order: Order)

    @OneExecution
    fun configMap(mapType: Int, isVisible: Boolean)

    @OneExecution
    fun showMap(isVisible: Boolean)
}

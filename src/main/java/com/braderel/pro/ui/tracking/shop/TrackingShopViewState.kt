/*
 * Stands between a Moxy presenter and its TrackingShopView screens, recording each call and
 * forwarding it. Each override wraps its arguments in a command, hands it to the viewCommands
 * queue through beforeApply, then, if a view is attached, calls the same method on every attached
 * view and reports the command through afterApply. Under OneExecutionStateStrategy, beforeApply
 * appends the command and afterApply drops it. A call made while no view is attached therefore
 * stays queued and is replayed when a view attaches, while a call that reached a view is not
 * replayed.
 */
package com.braderel.pro.ui.tracking.shop

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Car
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.shop.CartItem
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Implements the view interface itself, so the presenter calls this object instead of a real
 * screen.
 */
class `TrackingShopView$$State` : MvpViewState<TrackingShopView>(), TrackingShopView {

    /**
     * Snapshot of one showContactButton call; the tag and strategy class passed to the base class
     * tell the queue how to keep and remove it.
     */
    inner class ShowContactButtonCommand(val showContactUsButton: Boolean) :
        ViewCommand<TrackingShopView>("showContactButton", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: TrackingShopView) {
            mvpView.showContactButton(showContactUsButton)
        }
    }

    /**
     * Holds all eight showOrderTracking arguments unchanged, so a replay shows exactly the data of
     * the original call, including a null orderTime.
     */
    inner class ShowOrderTrackingCommand(
        val orderStatus: String,
        val orderTime: String?,
        val phone: String,
        val payment: String,
        val isDelivery: Boolean,
        val address: String,
        val imageList: List<Pair<String, String>>,
        val addressList: List<Address>
    ) : ViewCommand<TrackingShopView>(
        "showOrderTracking",
        OneExecutionStateStrategy::class.java
    ) {

        /**
         * Used only on replay, for a view that attaches after the command was queued.
         */
        override fun apply(mvpView: TrackingShopView) {
            mvpView.showOrderTracking(orderStatus, orderTime, phone, payment, isDelivery, address, imageList, addressList)
        }
    }

    inner class ShowCartDataCommand(
        val cartCost: String,
        val cartList: List<CartItem>,
        val tariffName: String,
        val deliveryCost: String,
        val deliveryType: String,
        val summaryCost: String,
        val orderNumber: String
    ) : ViewCommand<TrackingShopView>("showCartData", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: TrackingShopView) {
            mvpView.showCartData(cartCost, cartList, tariffName, deliveryCost, deliveryType, summaryCost, orderNumber)
        }
    }

    /**
     * rating stays nullable through replay, so the view receives null exactly as the presenter
     * sent it.
     */
    inner class ShowRatingCommand(val rating: Int?, val orderId: String) :
        ViewCommand<TrackingShopView>("showRating", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: TrackingShopView) {
            mvpView.showRating(rating, orderId)
        }
    }

    inner class ShowCarCommand(val car: Car?) :
        ViewCommand<TrackingShopView>("showCar", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: TrackingShopView) {
            mvpView.showCar(car)
        }
    }

    inner class ShowOrderCommand(val order: Order) :
        ViewCommand<TrackingShopView>("showOrder", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: TrackingShopView) {
            mvpView.showOrder(order)
        }
    }

    inner class ConfigMapCommand(val mapType: Int, val isVisible: Boolean) :
        ViewCommand<TrackingShopView>("configMap", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: TrackingShopView) {
            mvpView.configMap(mapType, isVisible)
        }
    }

    inner class ShowMapCommand(val isVisible: Boolean) :
        ViewCommand<TrackingShopView>("showMap", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: TrackingShopView) {
            mvpView.showMap(isVisible)
        }
    }

    override fun showCartData(
        cartCost: String,
        cartList: List<CartItem>,
        tariffName: String,
        deliveryCost: String,
        deliveryType: String,
        summaryCost: String,
        orderNumber: String
    ) {
        // The command is built before the view check, so the call is recorded even when nothing
        // can show it yet.
        val command =
            ShowCartDataCommand(cartCost, cartList, tariffName, deliveryCost, deliveryType, summaryCost, orderNumber)
        // beforeApply must come first: if it ran after the early return, a call made with no view
        // attached would be lost instead of replayed.
        viewCommands.beforeApply(command)
        // With no attached view, afterApply is skipped, and that is what keeps a one-execution
        // command in the queue.
        if (hasNotView()) return
        // Delivers straight to each attached view with the original arguments rather than through
        // command.apply; both paths produce the same call.
        views.forEach { it.showCartData(cartCost, cartList, tariffName, deliveryCost, deliveryType, summaryCost, orderNumber) }
        // Removes the command from the queue now that every attached view has received it.
        viewCommands.afterApply(command)
    }

    override fun showOrderTracking(
        orderStatus: String,
        orderTime: String?,
        phone: String,
        payment: String,
        isDelivery: Boolean,
        address: String,
        imageList: List<Pair<String, String>>,
        addressList: List<Address>
    ) {
        val command = ShowOrderTrackingCommand(orderStatus, orderTime, phone, payment, isDelivery, address, imageList, addressList)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showOrderTracking(orderStatus, orderTime, phone, payment, isDelivery, address, imageList, addressList) }
        viewCommands.afterApply(command)
    }

    /**
     * Same record-then-deliver order as showCartData; moving beforeApply after the view check here
     * or in any override below would drop calls made with no view.
     */
    override fun showRating(rating: Int?, orderId: String) {
        val command = ShowRatingCommand(rating, orderId)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showRating(rating, orderId) }
        viewCommands.afterApply(command)
    }

    override fun showCar(car: Car?) {
        val command = ShowCarCommand(car)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showCar(car) }
        viewCommands.afterApply(command)
    }

    override fun showOrder(order: Order) {
        val command = ShowOrderCommand(order)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showOrder(order) }
        viewCommands.afterApply(command)
    }

    override fun configMap(mapType: Int, isVisible: Boolean) {
        val command = ConfigMapCommand(mapType, isVisible)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.configMap(mapType, isVisible) }
        viewCommands.afterApply(command)
    }

    override fun showContactButton(showContactUsButton: Boolean) {
        val command = ShowContactButtonCommand(showContactUsButton)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showContactButton(showContactUsButton) }
        viewCommands.afterApply(command)
    }

    override fun showMap(isVisible: Boolean) {
        val command = ShowMapCommand(isVisible)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showMap(isVisible) }
        viewCommands.afterApply(command)
    }
}

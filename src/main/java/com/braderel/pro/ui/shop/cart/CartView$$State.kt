/*
 * Relays cart presenter calls to every attached cart view and keeps calls made while no view is
 * attached. Each method builds an inner command holding its arguments and passes it to
 * viewCommands.beforeApply. It returns if no view is attached; otherwise it calls the same method
 * on each view and then afterApply. OneExecutionStateStrategy adds the command on beforeApply and
 * removes it on afterApply, so each call reaches a view once, either directly or by replay through
 * apply when a view next attaches. Queued calls replay in call order, so an initVars queued before
 * configDeliveryTypeAdapter also reaches the view first.
 */
package com.braderel.pro.ui.shop.cart

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.other.DeliveryType
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `CartView$$State` : MvpViewState<CartView>(), CartView {
    /**
     * typeList pairs each DeliveryType with a Boolean, and the list is handed to the view
     * unchanged.
     */
    inner class InitVarsCommand(val typeList: List<Pair<Boolean, DeliveryType>>) : ViewCommand<CartView>("initVars", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CartView) {
            mvpView.initVars(typeList)
        }

    }

    override fun initVars(typeList: List<Pair<Boolean, DeliveryType>>) {
        val command = InitVarsCommand(typeList)
        // The command is queued first, even with no view attached, which is what lets a detached
        // call survive until a view attaches.
        viewCommands.beforeApply(command)
        // The early return leaves the command queued, because afterApply is never reached.
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.initVars(typeList)
        }

        // Removes the command after direct delivery, so a later attach does not replay initVars.
        viewCommands.afterApply(command)
    }

    /**
     * All five values are fixed when the command is built. minPrice and summaryCost are passed on
     * as given with no comparison here, so isExceedsMinimumPrice is whatever the caller computed.
     */
    inner class ConfigDeliveryTypeAdapterCommand(
        val isExceedsMinimumPrice: Boolean,
        val minPrice: Double,
        val addressIsInCity: Boolean,
        val summaryCost: Double,
        val buttonState: String?
    ) : ViewCommand<CartView>("configDeliveryTypeAdapter", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CartView) {
            mvpView.configDeliveryTypeAdapter(
                isExceedsMinimumPrice,
                minPrice,
                addressIsInCity,
                summaryCost,
                buttonState
            )
        }

    }

    override fun configDeliveryTypeAdapter(
        isExceedsMinimumPrice: Boolean,
        minPrice: Double,
        addressIsInCity: Boolean,
        summaryCost: Double,
        buttonState: String?
    ) {
        val command = ConfigDeliveryTypeAdapterCommand(
            isExceedsMinimumPrice,
            minPrice,
            addressIsInCity,
            summaryCost,
            buttonState
        )
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.configDeliveryTypeAdapter(
                isExceedsMinimumPrice,
                minPrice,
                addressIsInCity,
                summaryCost,
                buttonState
            )
        }

        viewCommands.afterApply(command)
    }

    /**
     * A command with no arguments. If updateProductList is called twice while detached, both
     * commands are queued and the view runs it twice on attach.
     */
    inner class UpdateProductListCommand : ViewCommand<CartView>("updateProductList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CartView) {
            mvpView.updateProductList()
        }

    }

    override fun updateProductList() {
        val command = UpdateProductListCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.updateProductList()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowButtonStateCommand(val buttonState: String?) : ViewCommand<CartView>("showButtonState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CartView) {
            mvpView.showButtonState(buttonState)
        }

    }

    override fun showButtonState(buttonState: String?) {
        val command = ShowButtonStateCommand(buttonState)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showButtonState(buttonState)
        }

        viewCommands.afterApply(command)
    }

    /**
     * showEmptyState and showFragmentState(isEmpty) are separate commands with their own queue
     * entries, and this class does not tie one to the other.
     */
    inner class ShowEmptyStateCommand : ViewCommand<CartView>("showEmptyState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CartView) {
            mvpView.showEmptyState()
        }

    }

    override fun showEmptyState() {
        val command = ShowEmptyStateCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showEmptyState()
        }

        viewCommands.afterApply(command)
    }

    inner class ShowFragmentStateCommand(val isEmpty: Boolean) : ViewCommand<CartView>("showFragmentState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CartView) {
            mvpView.showFragmentState(isEmpty)
        }

    }

    override fun showFragmentState(isEmpty: Boolean) {
        val command = ShowFragmentStateCommand(isEmpty)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showFragmentState(isEmpty)
        }

        viewCommands.afterApply(command)
    }

    /**
     * All three price values are nullable strings passed on as given, with no parsing or
     * arithmetic here.
     */
    inner class ShowCartPriceCommand(val priceFromDb: String?, val totalPrice: String?, val currency: String?) : ViewCommand<CartView>("showCartPrice", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CartView) {
            mvpView.showCartPrice(priceFromDb, totalPrice, currency)
        }

    }

    override fun showCartPrice(priceFromDb: String?, totalPrice: String?, currency: String?) {
        val command = ShowCartPriceCommand(priceFromDb, totalPrice, currency)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showCartPrice(priceFromDb, totalPrice, currency)
        }

        viewCommands.afterApply(command)
    }

    /**
     * cost arrives as a Double, unlike the string prices of showCartPrice.
     */
    inner class ShowDeliveryCostCommand(val cost: Double) : ViewCommand<CartView>("showDeliveryCost", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CartView) {
            mvpView.showDeliveryCost(cost)
        }

    }

    override fun showDeliveryCost(cost: Double) {
        val command = ShowDeliveryCostCommand(cost)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showDeliveryCost(cost)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Both offerList and the cartList below are typed only by IHasId, and the view receives them
     * in the order given.
     */
    inner class ShowProductOfferListCommand(val offerList: List<IHasId>) : ViewCommand<CartView>("showProductOfferList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CartView) {
            mvpView.showProductOfferList(offerList)
        }

    }

    override fun showProductOfferList(offerList: List<IHasId>) {
        val command = ShowProductOfferListCommand(offerList)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showProductOfferList(offerList)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowUpdatedCartCommand(val cartList: List<IHasId>) : ViewCommand<CartView>("showUpdatedCart", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CartView) {
            mvpView.showUpdatedCart(cartList)
        }

    }

    override fun showUpdatedCart(cartList: List<IHasId>) {
        val command = ShowUpdatedCartCommand(cartList)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showUpdatedCart(cartList)
        }

        viewCommands.afterApply(command)
    }
}

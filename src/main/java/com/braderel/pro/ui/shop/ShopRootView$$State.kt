/*
 * Buffers and forwards the presenter's calls to every attached shop root view, so that a call made
 * while no view is attached is not lost. Each overridden method wraps its arguments in a matching
 * inner command and registers it with viewCommands before delivery. It then returns early when no
 * view is attached, or calls the same method on each attached view and then afterApply. Every
 * command uses OneExecutionStateStrategy, so a command stays queued only until it is delivered
 * once. If it was queued with no view attached, Moxy replays it through its apply method when a
 * view attaches and then drops it.
 */
package com.braderel.pro.ui.shop

import com.braderel.pro.data.model.shop.CartItem
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `ShopRootView$$State` : MvpViewState<ShopRootView>(), ShopRootView {
    inner class PrepareFirstScreenCommand : ViewCommand<ShopRootView>("prepareFirstScreen", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopRootView) {
            mvpView.prepareFirstScreen()
        }

    }

    override fun prepareFirstScreen() {
        val command = PrepareFirstScreenCommand()
        // beforeApply must run before the view check, because OneExecutionStateStrategy adds the
        // command to the queue here. That is how a call made while detached is kept for replay.
        viewCommands.beforeApply(command)
        // Returning here skips afterApply, so the command stays queued until a view attaches and
        // then runs once through apply.
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.prepareFirstScreen()
        }

        // afterApply removes the delivered command from the queue, so a view that attaches or
        // reattaches later does not run prepareFirstScreen a second time.
        viewCommands.afterApply(command)
    }

    /**
     * The title is captured when the call is made. If several setToolbarText calls arrive while
     * detached, each one is queued and replayed in call order.
     */
    inner class SetToolbarTextCommand(val title: String?) : ViewCommand<ShopRootView>("setToolbarText", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopRootView) {
            mvpView.setToolbarText(title)
        }

    }

    override fun setToolbarText(title: String?) {
        val command = SetToolbarTextCommand(title)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.setToolbarText(title)
        }

        viewCommands.afterApply(command)
    }

    inner class SetBottomButtonTextCommand(val text: String?) : ViewCommand<ShopRootView>("setBottomButtonText", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopRootView) {
            mvpView.setBottomButtonText(text)
        }

    }

    override fun setBottomButtonText(text: String?) {
        val command = SetBottomButtonTextCommand(text)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.setBottomButtonText(text)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Holds all nine arguments as fields so that a detached call is replayed with exactly the
     * values given. The command keeps the same list objects it received, not copies.
     */
    inner class ShowReceivedCartItemsCommand(
        val cartList: List<CartItem>,
        val summaryCost: Double,
        val summaryCostNoDiscount: Double?,
        val deliveryCost: Double,
        val deliveryType: String?,
        val discount: String?,
        val comment: String?,
        val removedData: List<Triple<Boolean, String, String>>,
        val promoActive: String?
    ) : ViewCommand<ShopRootView>("showReceivedCartItems", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopRootView) {
            mvpView.showReceivedCartItems(
                cartList,
                summaryCost,
                summaryCostNoDiscount,
                deliveryCost,
                deliveryType,
                discount,
                comment,
                removedData,
                promoActive
            )
        }

    }

    override fun showReceivedCartItems(
        cartList: List<CartItem>,
        summaryCost: Double,
        summaryCostNoDiscount: Double?,
        deliveryCost: Double,
        deliveryType: String?,
        discount: String?,
        comment: String?,
        removedData: List<Triple<Boolean, String, String>>,
        promoActive: String?
    ) {
        val command = ShowReceivedCartItemsCommand(
            cartList,
            summaryCost,
            summaryCostNoDiscount,
            deliveryCost,
            deliveryType,
            discount,
            comment,
            removedData,
            promoActive
        )
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        // Every attached view gets the same arguments, so with several views attached each one
        // receives the cart.
        for (view in views) {
            view.showReceivedCartItems(
                cartList,
                summaryCost,
                summaryCostNoDiscount,
                deliveryCost,
                deliveryType,
                discount,
                comment,
                removedData,
                promoActive
            )
        }

        viewCommands.afterApply(command)
    }

    /**
     * Carries a nullable string, unlike ShowScreenStateCommand below, which carries a ScreenState.
     * Both go through the same queue and strategy.
     */
    inner class ShowStateCommand(val state: String?) : ViewCommand<ShopRootView>("showState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopRootView) {
            mvpView.showState(state)
        }

    }

    override fun showState(state: String?) {
        val command = ShowStateCommand(state)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showState(state)
        }

        viewCommands.afterApply(command)
    }

    /**
     * destination is passed through unchanged as an Int, and no range is checked here.
     */
    inner class ShowStartDestinationCommand(val destination: Int) : ViewCommand<ShopRootView>("showStartDestination", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopRootView) {
            mvpView.showStartDestination(destination)
        }

    }

    override fun showStartDestination(destination: Int) {
        val command = ShowStartDestinationCommand(destination)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showStartDestination(destination)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowScreenStateCommand(val state: ScreenState) : ViewCommand<ShopRootView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ShopRootView) {
            mvpView.showScreenState(state)
        }

    }

    override fun showScreenState(state: ScreenState) {
        val command = ShowScreenStateCommand(state)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showScreenState(state)
        }

        viewCommands.afterApply(command)
    }
}

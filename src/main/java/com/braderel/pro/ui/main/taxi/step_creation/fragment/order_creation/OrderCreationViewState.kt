/*
 * Implements OrderCreationView as a Moxy view state that sits between the presenter and any
 * attached views. Each interface method wraps its arguments in a matching command object and
 * registers it with viewCommands before applying it. It then forwards the call to every attached
 * view and reports the apply to viewCommands. Under OneExecutionStateStrategy, beforeApply queues
 * the command and afterApply removes it. A command issued while no view is attached therefore
 * stays queued, and is replayed once, through its apply method, when a view attaches.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.state.ScreenState

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `OrderCreationView$$State` : MvpViewState<OrderCreationView>(), OrderCreationView {

    /**
     * Stores both flags so that a view attaching later receives the same pair. The first
     * ViewCommand argument names the command, and the second picks its queueing strategy.
     */
    inner class InitCheckingOrderInfoCommand(val processing: Boolean, val shouldStartTracking: Boolean) : ViewCommand<OrderCreationView>("initCheckingOrderInfo", OneExecutionStateStrategy::class.java) {
        override fun apply(view: OrderCreationView) {
            view.initCheckingOrderInfo(processing, shouldStartTracking)
        }
    }

    inner class UpdateAddressBlockCommand(val addressList: List<Address>) : ViewCommand<OrderCreationView>("updateAddressBlock", OneExecutionStateStrategy::class.java) {
        override fun apply(view: OrderCreationView) {
            view.updateAddressBlock(addressList)
        }
    }

    inner class ShowNetworkErrorDialogCommand(val listener: RequestStatusListener) : ViewCommand<OrderCreationView>("showNetworkErrorDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(view: OrderCreationView) {
            view.showNetworkErrorDialog(listener)
        }
    }

    inner class ShowTariffCommand(val tariff: Tariff) : ViewCommand<OrderCreationView>("showTariff", OneExecutionStateStrategy::class.java) {
        override fun apply(view: OrderCreationView) {
            view.showTariff(tariff)
        }
    }

    inner class ShowTariffOptionsAllowedCommand(val allowed: Boolean, val hasSelectedOptions: Boolean) : ViewCommand<OrderCreationView>("showTariffOptionsAllowed", OneExecutionStateStrategy::class.java) {
        override fun apply(view: OrderCreationView) {
            view.showTariffOptionsAllowed(allowed, hasSelectedOptions)
        }
    }

    inner class ShowOrderCommand(val order: Order) : ViewCommand<OrderCreationView>("showOrder", OneExecutionStateStrategy::class.java) {
        override fun apply(view: OrderCreationView) {
            view.showOrder(order)
        }
    }

    /**
     * Carries no arguments, yet each call still builds its own instance. Two warnings raised while
     * detached therefore queue two commands, and the view shows two warnings when it attaches.
     */
    inner class ShowOrderCreationWarningCommand : ViewCommand<OrderCreationView>("showOrderCreationWarning", OneExecutionStateStrategy::class.java) {
        override fun apply(view: OrderCreationView) {
            view.showOrderCreationWarning()
        }
    }

    inner class ShowOrderSummaryDataCommand(val summaryCost: String?, val promoActive: String?) : ViewCommand<OrderCreationView>("showOrderSummaryData", OneExecutionStateStrategy::class.java) {
        override fun apply(view: OrderCreationView) {
            view.showOrderSummaryData(summaryCost, promoActive)
        }
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<OrderCreationView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(view: OrderCreationView) {
            view.showScreenState(screenState)
        }
    }

    /**
     * All five values are captured at call time. A view that attaches later starts tracking with
     * the values the presenter passed then, not with any later ones.
     */
    inner class StartTrackingCommand(val orderId: String, val orderNumber: String, val orderType: String, val orderStatus: String, val offeredPrice: String?) : ViewCommand<OrderCreationView>("startTracking", OneExecutionStateStrategy::class.java) {
        override fun apply(view: OrderCreationView) {
            view.startTracking(orderId, orderNumber, orderType, orderStatus, offeredPrice)
        }
    }

    /**
     * beforeApply runs before the view check, so the command is queued even when hasNotView()
     * makes the method return early. Without that order, a call made while detached would be lost.
     */
    override fun initCheckingOrderInfo(processing: Boolean, shouldStartTracking: Boolean) {
        val command = InitCheckingOrderInfoCommand(processing, shouldStartTracking)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        // When several views are attached, each receives the same arguments directly; the command
        // object itself is not applied here.
        views.forEach { it.initCheckingOrderInfo(processing, shouldStartTracking) }
        // Under OneExecutionStateStrategy this removes the command from the queue, so a view that
        // reattaches later does not receive it again.
        viewCommands.afterApply(command)
    }

    /**
     * Follows the same four steps. The command keeps a reference to addressList itself, so a
     * replay passes that same list object.
     */
    override fun updateAddressBlock(addressList: List<Address>) {
        val command = UpdateAddressBlockCommand(addressList)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.updateAddressBlock(addressList) }
        viewCommands.afterApply(command)
    }

    /**
     * While no view is attached, the queued command keeps the listener referenced until a view
     * attaches and the dialog is shown.
     */
    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        val command = ShowNetworkErrorDialogCommand(listener)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showNetworkErrorDialog(listener) }
        viewCommands.afterApply(command)
    }

    override fun showTariff(tariff: Tariff) {
        val command = ShowTariffCommand(tariff)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showTariff(tariff) }
        viewCommands.afterApply(command)
    }

    override fun showTariffOptionsAllowed(allowed: Boolean, hasSelectedOptions: Boolean) {
        val command = ShowTariffOptionsAllowedCommand(allowed, hasSelectedOptions)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showTariffOptionsAllowed(allowed, hasSelectedOptions) }
        viewCommands.afterApply(command)
    }

    override fun showOrder(order: Order) {
        val command = ShowOrderCommand(order)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showOrder(order) }
        viewCommands.afterApply(command)
    }

    override fun showOrderCreationWarning() {
        val command = ShowOrderCreationWarningCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showOrderCreationWarning() }
        viewCommands.afterApply(command)
    }

    override fun showOrderSummaryData(summaryCost: String?, promoActive: String?) {
        val command = ShowOrderSummaryDataCommand(summaryCost, promoActive)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showOrderSummaryData(summaryCost, promoActive) }
        viewCommands.afterApply(command)
    }

    /**
     * If several states are sent while detached, all of them are queued. An attaching view
     * receives them in call order and ends on the last one.
     */
    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.showScreenState(screenState) }
        viewCommands.afterApply(command)
    }

    /**
     * When hasNotView() returns early, tracking starts only once a view attaches, through
     * StartTrackingCommand.apply.
     */
    override fun startTracking(orderId: String, orderNumber: String, orderType: String, orderStatus: String, offeredPrice: String?) {
        val command = StartTrackingCommand(orderId, orderNumber, orderType, orderStatus, offeredPrice)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { it.startTracking(orderId, orderNumber, orderType, orderStatus, offeredPrice) }
        viewCommands.afterApply(command)
    }

}

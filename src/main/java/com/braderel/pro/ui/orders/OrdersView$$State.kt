/*
 * Relays each OrdersView call to every attached view, wrapping it as a command so Moxy's command
 * queue can hold it while no view is attached. Both methods follow the same order: queue the
 * command, return if there are no views, apply it to each view, then tell the queue it was
 * applied.
 */
package com.braderel.pro.ui.orders

import com.braderel.pro.data.model.Order
import com.braderel.pro.data.state.ScreenState

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `OrdersView$$State` : MvpViewState<OrdersView>(), OrdersView {

    // region - showScreenState

    inner class ShowScreenStateCommand(val screenState: ScreenState) :
        ViewCommand<OrdersView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(view: OrdersView) {
            view.showScreenState(screenState)
        }
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        // The command is queued before the view check, so a call made while no view is attached is
        // still delivered once a view attaches.
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.showScreenState(screenState)
        }

        viewCommands.afterApply(command)
    }

    // endregion

    // region - showOrderList

    inner class ShowOrderListCommand(val orderList: List<Order>) :
        ViewCommand<OrdersView>("showOrderList", OneExecutionStateStrategy::class.java) {
        override fun apply(view: OrdersView) {
            view.showOrderList(orderList)
        }
    }

    override fun showOrderList(orderList: List<Order>) {
        val command = ShowOrderListCommand(orderList)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        views.forEach {
            it.showOrderList(orderList)
        }

        viewCommands.afterApply(command)
    }

    // endregion

}

/*
 * Passes showOrder from the presenter to attached views, wrapping each call in a command that the
 * one-execution strategy can hold while no view is attached.
 */
package com.braderel.pro.ui.dialog.order_comment

import com.braderel.pro.data.model.Order
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `OrderCommentView$$State` : MvpViewState<OrderCommentView>(), OrderCommentView {

    inner class ShowOrderCommand(val order: Order) :
        ViewCommand<OrderCommentView>("showOrder", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: OrderCommentView) {
            mvpView.showOrder(order)
        }
    }


    override fun showOrder(order: Order) {
        val command = ShowOrderCommand(order)
        // beforeApply runs first, so the command is queued even when the early return below skips
        // delivery.
        this.viewCommands.beforeApply(command)
        if (this.hasNotView()) {
            return
        }
        this.views.forEach { it.showOrder(order) }
        this.viewCommands.afterApply(command)
    }


}

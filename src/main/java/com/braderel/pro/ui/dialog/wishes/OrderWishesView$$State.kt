/*
 * Moxy view state for OrderWishesView: each showWishesList call is wrapped in a command, sent to
 * every attached view, and managed by the OneExecution strategy. Under that strategy a command is
 * kept until it reaches a view and is dropped after delivery, so it does not replay when the view
 * reattaches.
 */
package com.braderel.pro.ui.dialog.wishes

import com.braderel.pro.data.model.tariff.TariffOption
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `OrderWishesView$$State` : MvpViewState<OrderWishesView>(), OrderWishesView {

    override fun showWishesList(optionList: MutableList<TariffOption>) {
        val command = ShowWishesListCommand(optionList)
        // The command is recorded before the view check, so a call made while no view is attached
        // is delivered when one attaches.
        viewCommands.beforeApply(command)
        if (hasNotView()) return

        for (view in views) {
            view.showWishesList(optionList)
        }
        // With OneExecutionStateStrategy this removes the command once it has been delivered.
        viewCommands.afterApply(command)
    }

//     Команды

    inner class ShowWishesListCommand constructor(
        val optionList: MutableList<TariffOption>
    ) : ViewCommand<OrderWishesView>(
        "showWishesList",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: OrderWishesView) {
            mvpView.showWishesList(optionList)
        }
    }
}

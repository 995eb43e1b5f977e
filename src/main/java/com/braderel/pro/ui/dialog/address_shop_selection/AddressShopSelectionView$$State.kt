/*
 * Moxy view state that records each showFragmentList call as a command and forwards it to every
 * attached view. beforeApply queues the command even when no view is attached, so it can be
 * applied once a view attaches; afterApply runs only after the attached views received it.
 */
package com.braderel.pro.ui.dialog.address_shop_selection

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `AddressShopSelectionView$$State` : MvpViewState<AddressShopSelectionView>(), AddressShopSelectionView {

    override fun showFragmentList(deliveryTypeList: List<String>) {
        val command = ShowFragmentListCommand(deliveryTypeList)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }
        for (view in views) {
            view.showFragmentList(deliveryTypeList)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowFragmentListCommand(val deliveryTypeList: List<String>) : ViewCommand<AddressShopSelectionView>("showFragmentList", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: AddressShopSelectionView) {
            mvpView.showFragmentList(deliveryTypeList)
        }
    }
}

/*
 * Moxy view state for AddressEditView, used as the presenter's viewState for the address editor.
 * Screen states and the address-updated signal are forwarded to every attached view, or queued
 * until one attaches. Both use OneExecutionStateStrategy, so each reaches a view once and is not
 * replayed after recreation.
 */
package com.braderel.pro.ui.own_addresses.address_edit

import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `AddressEditView$$State` : MvpViewState<AddressEditView>(), AddressEditView {

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showScreenState(screenState)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Carries no data; the view only learns that the update has finished.
     */
    override fun onAddressUpdated() {
        val command = OnAddressUpdatedCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.onAddressUpdated()
        }
        viewCommands.afterApply(command)
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) :
        ViewCommand<AddressEditView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(view: AddressEditView) = view.showScreenState(screenState)
    }

    inner class OnAddressUpdatedCommand() :
        ViewCommand<AddressEditView>("onAddressUpdated", OneExecutionStateStrategy::class.java) {
        override fun apply(view: AddressEditView) = view.onAddressUpdated()
    }
}

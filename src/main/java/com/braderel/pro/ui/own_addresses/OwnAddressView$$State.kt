/*
 * Moxy view-state proxy for OwnAddressView, which the presenter calls instead of the activity.
 * Each method wraps its call in a command and records it before forwarding it to every attached
 * view. Because the commands use OneExecutionStateStrategy, afterApply drops them once they have
 * run, so they are not replayed on reattach.
 */
package com.braderel.pro.ui.own_addresses

import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

open class `OwnAddressView$$State` : MvpViewState<OwnAddressView>(), OwnAddressView {

    override fun showAddressList() {
        val command = ShowAddressListCommand()
        // The command is recorded even when no view is attached, so a view that attaches later can
        // still receive it.
        viewCommands.beforeApply(command)

        if (hasNotView())
            return
        views.forEach { it.showAddressList() }
        viewCommands.afterApply(command)
    }

    inner class ShowAddressListCommand : ViewCommand<OwnAddressView>("showAddressList", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: OwnAddressView) { mvpView.showAddressList()
        }
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)

        if (hasNotView()) return
        views.forEach { it.showScreenState(screenState) }
        viewCommands.afterApply(command)
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<OwnAddressView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: OwnAddressView) { mvpView.showScreenState(screenState) }
    }

}

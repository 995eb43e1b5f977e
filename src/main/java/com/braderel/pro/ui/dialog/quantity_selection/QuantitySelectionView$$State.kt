/*
 * Relays presenter calls to attached views. showProfile wraps the call in a command and lets the
 * one-execution strategy record it. It then forwards the call to every attached view and lets the
 * strategy drop the command. With no view attached, it returns early and the command stays queued.
 */
package com.braderel.pro.ui.dialog.quantity_selection

import com.braderel.pro.data.model.Profile

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `QuantitySelectionView$$State` : MvpViewState<QuantitySelectionView>(), QuantitySelectionView {

    inner class ShowProfileCommand(val profile: Profile) :
        ViewCommand<QuantitySelectionView>("showProfile", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: QuantitySelectionView) {
            mvpView.showProfile(profile)
        }
    }

    override fun showProfile(profile: Profile) {
        val command = ShowProfileCommand(profile)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showProfile(profile)
        }

        viewCommands.afterApply(command)
    }
}

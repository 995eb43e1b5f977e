/*
 * Sits between the presenter and its views. Each init call is wrapped as a command, recorded,
 * forwarded to every attached view, and then reported as applied.
 */
package com.braderel.pro.ui.dialog.price_offer

import com.braderel.pro.data.model.Profile

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `PriceOfferView$$State` : MvpViewState<PriceOfferView>(), PriceOfferView {

    override fun init(profile: Profile) {
        val command: ViewCommand<PriceOfferView> = InitCommand(profile)
        // beforeApply runs even when no view is attached. Under the one-execution strategy the
        // queued command can then reach a later view through InitCommand.apply.
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.init(profile)
        }

        // afterApply runs only after at least one view has received the call.
        viewCommands.afterApply(command)
    }

    inner class InitCommand(val profile: Profile) :
        ViewCommand<PriceOfferView>("init", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: PriceOfferView) {
            mvpView.init(profile)
        }
    }
}

/*
 * Moxy view state for RejectCausesView. Each view method wraps its arguments in a command, records
 * it with viewCommands, and forwards the call to every attached view. Under
 * OneExecutionStateStrategy, a command issued while no view is attached waits in viewCommands
 * until one attaches. afterApply drops it once delivered, so it is not replayed.
 */
package com.braderel.pro.ui.dialog.reject_causes

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.order.RejectCause
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `RejectCausesView$$State` : MvpViewState<RejectCausesView>(), RejectCausesView {

    override fun showProfile(profile: Profile) {
        val command = ShowProfileCommand(profile)
        // Recorded before the no-view check so the command survives until a view attaches.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showProfile(profile)
        }
        viewCommands.afterApply(command)
    }

    override fun showCausesList(causes: List<RejectCause>) {
        val command = ShowCausesListCommand(causes)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showCausesList(causes)
        }
        viewCommands.afterApply(command)
    }


    inner class ShowProfileCommand (val profile: Profile) : ViewCommand<RejectCausesView>("showProfile", OneExecutionStateStrategy::class.java) {
        override fun apply(view: RejectCausesView) = view.showProfile(profile)
    }

    inner class ShowCausesListCommand (val causes: List<RejectCause>) : ViewCommand<RejectCausesView>("showCausesList", OneExecutionStateStrategy::class.java) {
        override fun apply(view: RejectCausesView) = view.showCausesList(causes)
    }

}

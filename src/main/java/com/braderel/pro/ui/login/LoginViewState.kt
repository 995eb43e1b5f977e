/*
 * Moxy view state that records showScreenState as a command and forwards it to the attached views.
 */
package com.braderel.pro.ui.login

import com.braderel.pro.data.state.ScreenState

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `LoginView$$State` : MvpViewState<LoginView>(), LoginView {

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        // The strategy queues the command before this check, so with no view attached it waits and
        // is applied once a view attaches; afterApply then drops it.
        if (hasNotView()) return

        views.forEach { it.showScreenState(screenState) }
        viewCommands.afterApply(command)
    }

    /**
     * Carries the state so the queued command can be applied to a view later.
     */
    inner class ShowScreenStateCommand internal constructor(val screenState: ScreenState) :
        ViewCommand<LoginView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: LoginView) {
            mvpView.showScreenState(screenState)
        }
    }
}

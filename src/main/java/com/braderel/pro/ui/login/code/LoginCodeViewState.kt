/*
 * Moxy view-state proxy for LoginCodeView. Each call is wrapped in a ViewCommand, passed to
 * viewCommands.beforeApply, forwarded to every attached view, and then passed to afterApply. Both
 * commands use OneExecutionStateStrategy.
 */
package com.braderel.pro.ui.login.code

import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `LoginCodeView$$State` : MvpViewState<LoginCodeView>(), LoginCodeView {

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)

        // Returning before afterApply leaves the command queued, so it is delivered when a view
        // attaches.
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showScreenState(screenState)
        }

        viewCommands.afterApply(command)
    }

    override fun onAccept(action: Int) {
        val command = OnAcceptCommand(action)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.onAccept(action)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Holds the argument so the queue can replay the call on a view later through apply.
     */
    inner class OnAcceptCommand(val action: Int) :
            ViewCommand<LoginCodeView>("onAccept", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: LoginCodeView) {
            mvpView.onAccept(action)
        }

    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) :
            ViewCommand<LoginCodeView>("showScreenState", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: LoginCodeView) {
            mvpView.showScreenState(screenState)
        }

    }
}

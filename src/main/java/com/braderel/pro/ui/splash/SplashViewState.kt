/*
 * Moxy view state for SplashView. Each call wraps itself in a command, records it in the command
 * queue, forwards it to every attached view, then lets the queue drop it.
 */
package com.braderel.pro.ui.splash

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `SplashView$$State` : MvpViewState<SplashView>(), SplashView {

    /**
     * With no view attached, the command stays queued after beforeApply and is applied when a view
     * attaches. The OneExecution strategy removes it in afterApply, so it runs only once.
     */
    override fun openPlayStorePage() {
        val registration = OpenPlayStorePageCommand()
        viewCommands.beforeApply(registration)

        if (hasNotView()) return

        for (view in views) view.openPlayStorePage()

        viewCommands.afterApply(registration)
    }

    inner class OpenPlayStorePageCommand : ViewCommand<SplashView>("openPlayStorePage", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: SplashView) {
            mvpView.openPlayStorePage()
        }
    }

    //region Show error dialog
    override fun showErrorDialog(message: Int) {
        val registration = ShowErrorDialogCommand(message)
        viewCommands.beforeApply(registration)

        if (hasNotView()) return

        for (view in views) view.showErrorDialog(message)

        viewCommands.afterApply(registration)
    }

    /**
     * The message resource id is kept on the command so that a queued call replays with the same
     * text.
     */
    inner class ShowErrorDialogCommand(@JvmField val message: Int): ViewCommand<SplashView>("showErrorDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: SplashView) {
            mvpView.showErrorDialog(message)
        }
    }

    //endregion

    //region Next activity
    override fun nextActivity() {
        val registration = NextActivityCommand()
        viewCommands.beforeApply(registration)

        if (hasNotView()) return

        for (view in views) view.nextActivity()

        viewCommands.afterApply(registration)
    }

    inner class NextActivityCommand : ViewCommand<SplashView>("nextActivity", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: SplashView) {
            mvpView.nextActivity()
        }
    }
    //endregion
}

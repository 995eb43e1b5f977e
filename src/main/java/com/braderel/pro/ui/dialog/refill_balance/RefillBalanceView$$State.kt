/*
 * Stands in for RefillBalanceView between the presenter and attached views, recording each call as
 * a Moxy command. Every method wraps its arguments in a command and hands it to viewCommands. It
 * then forwards the call to each attached view and signals completion.
 */
package com.braderel.pro.ui.dialog.refill_balance

import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `RefillBalanceView$$State`: MvpViewState<RefillBalanceView>(), RefillBalanceView
{
    override fun showPriceEditHint(hint: String)
    {
        val command = ShowPriceEditHintCommand(hint)

        // With the one-execution strategy, beforeApply queues the command so it can be replayed to
        // a view that attaches later.
        viewCommands.beforeApply(command)

        // With no view attached, the command stays queued and is delivered once on attach.
        if (hasNotView()) return

        for (view in views)
        {
            view.showPriceEditHint(hint)
        }

        // afterApply drops the command from the queue, so views attaching later do not receive it
        // again.
        viewCommands.afterApply(command)
    }

    // Replays showPriceEditHint to a view that attaches after the call was queued.
    inner class ShowPriceEditHintCommand(val hint: String) : ViewCommand<RefillBalanceView>("showPriceEditHint", OneExecutionStateStrategy::class.java)
    {
        override fun apply(mvpView: RefillBalanceView)
        {
            mvpView.showPriceEditHint(hint)
        }
    }

    override fun showRefillUrl(url: String)
    {
        val command = ShowRefillUrlCommand(url)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views)
        {
            view.showRefillUrl(url)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowRefillUrlCommand(val url: String) : ViewCommand<RefillBalanceView>("showRefillUrl", OneExecutionStateStrategy::class.java)
    {
        override fun apply(mvpView: RefillBalanceView)
        {
            mvpView.showRefillUrl(url)
        }
    }

    override fun showScreenState(screenState: ScreenState)
    {
        val command = ShowScreenStateCommand(screenState)

        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views)
        {
            view.showScreenState(screenState)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<RefillBalanceView>("showScreenState", OneExecutionStateStrategy::class.java)
    {
        override fun apply(mvpView: RefillBalanceView)
        {
            mvpView.showScreenState(screenState)
        }
    }
}

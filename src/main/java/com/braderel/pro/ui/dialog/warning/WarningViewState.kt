/*
 * Stands between WarningPresenter and its views: showWarning becomes a ShowWarningCommand that is
 * queued and passed to every attached view.
 */
package com.braderel.pro.ui.dialog.warning

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Класс специфичного представления Presenter.
 */
class `WarningView$$State` : MvpViewState<WarningView>(), WarningView
{
    override fun showWarning(success: Boolean, title: String, subTitle: String) {
        val command: ViewCommand<WarningView> =
            ShowWarningCommand(
                success,
                title,
                subTitle
            )
        viewCommands.beforeApply(command)
        // Without a view the command stays queued; under the one-execution strategy it is
        // delivered once when a view attaches and then removed.
        if(hasNotView()) return;
        for (view in views) {
            view.showWarning(success, title, subTitle)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowWarningCommand(val success:Boolean, val title:String, val subTitle:String) : ViewCommand<WarningView>("showWarning", OneExecutionStateStrategy::class.java)
    {
        override fun apply(view: WarningView) {
            view.showWarning(success,title,subTitle)
        }
    }
}

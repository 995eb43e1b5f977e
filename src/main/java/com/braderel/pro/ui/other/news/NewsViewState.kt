/*
 * Stands between NewsPresenter and its attached views. Each NewsView call is wrapped in a command
 * and handed to viewCommands before delivery. It is then forwarded to every attached view and
 * reported as applied. When no view is attached, the method returns after beforeApply, so the
 * queued command waits for a view to attach. Both commands use OneExecutionStateStrategy, so once
 * applied they are dropped rather than replayed.
 */
package com.braderel.pro.ui.other.news

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

open class `NewsView$$State`: MvpViewState<NewsView>(), NewsView {

    override fun showNewsList(newsList: List<IHasId>) {
        val command = ShowNewsListCommand(newsList)
        viewCommands.beforeApply(command)
        // Skipping afterApply here keeps the command queued until a view attaches.
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showNewsList(newsList)
        }
        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) {
            return
        }

        for (view in views) {
            view.showScreenState(screenState)
        }
        viewCommands.afterApply(command)
    }

    open inner class ShowNewsListCommand(
        @JvmField val newsList: List<IHasId>
    ) : ViewCommand<NewsView>("showNewsList", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: NewsView) {
            mvpView.showNewsList(newsList)
        }

    }

    open inner class ShowScreenStateCommand(
        @JvmField val screenState: ScreenState
    ) : ViewCommand<NewsView>("showScreenState", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: NewsView) {
            mvpView.showScreenState(screenState)
        }

    }

}

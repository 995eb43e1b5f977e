/*
 * Moxy view state for SearchProductView: each method wraps its argument in a command, hands it to
 * the queue before delivery, sends it to every attached view and reports it afterwards. Commands
 * stored while no view is attached reach the next view through apply. showUpdatedProduct uses
 * OneExecution, so each product update is delivered once. The other three use AddToEndSingle and
 * keep their latest call.
 */
package com.braderel.pro.ui.shop.search_items

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Product
import com.braderel.pro.data.state.ScreenState

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `SearchProductView$$State`: MvpViewState<SearchProductView>(), SearchProductView {
    override fun showUpdatedProduct(product: Product) {
        val command = ShowUpdatedProductCommand(product)
        // The command is queued before the view check, so an update sent with no view attached
        // still reaches the next view, once.
        viewCommands.beforeApply(command)

        // With no view, the call stops after queuing, and replay happens on attach.
        if (hasNotView()) return

        for (view in views) {
            view.showUpdatedProduct(product)
        }

        // For OneExecution this removes the delivered command, so a recreated view does not see
        // the same product update again.
        viewCommands.afterApply(command)
    }

    override fun showContent(contentList: List<IHasId>) {
        val command = ShowContentCommand(contentList)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showContent(contentList)
        }

        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showScreenState(screenState)
        }

        viewCommands.afterApply(command)
    }

    override fun showLoading(isLoading: Boolean) {
        val command = ShowLoadingCommand(isLoading)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showLoading(isLoading)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowUpdatedProductCommand(val product: Product) : ViewCommand<SearchProductView>(
        "showUpdatedProduct",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: SearchProductView) {
            mvpView.showUpdatedProduct(product)
        }
    }

    inner class ShowContentCommand(val contentList: List<IHasId>) : ViewCommand<SearchProductView>(
        "showContent",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: SearchProductView) {
            mvpView.showContent(contentList)
        }
    }

    /**
     * Unlike on the providers screen, the screen state here is AddToEndSingle, so the last state
     * is shown again on reattach.
     */
    inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<SearchProductView>(
        "showScreenState",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: SearchProductView) {
            mvpView.showScreenState(screenState)
        }
    }

    inner class ShowLoadingCommand(val isLoading: Boolean) : ViewCommand<SearchProductView>(
        "showLoading",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: SearchProductView) {
            mvpView.showLoading(isLoading)
        }
    }
}

/*
 * Stands between the presenter and its views. Each call is wrapped in a command, registered with
 * the command queue, forwarded to every attached view and then marked as applied. Both commands
 * use OneExecutionStateStrategy.
 */
package com.braderel.pro.ui.shop.favorite_list

import androidx.paging.PagingData
import com.braderel.pro.data.model.base.IHasId
import kotlinx.coroutines.flow.Flow
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `FavoriteListView$$State` : MvpViewState<FavoriteListView>(), FavoriteListView {
    override fun showList(flow: Flow<PagingData<IHasId>>) {
        val command = ShowListCommand(flow)
        viewCommands.beforeApply(command)

        // Returning before afterApply leaves the command queued, so a view that attaches later
        // receives it once.
        if (hasNotView()) return

        for (view in views) {
            view.showList(flow)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Holds the flow so the queued call can be replayed on a view that attaches later.
     */
    inner class ShowListCommand(val flow: Flow<PagingData<IHasId>>) :
        ViewCommand<FavoriteListView>("showList", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: FavoriteListView) {
            mvpView.showList(flow)
        }

    }


    override fun showUpdatedProduct(product: IHasId?) {
        val command = ShowUpdatedProductCommand(product)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showUpdatedProduct(product)
        }

        viewCommands.afterApply(command)
    }

    /**
     * Keeps the product, which may be null, for a deferred showUpdatedProduct call.
     */
    inner class ShowUpdatedProductCommand(val product: IHasId?) :
        ViewCommand<FavoriteListView>(
            "showUpdatedProduct",
            OneExecutionStateStrategy::class.java
        ) {

        override fun apply(mvpView: FavoriteListView) {
            mvpView.showUpdatedProduct(product)
        }

    }

}

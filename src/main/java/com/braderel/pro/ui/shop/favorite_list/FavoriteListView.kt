/*
 * View contract for the favorite list. Both commands use OneExecution, so each runs once and is
 * not replayed when a view re-attaches.
 */
package com.braderel.pro.ui.shop.favorite_list

import androidx.paging.PagingData
import com.braderel.pro.data.model.base.IHasId
import kotlinx.coroutines.flow.Flow
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface FavoriteListView : MvpView {
    @OneExecution
    fun showList(flow: Flow<PagingData<IHasId>>)

    @OneExecution
    fun showUpdatedProduct(product: IHasId?)

}

/*
 * Supplies FavoriteListPresenter with a new `FavoriteListView$$State` as its view state.
 */
package com.braderel.pro.ui.shop.favorite_list

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `FavoriteListPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> =
        `FavoriteListView$$State`()

}

/*
 * Supplies Moxy with a new ProviderListView$$State every time the presenter asks for a view state.
 */
package com.braderel.pro.ui.shop.providers

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `ProviderListPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `ProviderListView$$State`()
    }
}

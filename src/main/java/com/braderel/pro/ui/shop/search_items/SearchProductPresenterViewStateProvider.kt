/*
 * Gives Moxy a new SearchProductView$$State each time a view state is requested for the presenter.
 */
package com.braderel.pro.ui.shop.search_items

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `SearchProductPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `SearchProductView$$State`()
    }
}

/*
 * Supplies the presenter's view state by returning a fresh OrdersView$$State on each call.
 */
package com.braderel.pro.ui.orders

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `OrdersPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `OrdersView$$State`()
    }
}

/*
 * Supplies Moxy with a new `ShopRootView$$State` to hold the presenter's view commands.
 */
package com.braderel.pro.ui.shop

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ShopRootPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `ShopRootView$$State`()
    }
}

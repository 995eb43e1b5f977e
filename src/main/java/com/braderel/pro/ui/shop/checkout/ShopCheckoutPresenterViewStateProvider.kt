/*
 * Supplies Moxy with the ShopCheckoutView state object that stores view commands and replays them
 * for this presenter.
 */
package com.braderel.pro.ui.shop.checkout

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `ShopCheckoutPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `ShopCheckoutView$$State`()
    }
}

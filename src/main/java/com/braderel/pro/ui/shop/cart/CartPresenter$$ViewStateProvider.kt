/*
 * Supplies the cart presenter with a new `CartView$$State`, the view state it sends its commands
 * through.
 */
package com.braderel.pro.ui.shop.cart

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `CartPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `CartView$$State`()
}

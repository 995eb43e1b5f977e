/*
 * Gives OrderWishesPresenter a new OrderWishesView$$State as its view state.
 */
package com.braderel.pro.ui.dialog.wishes

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `OrderWishesPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `OrderWishesView$$State`()
    }
}

/*
 * Gives Moxy the view state for PromoCodePresenter: a new PromoCodeView$$State on each call.
 */
package com.braderel.pro.ui.dialog.promocode

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `PromoCodePresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `PromoCodeView$$State`()
}

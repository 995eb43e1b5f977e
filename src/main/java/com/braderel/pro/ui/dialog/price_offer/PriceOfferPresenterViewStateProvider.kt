/*
 * Each request for the presenter's view state returns a new PriceOfferView$$State.
 */
package com.braderel.pro.ui.dialog.price_offer

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `PriceOfferPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `PriceOfferView$$State`()
    }
}

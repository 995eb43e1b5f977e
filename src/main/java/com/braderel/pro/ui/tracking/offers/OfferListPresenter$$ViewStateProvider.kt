/*
 * Gives Moxy a new OfferListView state for each OfferListPresenter it creates.
 */
package com.braderel.pro.ui.tracking.offers

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `OfferListPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `OfferListView$$State`()
}

/*
 * Supplies Moxy with a fresh TrackingShopView state object for TrackingShopPresenter.
 */
package com.braderel.pro.ui.tracking.shop

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `TrackingShopPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `TrackingShopView$$State`()
    }
}

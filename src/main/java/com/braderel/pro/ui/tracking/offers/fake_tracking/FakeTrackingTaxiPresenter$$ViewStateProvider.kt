/*
 * Lets Moxy create the view state for FakeTrackingTaxiPresenter, returning a new
 * FakeTrackingTaxiView$$State on each call.
 */
package com.braderel.pro.ui.tracking.offers.fake_tracking

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `FakeTrackingTaxiPresenter$$ViewStateProvider`: ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `FakeTrackingTaxiView$$State`()
    }
}

/*
 * Gives Moxy the TrackingTaxiView state object that records and replays commands to
 * TrackingTaxiView.
 */
package com.braderel.pro.ui.tracking.taxi

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `TrackingTaxiPresenter$$ViewStateProvider`: ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `TrackingTaxiView$$State`()
    }

}

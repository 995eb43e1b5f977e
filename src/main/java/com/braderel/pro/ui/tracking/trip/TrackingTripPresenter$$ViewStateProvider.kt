/*
 * Gives Moxy a new TrackingTripView$$State each time this presenter asks for its view state.
 */
package com.braderel.pro.ui.tracking.trip

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `TrackingTripPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `TrackingTripView$$State`()
}

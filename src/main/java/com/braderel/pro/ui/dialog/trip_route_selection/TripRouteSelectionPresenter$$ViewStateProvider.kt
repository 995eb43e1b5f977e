/*
 * Supplies the trip route presenter with its view state object, TripRouteSelectionView$$State.
 */
package com.braderel.pro.ui.dialog.trip_route_selection

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `TripRouteSelectionPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `TripRouteSelectionView$$State`()
}

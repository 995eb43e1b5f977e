/*
 * Gives Moxy a new OwnTripListView$$State for each OwnTripListPresenter, which queues that
 * presenter's view commands.
 */
package com.braderel.pro.ui.trips.own_trips

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `OwnTripListPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `OwnTripListView$$State`()
    }
}

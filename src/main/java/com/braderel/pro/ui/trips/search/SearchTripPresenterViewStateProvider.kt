/*
 * Gives Moxy a new SearchTripView$$State for each SearchTripPresenter, which queues that
 * presenter's view commands.
 */
package com.braderel.pro.ui.trips.search

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `SearchTripPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `SearchTripView$$State`()
    }
}

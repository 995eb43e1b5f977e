/*
 * Contract of the own-trips list screen; both calls use AddToEndSingle, so a reattached view gets
 * the latest list and the latest screen state.
 */
package com.braderel.pro.ui.trips.own_trips

import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle

interface OwnTripListView : MvpView {
    @AddToEndSingle
    fun showOwnTripList(tripList: List<Trip>)

    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)
}

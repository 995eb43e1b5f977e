/*
 * Contract through which a presenter pushes trip-search data and screen state to the UI; every
 * call is marked for one-time delivery, so it is not replayed each time a view reattaches.
 */
package com.braderel.pro.ui.trips.search

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface SearchTripView : MvpView {

    @OneExecution
    fun initVars(profile: Profile, cityName: String?)

    @OneExecution
    fun showTripList(tripList: List<Trip>)

    @OneExecution
    fun showTrip(tripId: String, tripNumber: String, title: String, isReserved: Boolean)

    @OneExecution
    fun showScreenState(screenState: ScreenState)
}

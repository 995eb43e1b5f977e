/*
 * Contract for the trip booking screen. Through Moxy's view state, a reattached view gets the
 * latest booking data and screen state again. Route selection and the booked result are delivered
 * once only.
 */
package com.braderel.pro.ui.trips.info

import com.braderel.pro.data.model.trip.Segment
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.network.response.trip.TripOptionsItem
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface TripInfoView : MvpView {
    @AddToEndSingle
    fun showBooking(trip: Trip, segment: Segment, tariffIndex: Int, seats: Int, freeSeats: Int,
        optionList: List<TripOptionsItem>, chosenOptions: List<TripOptionsItem>, cost: Double)

    /**
     * OneExecution: if no view is attached, the command waits in the queue and runs once for the
     * next view.
     */
    @OneExecution
    fun showRouteSelection(index: Int, segmentList: List<Segment>)

    @OneExecution
    fun showBooked(tripId: String, tripNumber: String)

    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)
}

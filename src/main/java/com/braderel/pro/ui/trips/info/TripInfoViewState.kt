/*
 * Moxy view state for TripInfoView, plus the provider that gives the framework a new instance per
 * presenter. Each view method wraps its arguments in a ViewCommand whose strategy decides whether
 * the command is kept for replay. All commands pass through run, which records them, delivers them
 * to every attached view and then lets the strategy drop one-shot commands.
 */
package com.braderel.pro.ui.trips.info

import com.braderel.pro.data.model.trip.Segment
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.network.response.trip.TripOptionsItem
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `TripInfoPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `TripInfoView$$State`()
}

class `TripInfoView$$State` : MvpViewState<TripInfoView>(), TripInfoView {
    private fun run(command: ViewCommand<TripInfoView>) {
        // beforeApply comes before the view check, so a command issued while no view is attached
        // is still queued and reaches a view that attaches later.
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        views.forEach { command.apply(it) }
        // afterApply is skipped when there is no view, so a OneExecution command stays queued
        // until a view has actually received it.
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingle replaces the previously queued showBooking, so a reattached view gets only
     * the newest booking data.
     */
    override fun showBooking(trip: Trip, segment: Segment, tariffIndex: Int, seats: Int, freeSeats: Int,
        optionList: List<TripOptionsItem>, chosenOptions: List<TripOptionsItem>, cost: Double) =
        run(object : ViewCommand<TripInfoView>("showBooking", AddToEndSingleStrategy::class.java) {
            override fun apply(view: TripInfoView) = view.showBooking(trip, segment, tariffIndex, seats, freeSeats, optionList, chosenOptions, cost)
        })

    override fun showRouteSelection(index: Int, segmentList: List<Segment>) =
        run(object : ViewCommand<TripInfoView>("showRouteSelection", OneExecutionStateStrategy::class.java) {
            override fun apply(view: TripInfoView) = view.showRouteSelection(index, segmentList)
        })

    override fun showBooked(tripId: String, tripNumber: String) =
        run(object : ViewCommand<TripInfoView>("showBooked", OneExecutionStateStrategy::class.java) {
            override fun apply(view: TripInfoView) = view.showBooked(tripId, tripNumber)
        })

    override fun showScreenState(screenState: ScreenState) =
        run(object : ViewCommand<TripInfoView>("showScreenState", AddToEndSingleStrategy::class.java) {
            override fun apply(view: TripInfoView) = view.showScreenState(screenState)
        })
}

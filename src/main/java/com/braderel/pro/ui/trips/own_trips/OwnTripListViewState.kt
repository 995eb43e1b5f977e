/*
 * Moxy view state for OwnTripListView. Each call builds a command, lets its strategy queue it,
 * then forwards the call directly to every attached view. The inner command classes are what the
 * framework replays to a view that attaches later. Both commands use AddToEndSingle, so only the
 * newest list and the newest screen state are kept.
 */
package com.braderel.pro.ui.trips.own_trips

import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.state.ScreenState

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

class `OwnTripListView$$State`: MvpViewState<OwnTripListView>(), OwnTripListView {
    override fun showOwnTripList(tripList: List<Trip>) {
        val command = ShowOwnTripListCommand(tripList)
        // Queued before the view check, so a call made while no view is attached is not lost.
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showOwnTripList(tripList)
        }

        // Reached only when at least one view received the call.
        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showScreenState(screenState)
        }

        viewCommands.afterApply(command)
    }

    inner class ShowOwnTripListCommand(val tripList: List<Trip>) : ViewCommand<OwnTripListView>(
        "showOwnTripList",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: OwnTripListView) {
            mvpView.showOwnTripList(tripList)
        }
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<OwnTripListView>(
        "showScreenState",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: OwnTripListView) {
            mvpView.showScreenState(screenState)
        }
    }
}

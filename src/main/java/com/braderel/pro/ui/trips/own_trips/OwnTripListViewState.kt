package com.braderel.pro.ui.trips.own_trips

import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.state.ScreenState

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

class `OwnTripListView$$State`: MvpViewState<OwnTripListView>(), OwnTripListView {
    override fun showTripList(tripList: List<Trip>) {
        val command = ShowTripListCommand(tripList)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.showTripList(tripList)
        }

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

    inner class ShowTripListCommand(val tripList: List<Trip>) : ViewCommand<OwnTripListView>(
        "showTripList",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: OwnTripListView) {
            mvpView.showTripList(tripList)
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

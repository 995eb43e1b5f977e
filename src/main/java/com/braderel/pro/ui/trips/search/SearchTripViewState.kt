/*
 * Sits in front of the attached SearchTripView instances and records each call as a command object
 * before it forwards the call. Each public method builds a command and hands it to the
 * viewCommands queue. If any view is attached, it then calls the same method on each of those
 * views and tells the queue the command was applied. The nested command classes keep the call's
 * arguments, so a call made while no view is attached can be run later through apply.
 */
package com.braderel.pro.ui.trips.search

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.model.trip.Trip
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `SearchTripView$$State` : MvpViewState<SearchTripView>(), SearchTripView {

    override fun initVars(profile: Profile, cityName: String?) {
        val command = InitVarsCommand(profile, cityName)
        // The command is queued first, so it still exists after the early return below when no
        // view is attached.
        viewCommands.beforeApply(command)

        // With no view, afterApply is skipped and the command stays in viewCommands, to be run
        // through apply once a view attaches.
        if (hasNotView()) return

        views.forEach { it.initVars(profile, cityName) }

        // Under OneExecutionStateStrategy this removes the delivered command, so a view that
        // attaches later does not receive it again.
        viewCommands.afterApply(command)
    }

    /**
     * Holds the arguments so the queue can replay this exact call through apply on a view that was
     * absent when the call was made.
     */
    inner class InitVarsCommand internal constructor(val profile: Profile, val cityName: String?) : ViewCommand<SearchTripView>("initVars", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: SearchTripView) {
            mvpView.initVars(profile, cityName)
        }
    }

    override fun showTripList(tripList: List<Trip>) {
        val command = ShowTripListCommand(tripList)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showTripList(tripList) }

        viewCommands.afterApply(command)
    }

    inner class ShowTripListCommand internal constructor(val tripList: List<Trip>) : ViewCommand<SearchTripView>("showTripList", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: SearchTripView) {
            mvpView.showTripList(tripList)
        }
    }

    override fun showTrip(tripId: String, tripNumber: String, title: String, isReserved: Boolean) {
        val command = ShowTripCommand(tripId, tripNumber, title, isReserved)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        // Every attached view gets the same trip id, number, title and reservation flag.
        views.forEach { it.showTrip(tripId, tripNumber, title, isReserved) }

        viewCommands.afterApply(command)
    }

    inner class ShowTripCommand internal constructor(val tripId: String, val tripNumber: String, val title: String, val isReserved: Boolean) : ViewCommand<SearchTripView>("showTrip", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: SearchTripView) {
            mvpView.showTrip(tripId, tripNumber, title, isReserved)
        }
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        views.forEach { it.showScreenState(screenState) }

        viewCommands.afterApply(command)
    }

    /**
     * The name string and the strategy class passed to ViewCommand tie this command to
     * showScreenState and to one-time delivery.
     */
    inner class ShowScreenStateCommand internal constructor(val screenState: ScreenState) : ViewCommand<SearchTripView>("showScreenState", OneExecutionStateStrategy::class.java) {

        override fun apply(mvpView: SearchTripView) {
            mvpView.showScreenState(screenState)
        }
    }

}

/*
 * Keeps the view state for TripRouteSelectionView: each showProfile call is wrapped in a command,
 * queued, and forwarded to every attached view, so a view attached later is replayed the last
 * profile.
 */
package com.braderel.pro.ui.dialog.trip_route_selection

import com.braderel.pro.data.model.Profile

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

class `TripRouteSelectionView$$State` : MvpViewState<TripRouteSelectionView>(),TripRouteSelectionView
{
    override fun showProfile(profile: Profile) {
        val command: ViewCommand<TripRouteSelectionView> =
            ShowProfileCommand(profile)
        viewCommands.beforeApply(command)
        // With no view attached the command stays in the queue; AddToEndSingle keeps only the
        // newest showProfile there.
        if(hasNotView()) return;
        for (view in views) {
            view.showProfile(profile)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowProfileCommand(val profile:Profile) : ViewCommand<TripRouteSelectionView>("showProfile", AddToEndSingleStrategy::class.java)
    {
        override fun apply(view: TripRouteSelectionView) {
            view.showProfile(profile)
        }
    }
}

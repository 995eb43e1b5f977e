/*
 * The Moxy view state for BoatsOrderView. Each method wraps its call in a command and hands it to
 * viewCommands, where the command's strategy decides what to keep. It then forwards the call to
 * every attached view and finally lets the strategy clean up. A view that attaches later is
 * replayed whatever commands are still kept.
 */
package com.braderel.pro.ui.boats

import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.state.ScreenState

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `BoatsOrderView$$State`: MvpViewState<BoatsOrderView>(), BoatsOrderView {
    override fun showBoat(boat: Boat) {
        val command = ShowBoatCommand(boat)
        // Before anything else, the strategy stores the command. AddToEndSingle first drops an
        // earlier command of the same kind, so a later view is shown only the latest boat.
        viewCommands.beforeApply(command)

        // With no view attached, the command stays stored and afterApply is skipped, so it is
        // replayed when a view attaches.
        if (hasNotView()) return

        for (view in views) {
            view.showBoat(boat)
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

    override fun startTracking(orderId: String, orderNumber: String) {
        val command = StartTrackingCommand(orderId, orderNumber)
        viewCommands.beforeApply(command)

        if (hasNotView()) return

        for (view in views) {
            view.startTracking(orderId, orderNumber)
        }

        // For OneExecution, afterApply removes the command once a view has received it, so it is
        // never replayed.
        viewCommands.afterApply(command)
    }

    /**
     * The strategy class passed here makes startTracking wait until a view is attached and then
     * run only once.
     */
    inner class StartTrackingCommand(val orderId: String, val orderNumber: String) : ViewCommand<BoatsOrderView>(
        "startTracking",
        OneExecutionStateStrategy::class.java
    ) {
        override fun apply(mvpView: BoatsOrderView) {
            mvpView.startTracking(orderId, orderNumber)
        }
    }

    inner class ShowBoatCommand(val boat: Boat) : ViewCommand<BoatsOrderView>(
        "showBoat",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: BoatsOrderView) {
            mvpView.showBoat(boat)
        }
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<BoatsOrderView>(
        "showScreenState",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: BoatsOrderView) {
            mvpView.showScreenState(screenState)
        }
    }
}

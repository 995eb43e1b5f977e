package com.braderel.pro.ui.boats

import com.braderel.pro.data.model.boat.Boat
import com.braderel.pro.data.state.ScreenState

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

class `BoatsOrderView$$State`: MvpViewState<BoatsOrderView>(), BoatsOrderView {
    override fun showBoat(boat: Boat) {
        val command = ShowBoatCommand(boat)
        viewCommands.beforeApply(command)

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

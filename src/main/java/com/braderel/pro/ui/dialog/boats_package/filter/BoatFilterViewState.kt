/*
 * Relays BoatFilterView calls to every attached view and records each call as a command, which
 * Moxy replays to views that attach later. Each method queues its command first, returns early
 * when no view is attached, and lets the strategy tidy the queue afterward.
 */
package com.braderel.pro.ui.dialog.boats_package.filter

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.state.ScreenState

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

class `BoatFilterView$$State`: MvpViewState<BoatFilterView>(), BoatFilterView {
    override fun showListData(itemList: List<IHasId>) {
        val command = ShowListDataCommand(itemList)
        viewCommands.beforeApply(command)

        // A command queued with no view attached runs when a view next attaches.
        if (hasNotView()) return

        for (view in views) {
            view.showListData(itemList)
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

    /**
     * AddToEndSingle drops any older command of the same kind, so only the latest list or state is
     * replayed.
     */
    inner class ShowListDataCommand(val itemList: List<IHasId>) : ViewCommand<BoatFilterView>(
        "showListData",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: BoatFilterView) {
            mvpView.showListData(itemList)
        }
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) : ViewCommand<BoatFilterView>(
        "showScreenState",
        AddToEndSingleStrategy::class.java
    ) {
        override fun apply(mvpView: BoatFilterView) {
            mvpView.showScreenState(screenState)
        }
    }
}

/*
 * Relays CarFilterView calls to attached views and keeps Moxy's command queue for views attaching
 * later. The profile and the model list use AddToEndSingle and replay their latest value on every
 * attach. Screen states use one-execution commands, which run once and are then dropped.
 */
package com.braderel.pro.ui.dialog.carfilter

import com.braderel.pro.data.model.CarModel
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `CarFilterView$$State` : MvpViewState<CarFilterView>(), CarFilterView {

    override fun showProfile(profile: Profile) {
        val command = ShowProfileCommand(profile)
        viewCommands.beforeApply(command)
        // With no view attached, the command waits in the queue where beforeApply put it.
        if (hasNotView()) return
        for (view in views) view.showProfile(profile)
        viewCommands.afterApply(command)
    }

    override fun showModelList(carList: List<CarModel>) {
        val command = ShowModelListCommand(carList)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showModelList(carList)
        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showScreenState(screenState)
        viewCommands.afterApply(command)
    }

    inner class ShowProfileCommand(val profile: Profile) :
        ViewCommand<CarFilterView>("showProfile", AddToEndSingleStrategy::class.java) {
        override fun apply(mvpView: CarFilterView) = mvpView.showProfile(profile)
    }

    inner class ShowModelListCommand(val carList: List<CarModel>) :
        ViewCommand<CarFilterView>("showModelList", AddToEndSingleStrategy::class.java) {
        override fun apply(mvpView: CarFilterView) = mvpView.showModelList(carList)
    }

    /**
     * Example: Loading and Success both arrive before any view attaches. On attach both run in
     * order and then leave the queue, so a later recreation does not show them again.
     */
    inner class ShowScreenStateCommand(val screenState: ScreenState) :
        ViewCommand<CarFilterView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CarFilterView) = mvpView.showScreenState(screenState)
    }
}

/*
 * Moxy's view state for ChooseCityView: it forwards each call to the attached views and keeps a
 * command queue that is replayed to views attaching later.
 */
package com.braderel.pro.ui.choose_city

import com.braderel.pro.data.model.tenant.City
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Each method queues its command with beforeApply, calls every attached view, then lets the
 * strategy update the queue with afterApply.
 */
class `ChooseCityView$$State` : MvpViewState<ChooseCityView>(), ChooseCityView {

    override fun showCityList(cityList: List<City>) {
        val command = ShowCityListCommand(cityList)
        viewCommands.beforeApply(command)
        // With no view attached, the command stays in the queue where beforeApply put it and runs
        // when a view attaches.
        if (hasNotView()) return
        for (view in views) view.showCityList(cityList)
        viewCommands.afterApply(command)
    }

    override fun onCitySelected() {
        val command = OnCitySelectedCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.onCitySelected()
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingle keeps only the latest list in the queue, so a recreated activity is refilled
     * with that list.
     */
    inner class ShowCityListCommand(@JvmField val cityList: List<City>) :
        ViewCommand<ChooseCityView>("showCityList", AddToEndSingleStrategy::class.java) {
        override fun apply(mvpView: ChooseCityView) = mvpView.showCityList(cityList)
    }

    /**
     * One-execution command: if it waits in the queue, it runs once on the next attach and is then
     * dropped.
     */
    inner class OnCitySelectedCommand :
        ViewCommand<ChooseCityView>("onCitySelected", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ChooseCityView) = mvpView.onCitySelected()
    }
}

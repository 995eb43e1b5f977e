/*
 * Moxy view state for CountryView. It sits between the presenter and the country screen: it
 * forwards each call to every attached view and keeps a command queue that is replayed to views
 * that attach later. Each call is wrapped in a command object, and that object's strategy class
 * decides what stays in the queue. The list and profile commands keep only their latest copy,
 * while the action and screen-state commands are dropped once delivered.
 */
package com.braderel.pro.ui.other.country

import com.braderel.pro.data.model.Country
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Each method queues its command with beforeApply, calls every attached view, then lets the
 * strategy update the queue with afterApply.
 */
class `CountryView$$State` : MvpViewState<CountryView>(), CountryView {

    override fun showCountryList(countryList: List<Country>) {
        val command = ShowCountryListCommand(countryList)
        viewCommands.beforeApply(command)
        // With no view attached, the method stops after beforeApply, so afterApply is skipped and
        // the command waits in the queue. A OneExecution command such as onAction then reaches the
        // first view to attach.
        if (hasNotView()) return
        for (view in views) view.showCountryList(countryList)
        // afterApply is where the strategy removes a one-execution command that has now been
        // delivered.
        viewCommands.afterApply(command)
    }

    override fun showProfile(profile: Profile) {
        val command = ShowProfileCommand(profile)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showProfile(profile)
        viewCommands.afterApply(command)
    }

    override fun onAction(profileIsSaved: Boolean) {
        val command = OnActionCommand(profileIsSaved)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.onAction(profileIsSaved)
        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showScreenState(screenState)
        viewCommands.afterApply(command)
    }

    /**
     * AddToEndSingleStrategy removes any earlier showCountryList command from the queue before
     * adding this one, so replay shows only the latest list.
     */
    inner class ShowCountryListCommand(@JvmField val countryList: List<Country>) :
        ViewCommand<CountryView>("showCountryList", AddToEndSingleStrategy::class.java) {
        override fun apply(mvpView: CountryView) = mvpView.showCountryList(countryList)
    }

    inner class ShowProfileCommand(@JvmField val profile: Profile) :
        ViewCommand<CountryView>("showProfile", AddToEndSingleStrategy::class.java) {
        override fun apply(mvpView: CountryView) = mvpView.showProfile(profile)
    }

    /**
     * OneExecutionStateStrategy keeps this command only until it has been applied to a view once.
     */
    inner class OnActionCommand(@JvmField val profileIsSaved: Boolean) :
        ViewCommand<CountryView>("onAction", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CountryView) = mvpView.onAction(profileIsSaved)
    }

    inner class ShowScreenStateCommand(@JvmField val screenState: ScreenState) :
        ViewCommand<CountryView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: CountryView) = mvpView.showScreenState(screenState)
    }
}

/*
 * Moxy view state for SettingsView; it forwards initVars and screen states to the attached views.
 * Both commands use OneExecutionStateStrategy, so a command sent while no view is attached is
 * held, applied once to the next view, then dropped.
 */
package com.braderel.pro.ui.other.settings

import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Each method queues its command with beforeApply, calls every attached view, then removes it with
 * afterApply.
 */
class `SettingsView$$State` : MvpViewState<SettingsView>(), SettingsView {

    override fun initVars() {
        val command = InitVarsCommand()
        viewCommands.beforeApply(command)
        // Returning here skips afterApply, which keeps the command queued until a view attaches.
        if (hasNotView()) return
        for (view in views) view.initVars()
        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showScreenState(screenState)
        viewCommands.afterApply(command)
    }

    inner class InitVarsCommand : ViewCommand<SettingsView>("initVars", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: SettingsView) = mvpView.initVars()
    }

    /**
     * Holds the state, so a queued command shows the state that was current when it was sent.
     */
    inner class ShowScreenStateCommand(@JvmField val screenState: ScreenState) :
        ViewCommand<SettingsView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: SettingsView) = mvpView.showScreenState(screenState)
    }
}

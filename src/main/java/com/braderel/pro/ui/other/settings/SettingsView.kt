/*
 * Commands a settings presenter sends to its view; both run once and are not replayed to a
 * recreated view.
 */
package com.braderel.pro.ui.other.settings

import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface SettingsView : MvpView {
    @OneExecution
    fun initVars()

    @OneExecution
    fun showScreenState(screenState: ScreenState)
}

/*
 * Supplies Moxy with a new SettingsView$$State whenever SettingsPresenter needs its view state.
 */
package com.braderel.pro.ui.other.settings

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `SettingsPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `SettingsView$$State`()
    }

}

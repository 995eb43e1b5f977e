/*
 * Moxy asks this provider for ChooseCityPresenter's view state; each call returns a new
 * ChooseCityView$$State instance.
 */
package com.braderel.pro.ui.choose_city

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ChooseCityPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `ChooseCityView$$State`()
    }
}

/*
 * Supplies CountryPresenter's view state to Moxy, creating a new CountryView$$State on each call.
 */
package com.braderel.pro.ui.other.country

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `CountryPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `CountryView$$State`()
    }
}

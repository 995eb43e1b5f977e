/*
 * Supplies Moxy with a new MapView$$State as the view state for MapPresenter.
 */
package com.braderel.pro.ui.map

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `MapPresenter$$ViewStateProvider`: ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `MapView$$State`()
}

/*
 * Gives Moxy a new BoatsOrderView$$State to serve as each BoatsOrderPresenter's viewState.
 */
package com.braderel.pro.ui.boats

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `BoatsOrderPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `BoatsOrderView$$State`()
    }
}

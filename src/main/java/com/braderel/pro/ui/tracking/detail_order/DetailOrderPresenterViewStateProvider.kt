/*
 * Gives Moxy a fresh DetailOrderView$$State, the state object that records commands for
 * DetailOrderView and replays them.
 */
package com.braderel.pro.ui.tracking.detail_order

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `DetailOrderPresenter$$ViewStateProvider`: ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `DetailOrderView$$State`()
    }
}

/*
 * Gives Moxy this presenter's view state, creating a new OwnAddressView$$State on each call.
 */
package com.braderel.pro.ui.own_addresses

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `OwnAddressPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `OwnAddressView$$State`()
}

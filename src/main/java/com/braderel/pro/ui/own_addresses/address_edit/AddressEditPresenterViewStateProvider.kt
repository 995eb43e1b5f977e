/*
 * Supplies the Moxy view state for AddressEditPresenter, creating a new AddressEditView$$State on
 * each getViewState call.
 */
package com.braderel.pro.ui.own_addresses.address_edit

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `AddressEditPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> {
        return `AddressEditView$$State`()
    }
}

/*
 * Supplies Moxy with the view-state object that AddressShopSelectionPresenter uses to pass
 * commands to its view.
 */
package com.braderel.pro.ui.dialog.address_shop_selection

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `AddressShopSelectionPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `AddressShopSelectionView$$State`()
    }
}

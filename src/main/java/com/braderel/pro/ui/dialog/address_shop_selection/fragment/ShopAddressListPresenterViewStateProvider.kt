/*
 * Gives Moxy a fresh ShopAddressListView$$State instance to serve as the presenter's viewState.
 */
package com.braderel.pro.ui.dialog.address_shop_selection.fragment

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ShopAddressListPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> =
        `ShopAddressListView$$State`()
}

/*
 * Defines the three commands the presenter sends to the address-list screen, each with a
 * one-execution strategy so it is delivered once rather than replayed.
 */
package com.braderel.pro.ui.dialog.address_shop_selection.fragment

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ShopAddressListView : MvpView {
    @OneExecution
    fun init(profile: Profile)

    @OneExecution
    fun showAddressList(addressList: List<Address>)

    @OneExecution
    fun showScreenState(screenState: ScreenState)
}

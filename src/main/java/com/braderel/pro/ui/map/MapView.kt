/*
 * Lists the commands a map presenter sends to its view: showing the map and provider details,
 * marker state and text, and a saved address. Each one uses @OneExecution, so it reaches a view
 * once.
 */
package com.braderel.pro.ui.map

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Provider

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface MapView : MvpView {

    @OneExecution
    fun showMap(map: Int)

    @OneExecution
    fun showProviderInfo(provider: Provider, addressList: List<IHasId>, deliveryType: String)

    @OneExecution
    fun showAddress(address: Address)

    @OneExecution
    fun showMarkerState(isEnabled: Boolean)

    @OneExecution
    fun showMarkerText(text: String)

    /**
     * orderId is a Long.
     */
    @OneExecution
    fun onAddressSaved(orderId: Long, address: Address)
}

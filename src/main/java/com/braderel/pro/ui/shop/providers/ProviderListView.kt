/*
 * Commands the providers screen accepts from its presenter. The Moxy strategy on each method
 * decides what the view state keeps for replay when a view reattaches.
 */
package com.braderel.pro.ui.shop.providers

import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.model.shop.Specialization
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface ProviderListView : MvpView {
    @AddToEndSingle
    fun showTariff(tariff: Tariff)

    @AddToEndSingle
    fun showSpecializationList(specializationList: List<Specialization>)

    @AddToEndSingle
    fun showProviderList(providerList: List<Pair<Provider, ProviderAddress?>>)

    /**
     * OneExecution applies a screen state once and does not replay it, so a recreated view does
     * not show an old loading or error panel.
     */
    @OneExecution
    fun showScreenState(screenState: ScreenState)
}

/*
 * Defines the view contract for the provider polygon dialog. Every method is one-execution, so a
 * call made with no view attached is held and delivered once to the next view, then dropped.
 */
package com.braderel.pro.ui.dialog.provider_addresses_polygon

import com.braderel.pro.data.model.base.BaseAddress
import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.model.shop.Provider
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface ProviderPolygonInfoView : MvpView {
    @OneExecution
    fun showProviderInfo(provider: Provider?, addressList: List<IHasId>?)

    @OneExecution
    fun showAddress(address: BaseAddress?)

    @OneExecution
    fun handleReverse()

    @OneExecution
    fun showMarkerState(isEnabled: Boolean)

    @OneExecution
    fun showMarkerText(text: String?)

    @OneExecution
    fun unlockMovedWithReverseFlag()
}

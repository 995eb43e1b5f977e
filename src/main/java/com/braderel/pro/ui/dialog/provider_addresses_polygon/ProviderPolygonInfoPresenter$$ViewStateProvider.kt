/*
 * Binds this presenter to a fresh ProviderPolygonInfoView$$State, which stores and replays
 * commands for the view.
 */
package com.braderel.pro.ui.dialog.provider_addresses_polygon

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `ProviderPolygonInfoPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ProviderPolygonInfoView$$State`()
}

/*
 * Supplies a new ProviderInfoView$$State as the view state for ProviderInfoPresenter.
 */
package com.braderel.pro.ui.dialog.provider_info

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ProviderInfoPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ProviderInfoView$$State`()
}

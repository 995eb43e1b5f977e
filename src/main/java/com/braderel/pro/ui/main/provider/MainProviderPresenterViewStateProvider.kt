/*
 * Supplies the presenter's view state by creating a new `MainProviderView$$State` on each request.
 */
package com.braderel.pro.ui.main.provider

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `MainProviderPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `MainProviderView$$State`()
}

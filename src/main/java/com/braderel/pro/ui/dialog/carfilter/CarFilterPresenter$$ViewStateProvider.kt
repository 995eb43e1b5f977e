package com.braderel.pro.ui.dialog.carfilter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Each call returns a new, empty view state for CarFilterPresenter.
 */
open class `CarFilterPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `CarFilterView$$State`()
}

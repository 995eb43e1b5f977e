package com.braderel.pro.ui.tracking

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

// Moxy locates this class by its name.
class `TrackingPresenter$$ViewStateProvider`: ViewStateProvider() {

    /**
     * Each call returns a new view state instance; none is cached here.
     */
    override fun getViewState(): MvpViewState<out MvpView>? {
        return `TrackingView$$State`()
    }

}

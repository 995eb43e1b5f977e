package com.braderel.pro.ui.main.taxi.step_creation

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Supplies the StepOrderView state, matching the presenter's view type.
 */
class `StepOrderPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `StepOrderView$$State`()
    }
}

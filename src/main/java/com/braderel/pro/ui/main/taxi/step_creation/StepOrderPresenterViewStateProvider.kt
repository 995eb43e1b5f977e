package com.braderel.pro.ui.main.taxi.step_creation

import moxy.MvpView
import moxy.`MvpView$$State`
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Supplies the plain MvpView state, matching the presenter's MvpView type.
 */
class `StepOrderPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `MvpView$$State`()
    }
}

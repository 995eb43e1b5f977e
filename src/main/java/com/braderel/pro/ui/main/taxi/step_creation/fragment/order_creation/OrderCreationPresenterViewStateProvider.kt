package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

// Moxy looks this class up by name
class `OrderCreationPresenter$$ViewStateProvider` : ViewStateProvider() {
    /**
     * Each presenter gets a new view state, which replays commands to a reattached view.
     */
    override fun getViewState(): MvpViewState<out MvpView> = `OrderCreationView$$State`()
}

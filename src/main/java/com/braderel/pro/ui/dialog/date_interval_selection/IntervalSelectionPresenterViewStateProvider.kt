/*
 * Gives Moxy the view state for IntervalSelectionPresenter.
 */
package com.braderel.pro.ui.dialog.date_interval_selection

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Open, so it can be subclassed. Each call returns a new state with an empty queue.
 */
open class `IntervalSelectionPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `IntervalSelectionView$$State`()
    }
}

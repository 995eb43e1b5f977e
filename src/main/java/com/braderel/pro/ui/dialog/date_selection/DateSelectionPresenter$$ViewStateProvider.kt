/*
 * Gives Moxy a new DateSelectionView$$State as the view state for DateSelectionPresenter.
 */
package com.braderel.pro.ui.dialog.date_selection

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `DateSelectionPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `DateSelectionView$$State`()
    }
}

/*
 * Supplies the presenter's view state, a new QuantitySelectionView$$State, through which commands
 * reach the view.
 */
package com.braderel.pro.ui.dialog.quantity_selection

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `QuantitySelectionPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> =
        `QuantitySelectionView$$State`()
}

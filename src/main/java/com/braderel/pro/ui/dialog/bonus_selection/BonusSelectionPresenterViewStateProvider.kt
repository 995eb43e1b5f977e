package com.braderel.pro.ui.dialog.bonus_selection

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

// Moxy resolves this provider by its class name.
open class `BonusSelectionPresenter$$ViewStateProvider`: ViewStateProvider(){

    /**
     * Each call builds a new state that records commands for views attached later.
     */
    override fun getViewState(): MvpViewState<out MvpView> {
        return `BonusSelectionView$$State`()
    }
}

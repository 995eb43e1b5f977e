/*
 * Supplies the tips presenter with a TipsConfirmationView$$State, which records each command sent
 * to its views.
 */
package com.braderel.pro.ui.dialog.tips_confirmation

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `TipsConfirmationPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `TipsConfirmationView$$State`()
}

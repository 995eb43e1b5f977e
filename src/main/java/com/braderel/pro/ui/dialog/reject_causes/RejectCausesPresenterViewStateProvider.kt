/*
 * Gives Moxy a fresh RejectCausesView$$State to use as the presenter's viewState.
 */
package com.braderel.pro.ui.dialog.reject_causes

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `RejectCausesPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> = `RejectCausesView$$State`()
}

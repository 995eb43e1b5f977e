/*
 * Moxy gets LoginPresenter's view state here; every call builds a fresh LoginView$$State.
 */
package com.braderel.pro.ui.login

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `LoginPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `LoginView$$State`()
    }
}

/*
 * Gives Moxy a new LoginCodeView$$State each time it needs view state for LoginCodePresenter.
 */
package com.braderel.pro.ui.login.code

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `LoginCodePresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `LoginCodeView$$State`()
    }
}

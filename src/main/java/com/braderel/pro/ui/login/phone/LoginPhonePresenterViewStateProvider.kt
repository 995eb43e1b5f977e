/*
 * Gives Moxy the view state for LoginPhonePresenter: a new LoginPhoneView$$State on each call.
 */
package com.braderel.pro.ui.login.phone

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `LoginPhonePresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `LoginPhoneView$$State`()
    }
}

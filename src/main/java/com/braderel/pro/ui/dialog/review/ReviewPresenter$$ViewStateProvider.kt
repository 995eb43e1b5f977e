/*
 * Gives ReviewPresenter a new, empty ReviewView state each time Moxy asks for one.
 */
package com.braderel.pro.ui.dialog.review

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ReviewPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ReviewView$$State`()
}

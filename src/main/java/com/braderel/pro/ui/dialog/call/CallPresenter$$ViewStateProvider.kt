/*
 * Supplies a new CallView$$State as the view state that this presenter's views share.
 */
package com.braderel.pro.ui.dialog.call

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `CallPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `CallView$$State`()
}

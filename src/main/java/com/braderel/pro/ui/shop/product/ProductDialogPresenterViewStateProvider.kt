/*
 * Gives Moxy the view state object, ProductDialogView$$State, through which the presenter sends
 * its view commands.
 */
package com.braderel.pro.ui.shop.product

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ProductDialogPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `ProductDialogView$$State`()
    }
}

/*
 * Supplies Moxy with a new ProductFilterView$$State whenever the presenter needs a view state.
 */
package com.braderel.pro.ui.dialog.product_filter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ProductFilterPresenter$$ViewStateProvider` : ViewStateProvider() {

    override fun getViewState(): MvpViewState<out MvpView> = `ProductFilterView$$State`()
}

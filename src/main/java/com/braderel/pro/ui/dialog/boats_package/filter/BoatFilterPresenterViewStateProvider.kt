/*
 * Hands Moxy a new BoatFilterView$$State for each BoatFilterPresenter, holding its queue of view
 * commands.
 */
package com.braderel.pro.ui.dialog.boats_package.filter

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `BoatFilterPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `BoatFilterView$$State`()
    }
}

/*
 * Gives Moxy a new `ProfileView$$State`, cast to the generic MvpViewState type, as the view state
 * for ProfilePresenter.
 */
package com.braderel.pro.ui.profile

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ProfilePresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ProfileView$$State`() as MvpViewState<out MvpView>
}

/*
 * Supplies Moxy with a new `SplashView$$State` as the `SplashPresenter` view state.
 */
package com.braderel.pro.ui.splash

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `SplashPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `SplashView$$State`()
    }
}

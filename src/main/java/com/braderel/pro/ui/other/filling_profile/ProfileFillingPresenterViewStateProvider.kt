/*
 * Gives Moxy a fresh ProfileFillingView$$State, the view state that ProfileFillingPresenter's
 * viewState calls go through.
 */
package com.braderel.pro.ui.other.filling_profile

import com.braderel.pro.ui.other.filling_profile.fragment.`ProfileFillingView$$State`
import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

// Moxy finds this provider by its class name.
open class `ProfileFillingPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `ProfileFillingView$$State`()
    }
}

/*
 * Supplies Moxy with a new NewsView$$State instance as the view state for NewsPresenter.
 */
package com.braderel.pro.ui.other.news

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

open class `NewsPresenter$$ViewStateProvider`: ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> {
        return `NewsView$$State`()
    }
}

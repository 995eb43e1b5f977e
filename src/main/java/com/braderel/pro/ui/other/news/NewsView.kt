/*
 * View contract for NewsPresenter; both calls are one-execution, so Moxy does not replay them
 * after a view reattaches.
 */
package com.braderel.pro.ui.other.news

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface NewsView: MvpView {

    @OneExecution
    fun showNewsList(newsList: List<IHasId>)

    @OneExecution
    fun showScreenState(screenState: ScreenState)

}

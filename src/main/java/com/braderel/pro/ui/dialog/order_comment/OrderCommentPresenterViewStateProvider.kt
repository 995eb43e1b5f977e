package com.braderel.pro.ui.dialog.order_comment

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

// Moxy locates this provider by its generated class name
class `OrderCommentPresenter$$ViewStateProvider` : ViewStateProvider() {
    /**
     * Each call returns a new state with an empty command queue.
     */
    override fun getViewState(): MvpViewState<out MvpView> {
        return `OrderCommentView$$State`()
    }
}

/*
 * Gives Moxy the view state for ChatPresenter: a new ChatView$$State on each call.
 */
package com.braderel.pro.ui.dialog.chat

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

/**
 * Each getViewState call returns a new state object with an empty command queue.
 */
class `ChatPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ChatView$$State`()
}

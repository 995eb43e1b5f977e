/*
 * Screen contract for the order chat. The annotations choose how Moxy replays each call to a view
 * that reattaches.
 */
package com.braderel.pro.ui.dialog.chat

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface ChatView : MvpView {
    /**
     * Only the latest list is replayed.
     */
    @AddToEndSingle
    fun showMessageList(messageList: List<IHasId>)
    /**
     * Shown once; it isn't replayed after a reattach.
     */
    @OneExecution
    fun showMessageListLoader()
    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)
}

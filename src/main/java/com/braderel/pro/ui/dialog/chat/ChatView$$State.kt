/*
 * Moxy view state for ChatView. Each method wraps its call in a command, queues it by its
 * strategy, forwards it to every attached view and then runs the strategy's afterApply. Queued
 * commands are replayed to views that attach later.
 */
package com.braderel.pro.ui.dialog.chat

import com.braderel.pro.data.model.base.IHasId
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Presenters talk to this class instead of the real view, so calls made while no view is attached
 * are kept for replay.
 */
class `ChatView$$State` : MvpViewState<ChatView>(), ChatView {

    /**
     * beforeApply drops any earlier list command and keeps this one, so a reattached view gets
     * only the latest list.
     */
    override fun showMessageList(messageList: List<IHasId>) {
        val command = ShowMessageListCommand(messageList)
        viewCommands.beforeApply(command)
        // With no view attached it returns before afterApply, and the command waits in the queue
        // for the next attach.
        if (hasNotView()) return
        for (view in views) {
            view.showMessageList(messageList)
        }
        viewCommands.afterApply(command)
    }

    /**
     * The loader command is queued until it has been applied once and then removed, so it isn't
     * shown again on reattach.
     */
    override fun showMessageListLoader() {
        val command = ShowMessageListLoaderCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showMessageListLoader()
        }
        viewCommands.afterApply(command)
    }

    /**
     * Only the latest screen state survives in the queue.
     */
    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showScreenState(screenState)
        }
        viewCommands.afterApply(command)
    }

    /**
     * The list is held by reference until a newer list command replaces it.
     */
    inner class ShowMessageListCommand(val messageList: List<IHasId>) :
        ViewCommand<ChatView>("showMessageList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ChatView) = view.showMessageList(messageList)
    }

    /**
     * OneExecutionStateStrategy removes the command after the first application.
     */
    inner class ShowMessageListLoaderCommand :
        ViewCommand<ChatView>("showMessageListLoader", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ChatView) = view.showMessageListLoader()
    }

    /**
     * AddToEndSingle keeps just this latest state for replay.
     */
    inner class ShowScreenStateCommand(val screenState: ScreenState) :
        ViewCommand<ChatView>("showScreenState", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ChatView) = view.showScreenState(screenState)
    }
}

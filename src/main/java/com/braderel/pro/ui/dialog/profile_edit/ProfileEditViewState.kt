/*
 * Moxy view state for ProfileEditView. Every command uses OneExecutionStateStrategy, so it stays
 * queued only until a view has applied it. A call made while no view is attached returns before
 * afterApply, so the command is applied when the next view attaches.
 */
package com.braderel.pro.ui.dialog.profile_edit

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Each method queues its command with beforeApply, calls every attached view, then removes it with
 * afterApply.
 */
class `ProfileEditView$$State` : MvpViewState<ProfileEditView>(), ProfileEditView {

    /**
     * A call with no view attached is delivered later, on attach, not dropped.
     */
    override fun showProfile(profile: Profile) {
        val command = ShowProfileCommand(profile)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showProfile(profile)
        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showScreenState(screenState)
        viewCommands.afterApply(command)
    }

    override fun onUpdateCompleted() {
        val command = OnUpdateCompletedCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.onUpdateCompleted()
        viewCommands.afterApply(command)
    }

    override fun showNetworkErrorDialog(listener: RequestStatusListener) {
        val command = ShowNetworkErrorDialogCommand(listener)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showNetworkErrorDialog(listener)
        viewCommands.afterApply(command)
    }

    inner class ShowProfileCommand(@JvmField val profile: Profile) :
        ViewCommand<ProfileEditView>("showProfile", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProfileEditView) = mvpView.showProfile(profile)
    }

    inner class ShowScreenStateCommand(@JvmField val screenState: ScreenState) :
        ViewCommand<ProfileEditView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProfileEditView) = mvpView.showScreenState(screenState)
    }

    inner class OnUpdateCompletedCommand :
        ViewCommand<ProfileEditView>("onUpdateCompleted", OneExecutionStateStrategy::class.java) {
        /**
         * Carries no data; only the fact of the call is delivered.
         */
        override fun apply(mvpView: ProfileEditView) = mvpView.onUpdateCompleted()
    }

    inner class ShowNetworkErrorDialogCommand(@JvmField val listener: RequestStatusListener) :
        ViewCommand<ProfileEditView>("showNetworkErrorDialog", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProfileEditView) = mvpView.showNetworkErrorDialog(listener)
    }
}

/*
 * Moxy view state for ProfileFillingView; the presenter calls it as its viewState. It forwards
 * each call to the attached fragment, or holds the command until a fragment attaches. Every
 * command uses OneExecutionStateStrategy, so nothing is replayed after it has been delivered once.
 */
package com.braderel.pro.ui.other.filling_profile.fragment

import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Each method queues its command with beforeApply, calls every attached view, then removes it with
 * afterApply.
 */
class `ProfileFillingView$$State` : MvpViewState<ProfileFillingView>(), ProfileFillingView {

    override fun showProfile() {
        val command = ShowProfileCommand()
        viewCommands.beforeApply(command)
        // With no view attached, the command stays queued and is applied to the next view that
        // attaches. For example, startNextActivity sent while no fragment is attached runs when
        // one attaches again.
        if (hasNotView()) return
        for (view in views) view.showProfile()
        viewCommands.afterApply(command)
    }

    override fun hideFullscreen() {
        val command = HideFullscreenCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.hideFullscreen()
        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showScreenState(screenState)
        viewCommands.afterApply(command)
    }

    override fun startNextActivity() {
        val command = StartNextActivityCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.startNextActivity()
        viewCommands.afterApply(command)
    }

    /**
     * Carries no data, since the view reads the profile from the presenter when the command is
     * applied.
     */
    inner class ShowProfileCommand : ViewCommand<ProfileFillingView>("showProfile", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProfileFillingView) = mvpView.showProfile()
    }

    inner class HideFullscreenCommand : ViewCommand<ProfileFillingView>("hideFullscreen", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProfileFillingView) = mvpView.hideFullscreen()
    }

    /**
     * Holds the state, so a queued command shows the state that was current when it was sent.
     */
    inner class ShowScreenStateCommand(@JvmField val screenState: ScreenState) :
        ViewCommand<ProfileFillingView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProfileFillingView) = mvpView.showScreenState(screenState)
    }

    /**
     * Kept until a view applies it, so navigation to the main screen is not lost while the
     * fragment is detached.
     */
    inner class StartNextActivityCommand : ViewCommand<ProfileFillingView>("startNextActivity", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProfileFillingView) = mvpView.startNextActivity()
    }
}

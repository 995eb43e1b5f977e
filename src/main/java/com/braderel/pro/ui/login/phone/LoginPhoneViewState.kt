/*
 * Records LoginPhoneView calls as one-shot commands for the login phone screen. Under
 * OneExecutionStateStrategy, a command applied to an attached view is dropped afterwards and is
 * not replayed on reattach. When no view is attached, the early return leaves the command queued,
 * and Moxy runs it once for the next view that attaches. The inner command classes keep each
 * call's arguments, so deferred delivery uses the values of the original call.
 */
package com.braderel.pro.ui.login.phone

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
 * Each method queues its command with beforeApply, calls every attached view, then removes it with
 * afterApply.
 */
class `LoginPhoneView$$State` : MvpViewState<LoginPhoneView>(), LoginPhoneView {

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        // Returning before afterApply keeps the command queued, so a screen state sent while
        // detached is delivered later rather than lost.
        if (hasNotView()) return
        for (view in views) view.showScreenState(screenState)
        viewCommands.afterApply(command)
    }

    override fun init() {
        val command = InitCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.init()
        viewCommands.afterApply(command)
    }

    override fun showProfile(profile: Profile) {
        val command = ShowProfileCommand(profile)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.showProfile(profile)
        viewCommands.afterApply(command)
    }

    override fun updatePhoneValues() {
        val command = UpdatePhoneValuesCommand()
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.updatePhoneValues()
        viewCommands.afterApply(command)
    }

    override fun onAccept(action: Int, timeout: Int) {
        // Both arguments are captured, so a deferred onAccept gets the same action id and resend
        // delay.
        val command = OnAcceptCommand(action, timeout)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) view.onAccept(action, timeout)
        viewCommands.afterApply(command)
    }

    inner class ShowScreenStateCommand(@JvmField val screenState: ScreenState) :
        ViewCommand<LoginPhoneView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: LoginPhoneView) = mvpView.showScreenState(screenState)
    }

    inner class InitCommand : ViewCommand<LoginPhoneView>("init", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: LoginPhoneView) = mvpView.init()
    }

    inner class ShowProfileCommand(@JvmField val profile: Profile) :
        ViewCommand<LoginPhoneView>("showProfile", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: LoginPhoneView) = mvpView.showProfile(profile)
    }

    inner class UpdatePhoneValuesCommand :
        ViewCommand<LoginPhoneView>("updatePhoneValues", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: LoginPhoneView) = mvpView.updatePhoneValues()
    }

    inner class OnAcceptCommand(@JvmField val action: Int, @JvmField val timeout: Int) :
        ViewCommand<LoginPhoneView>("onAccept", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: LoginPhoneView) = mvpView.onAccept(action, timeout)
    }
}

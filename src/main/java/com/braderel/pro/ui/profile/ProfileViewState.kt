/*
 * Sits between callers and attached ProfileView instances: it wraps each ProfileView call in a
 * command, queues the command in viewCommands and forwards the call to every attached view. Under
 * the OneExecution strategy beforeApply keeps the command and afterApply drops it. A call made
 * while no view is attached therefore waits and runs once on the next attach, and it is not
 * repeated after a later recreation.
 */
package com.braderel.pro.ui.profile

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

/**
*  Класс для сохранения состояния экрана и восстановления при пересоздании активности
*/
class `ProfileView$$State` : MvpViewState<ProfileView?>(), ProfileView {

    override fun showProfile(profile: Profile) {
        val command = ShowProfileCommand(profile)
        // Queued before the view check so the command survives when nothing is attached.
        viewCommands.beforeApply(command)

        // With no view, the command stays queued until a view attaches and its apply method
        // delivers it.
        if (hasNotView()) {
            return
        }

        // Every attached view gets the call; null entries are skipped.
        for (v in views) {
            v?.showProfile(profile)
        }
        // Removes the command only after delivery, so a reattached view does not receive it again.
        viewCommands.afterApply(command)
    }

    override fun showNetworkErrorDialog(listener: RequestStatusListener?) {
        val command =
            ShowNetworkErrorDialogCommand(listener)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (v in views) {
            v?.showNetworkErrorDialog(listener)
        }
        viewCommands.afterApply(command)
    }

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (v in views) {
            v?.showScreenState(screenState)
        }
        viewCommands.afterApply(command)
    }

    override fun logoutDoneEvent() {
        val command = LogoutDoneEventCommand()
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (v in views) {
            v?.logoutDoneEvent()
        }
        viewCommands.afterApply(command)
    }

    override fun deleteAccountEvent(deleted: Boolean) {
        val command = DeleteAccountEventCommand(deleted)
        viewCommands.beforeApply(command)

        if (hasNotView()) {
            return
        }

        for (v in views) {
            v?.deleteAccountEvent(deleted)
        }
        viewCommands.afterApply(command)
    }

    /**
     * Stores the profile so the call can be replayed later on whichever view attaches; the string
     * names the command.
     */
    inner class ShowProfileCommand(val profile: Profile) :
        ViewCommand<ProfileView?>("showProfile", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProfileView?) {
            mvpView?.showProfile(profile)
        }
    }

    inner class ShowNetworkErrorDialogCommand(val listener: RequestStatusListener?) :
        ViewCommand<ProfileView?>(
            "showNetworkErrorDialog",
            OneExecutionStateStrategy::class.java
        ) {
        override fun apply(mvpView: ProfileView?) {
            mvpView?.showNetworkErrorDialog(listener)
        }
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) :
        ViewCommand<ProfileView?>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProfileView?) {
            mvpView?.showScreenState(screenState)
        }
    }

    /**
     * Carries no data; the call itself is the event.
     */
    inner class LogoutDoneEventCommand :
        ViewCommand<ProfileView?>("logoutDoneEvent", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProfileView?) {
            mvpView?.logoutDoneEvent()
        }
    }

    /**
     * Keeps the deleted flag for delayed delivery.
     */
    inner class DeleteAccountEventCommand(val deleted: Boolean) :
        ViewCommand<ProfileView?>("deleteAccountEvent", OneExecutionStateStrategy::class.java) {
        override fun apply(mvpView: ProfileView?) {
            mvpView?.deleteAccountEvent(deleted)
        }
    }
}

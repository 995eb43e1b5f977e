/*
 * Stands between the presenter and its attached views. Each showProfile call becomes a command
 * that is passed to every attached view and kept, so that views attaching later receive it too.
 */
package com.braderel.pro.ui.dialog.tips_confirmation

import com.braderel.pro.data.model.Profile

import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

class `TipsConfirmationView$$State` : MvpViewState<TipsConfirmationView>(), TipsConfirmationView {

    /**
     * The "showProfile" tag and AddToEndSingle keep only the newest such command in the queue,
     * replacing any earlier profile.
     */
    inner class ShowProfileCommand(@JvmField val profile: Profile) : ViewCommand<TipsConfirmationView>(
        "showProfile", AddToEndSingleStrategy::class.java) {

        override fun apply(mvpView: TipsConfirmationView) {
            mvpView.showProfile(profile)
        }
    }

    override fun showProfile(profile: Profile) {
        val currentCommand = ShowProfileCommand(profile)

        // The command is recorded before the early return, so a call made with no view attached is
        // still replayed once a view appears.
        viewCommands.beforeApply(currentCommand)

        if (hasNotView()) {
            return
        }

        views.forEach { it.showProfile(profile) }

        viewCommands.afterApply(currentCommand)
    }
}

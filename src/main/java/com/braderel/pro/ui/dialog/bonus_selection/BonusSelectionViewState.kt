/*
 * Moxy view state that records each command for the bonus sheet and forwards it to the attached
 * views. Each method wraps its argument in a command and registers it with beforeApply. If no view
 * is attached, it stops there, so the command is kept for later replay. Otherwise it calls every
 * attached view and then calls afterApply. Under AddToEndSingleStrategy, a new command replaces
 * the earlier one of the same kind, so a reattached view gets only the latest selected value and
 * profile.
 */
package com.braderel.pro.ui.dialog.bonus_selection

import com.braderel.pro.data.model.Profile
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

open class `BonusSelectionView$$State`: MvpViewState<BonusSelectionView>(), BonusSelectionView {

    override fun showSelectedValue(value: Int) {
        val showSelectedValueCommand = ShowSelectedValueCommand(value)
        viewCommands.beforeApply(showSelectedValueCommand)
        if (hasNotView()) return
        views.forEach {
            it.showSelectedValue(value)
        }
        viewCommands.afterApply(showSelectedValueCommand)
    }
    inner class ShowSelectedValueCommand(@JvmField val value: Int) : ViewCommand<BonusSelectionView>("showSelectedValue", AddToEndSingleStrategy::class.java) {
        override fun apply(mvpView: BonusSelectionView) {
            mvpView.showSelectedValue(value)
        }
    }

    override fun showProfile(profile: Profile) {
        val showProfileCommand = ShowProfileCommand(profile)
        viewCommands.beforeApply(showProfileCommand)
        if (hasNotView()) return
        views.forEach {
            it.showProfile(profile)
        }
        viewCommands.afterApply(showProfileCommand)
    }
    inner class ShowProfileCommand(@JvmField val profile: Profile) : ViewCommand<BonusSelectionView>("showProfile", AddToEndSingleStrategy::class.java) {
        override fun apply(mvpView: BonusSelectionView) {
            mvpView.showProfile(profile)
        }
    }

}

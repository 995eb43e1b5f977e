/*
 * Records each PromoCodeView call as a command and forwards it to every attached view, so Moxy can
 * replay recent calls to a view that attaches later. Each override builds its command and queues
 * it with beforeApply. It returns early when no view is attached, leaving the command queued.
 * Otherwise it calls each view and then reports with afterApply. Under AddToEndSingleStrategy only
 * the newest command of each kind is kept, so a reattached view gets at most one promo, one
 * profile and one screen state.
 */
package com.braderel.pro.ui.dialog.promocode

import com.braderel.pro.data.model.Profile
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

class `PromoCodeView$$State` : MvpViewState<PromoCodeView>(), PromoCodeView {

    override fun showExcitingPromo(promo: String) {
        val command = ShowExcitingPromoCommand(promo)
        viewCommands.beforeApply(command)
        // Returning here skips the view calls, but the queued command still reaches a view that
        // attaches later.
        if (hasNotView()) return
        for (view in views) {
            view.showExcitingPromo(promo)
        }
        viewCommands.afterApply(command)
    }

    override fun showProfile(profile: Profile) {
        val command = ShowProfileCommand(profile)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showProfile(profile)
        }
        viewCommands.afterApply(command)
    }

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
     * The name and strategy class passed here let the queue replace an earlier command of the same
     * kind instead of stacking it.
     */
    inner class ShowExcitingPromoCommand(val promo: String) :
        ViewCommand<PromoCodeView>("showExcitingPromo", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PromoCodeView) = view.showExcitingPromo(promo)
    }

    inner class ShowProfileCommand(val profile: Profile) :
        ViewCommand<PromoCodeView>("showProfile", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PromoCodeView) = view.showProfile(profile)
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) :
        ViewCommand<PromoCodeView>("showScreenState", AddToEndSingleStrategy::class.java) {
        override fun apply(view: PromoCodeView) = view.showScreenState(screenState)
    }
}

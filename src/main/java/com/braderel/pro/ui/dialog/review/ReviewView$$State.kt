/*
 * Records showScreenState calls for ReviewView and forwards them to attached views. With
 * AddToEndSingle only the newest screen state is kept, so a view attached after the request ends
 * still receives the last of Loading, Success or Warning.
 */
package com.braderel.pro.ui.dialog.review

import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy

class `ReviewView$$State` : MvpViewState<ReviewView>(), ReviewView {

    override fun showScreenState(screenState: ScreenState) {
        val command = ShowScreenStateCommand(screenState)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showScreenState(screenState)
        }
        viewCommands.afterApply(command)
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) :
        ViewCommand<ReviewView>("showScreenState", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ReviewView) = view.showScreenState(screenState)
    }
}

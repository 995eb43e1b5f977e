/*
 * Moxy view state for ReferralView. Each call is queued as a command, forwarded to every attached
 * view, and then settled by its strategy. Only the latest referral-list command is kept for
 * replay, so a recreated activity shows the list again; screen states are delivered once.
 */
package com.braderel.pro.ui.other.referral

import com.braderel.pro.data.model.tenant.Referral
import com.braderel.pro.data.state.ScreenState
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.AddToEndSingleStrategy
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `ReferralView$$State` : MvpViewState<ReferralView>(), ReferralView {

    override fun showReferralList(referralList: List<Referral>) {
        val command = ShowReferralListCommand(referralList)
        viewCommands.beforeApply(command)
        // Without a view, the command waits in the queue for the next attach.
        if (hasNotView()) return
        for (view in views) {
            view.showReferralList(referralList)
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
     * AddToEndSingleStrategy replaces any earlier showReferralList command, so replay shows only
     * the newest list.
     */
    inner class ShowReferralListCommand(val referralList: List<Referral>) :
        ViewCommand<ReferralView>("showReferralList", AddToEndSingleStrategy::class.java) {
        override fun apply(view: ReferralView) = view.showReferralList(referralList)
    }

    inner class ShowScreenStateCommand(val screenState: ScreenState) :
        ViewCommand<ReferralView>("showScreenState", OneExecutionStateStrategy::class.java) {
        override fun apply(view: ReferralView) = view.showScreenState(screenState)
    }
}

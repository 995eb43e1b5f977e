/*
 * Commands from ReferralPresenter to its screen. The programme list is kept for a recreated view,
 * while each screen state is delivered only once.
 */
package com.braderel.pro.ui.other.referral

import com.braderel.pro.data.model.tenant.Referral
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface ReferralView : MvpView {
    @AddToEndSingle
    fun showReferralList(referralList: List<Referral>)
    @OneExecution
    fun showScreenState(screenState: ScreenState)
}

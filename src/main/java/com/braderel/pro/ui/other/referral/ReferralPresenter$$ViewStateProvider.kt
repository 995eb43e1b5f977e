/*
 * Gives Moxy a new ReferralView$$State for each ReferralPresenter; that object is what the
 * presenter's viewState refers to.
 */
package com.braderel.pro.ui.other.referral

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `ReferralPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `ReferralView$$State`()
}

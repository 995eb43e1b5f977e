/*
 * Gives Moxy a new CouponView$$State for each CouponPresenter; that object is what the presenter's
 * viewState refers to.
 */
package com.braderel.pro.ui.other.coupons

import moxy.MvpView
import moxy.ViewStateProvider
import moxy.viewstate.MvpViewState

class `CouponPresenter$$ViewStateProvider` : ViewStateProvider() {
    override fun getViewState(): MvpViewState<out MvpView> = `CouponView$$State`()
}

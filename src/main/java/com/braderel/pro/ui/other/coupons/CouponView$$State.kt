/*
 * Moxy view state for CouponView. showActivePromo is passed to every attached view, or kept in the
 * queue until a view attaches.
 */
package com.braderel.pro.ui.other.coupons

import com.braderel.pro.data.model.Coupon
import moxy.viewstate.MvpViewState
import moxy.viewstate.ViewCommand
import moxy.viewstate.strategy.OneExecutionStateStrategy

class `CouponView$$State` : MvpViewState<CouponView>(), CouponView {

    override fun showActivePromo(promoList: MutableList<Coupon>) {
        val command = ShowActivePromoCommand(promoList)
        viewCommands.beforeApply(command)
        if (hasNotView()) return
        for (view in views) {
            view.showActivePromo(promoList)
        }
        viewCommands.afterApply(command)
    }

    /**
     * OneExecutionStateStrategy drops this command after it is applied once, so a recreated screen
     * does not receive the same promo list again.
     */
    inner class ShowActivePromoCommand(val promoList: MutableList<Coupon>) :
        ViewCommand<CouponView>("showActivePromo", OneExecutionStateStrategy::class.java) {
        override fun apply(view: CouponView) = view.showActivePromo(promoList)
    }
}

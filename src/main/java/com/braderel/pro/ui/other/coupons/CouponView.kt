/*
 * The callback the presenter uses to deliver coupons; OneExecution skips replay to reattached
 * views.
 */
package com.braderel.pro.ui.other.coupons

import com.braderel.pro.data.model.Coupon
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface CouponView : MvpView {

    @OneExecution
    fun showActivePromo(promoList: MutableList<Coupon>)
}

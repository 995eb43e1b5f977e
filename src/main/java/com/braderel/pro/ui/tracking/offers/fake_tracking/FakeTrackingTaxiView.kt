/*
 * Declares the display operations a presenter can send to this view; every method is
 * @OneExecution, so a call made with no view attached reaches the next attached view once and is
 * then discarded.
 */
package com.braderel.pro.ui.tracking.offers.fake_tracking

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface FakeTrackingTaxiView: MvpView {

    @OneExecution
    fun showOrder(order: Order)

    @OneExecution
    fun showAddressList(addressList: List<Address>, withRipple: Boolean)

    @OneExecution
    fun showOfferedPrice(offeredPrice: String?)

    @OneExecution
    fun showRejectButton(show: Boolean)

    @OneExecution
    fun showChangeButtonState(enabled: Boolean)

    @OneExecution
    fun showMap(map: Int, order: Order)
}

/*
 * Declares what the order detail screen can be told to show; each method's annotation picks how
 * the view state keeps that call for views that attach later.
 */
package com.braderel.pro.ui.tracking.detail_order

import androidx.core.util.Pair
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.model.order.WorkerTipsType
import com.braderel.pro.data.network.response.order.CarData
import com.braderel.pro.data.state.ScreenState
import moxy.MvpView
import moxy.viewstate.strategy.alias.AddToEndSingle
import moxy.viewstate.strategy.alias.OneExecution

interface DetailOrderView : MvpView {
    @AddToEndSingle
    fun showScreenState(screenState: ScreenState)
    /**
     * One-shot: the request to start tracking is delivered once and is not repeated when the
     * screen is recreated.
     */
    @OneExecution
    fun startTracking(orderId: String, orderNumber: String, orderType: String)
    @AddToEndSingle
    fun showReportButton(reportUrl: String)
    @AddToEndSingle
    fun showRating(rating: Int?)
    @AddToEndSingle
    fun showTips(tipList: List<Pair<WorkerTipsType, Float>>, summaryCost: String)
    @AddToEndSingle
    fun showAddressList(addressList: List<Address>, order: Order)
    @AddToEndSingle
    fun showRejectButton(show: Boolean)
    @AddToEndSingle
    fun showOrder(order: Order, carData: CarData?, fine: String?)
    /**
     * Also one-shot, so a tips result is reported only once.
     */
    @OneExecution
    fun onTipsSent(success: Boolean)
}

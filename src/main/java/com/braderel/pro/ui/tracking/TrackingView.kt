/*
 * Declares the commands the tracking presenter can send to its screen. TrackingView$$State
 * implements it so calls can be held while no screen is attached. Every method is marked
 * @OneExecution, so each call reaches the screen once and is not replayed afterwards. A call made
 * with no screen attached is held until one attaches.
 */
package com.braderel.pro.ui.tracking

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order
import com.braderel.pro.data.network.RequestStatusListener
import com.braderel.pro.data.network.response.order.OrderInfo
import com.braderel.pro.data.network.response.trip.TripInfoResult
import com.braderel.pro.data.state.ScreenState
import kotlin.Pair
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface TrackingView : MvpView {
    @OneExecution
    fun initUpdateOrderChecking(processing: Boolean, requestId: String?)
    @OneExecution
    fun initOrderInfoChecking(processing: Boolean)
    @OneExecution
    fun enableBindCheckingProcess(enabled: Boolean)
    @OneExecution
    fun showOfferList()
    @OneExecution
    fun showTripIsRejected()
    @OneExecution
    fun showSnackbar(text: String)
    @OneExecution
    fun showNetworkErrorDialog(listener: RequestStatusListener)
    @OneExecution
    fun showOrderInfo(orderInfo: OrderInfo)
    @OneExecution
    fun showTripInfo(result: TripInfoResult)
    @OneExecution
    fun showScreenState(screenState: ScreenState)
    @OneExecution
    fun startCall(typeWithPhone: Pair<String, String>)
    @OneExecution
    fun updateAddressList(order: Order, addressList: List<Address>?)
}

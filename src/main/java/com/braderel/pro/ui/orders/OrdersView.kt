/*
 * Declares the two screen calls the presenter makes, each marked to run once and not be replayed.
 */
package com.braderel.pro.ui.orders

import com.braderel.pro.data.model.Order
import com.braderel.pro.data.state.ScreenState

import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface OrdersView : MvpView {

    @OneExecution
    fun showScreenState(screenState: ScreenState)

    @OneExecution
    fun showOrderList(orderList: List<Order>)
}

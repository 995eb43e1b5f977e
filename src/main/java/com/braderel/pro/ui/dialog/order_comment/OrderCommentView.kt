/*
 * Declares showOrder, which Moxy applies once and does not replay to views that attach later.
 */
package com.braderel.pro.ui.dialog.order_comment

import com.braderel.pro.data.model.Order
import moxy.MvpView
import moxy.viewstate.strategy.alias.OneExecution

interface OrderCommentView : MvpView {
    @OneExecution
    fun showOrder(order: Order)
}

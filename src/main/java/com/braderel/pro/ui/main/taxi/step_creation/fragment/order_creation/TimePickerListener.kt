/*
 * Applies a picked order time through the activity, then stores and redraws the returned order.
 * The new cost request starts only after that.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity
import com.braderel.pro.util.DateTimeListener

class TimePickerListener (private val activity: StepOrderActivity, private val fragment: OrderCreationFragment) :
    DateTimeListener.OnAction {
    override fun setTime(orderTime: String) {
        val order = activity.updateOrderTime(orderTime)

        fragment.presenter.order = order
        fragment.showOrder(order)
        fragment.startCostRequest()

    }
}

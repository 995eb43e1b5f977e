/*
 * Applies a chosen passenger, which may be null, through the activity. The presenter's order is
 * then replaced with the one the activity returns, and it is redrawn.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import com.braderel.pro.data.model.Passenger
import com.braderel.pro.ui.dialog.passenger.SelectPassengerDialog
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity

class PassengerSelectListener (private val activity: StepOrderActivity, private val fragment: OrderCreationFragment) :
    SelectPassengerDialog.OnPassengerSelectedListener {
    override fun onSelected(passenger: Passenger?) {
        val order = activity.updateOrderPassenger(passenger)
        fragment.presenter.order = order
        fragment.showOrder(order)
    }
}

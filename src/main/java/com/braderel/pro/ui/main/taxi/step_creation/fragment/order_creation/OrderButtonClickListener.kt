/*
 * Sends debounced order-button clicks to the fragment.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import android.view.View
import com.braderel.pro.util.ui.DebouncingClickListener

class OrderButtonClickListener(private val mills : Long, private val fragment: OrderCreationFragment)
    : DebouncingClickListener(mills) {

    override fun doClick(v: View) {
        // The tariff is read from the presenter at click time, not when the listener is created.
        fragment.handleButton(fragment.presenter.tariff)
    }
}

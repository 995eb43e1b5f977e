/*
 * Calls the three-argument updateOrderRequest with a null offered price, for callers without one.
 */
package com.braderel.pro.ui.tracking

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.Order

fun TrackingPresenter.updateOrderRequest(order: Order, addressList: List<Address>) {
    updateOrderRequest(order, addressList, null)
}

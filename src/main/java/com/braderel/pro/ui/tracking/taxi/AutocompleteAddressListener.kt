/*
 * Handles an address picked in the autocomplete dialog. A normal address is written into the stop
 * list at the given index, or appended past the end, and the whole list is sent as an order
 * update. The map-selection entry instead opens the map screen for a result, passing the order id
 * (0 if none) and the stop index.
 */
package com.braderel.pro.ui.tracking.taxi

import android.content.Intent

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.base.Point
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.braderel.pro.ui.map.MapActivity
import com.braderel.pro.ui.tracking.TrackingActivity

class AutocompleteAddressListener(
    private val addressList: MutableList<Address>,
    private val fragment: TrackingTaxiFragment,
    private val activity: TrackingActivity
) : AutocompleteDialog.OnAddressSelectedListener {
    override fun onAddressSelected(address: Address, index: Int) {
        if(address.useType != "SELECT_ON_THE_MAP") {
            when {
                // An index of 0 on an empty list fails this check and the next, so it is appended.
                index == 0 && addressList.isNotEmpty() -> {
                    addressList[0] = address
                    fragment.mapController?.checkIfAddressContainCurrentCity(address as Point)
                }
                // E.g. with two stops, index 1 replaces the second and index 2 appends.
                index < addressList.size -> addressList[index] = address
                else -> addressList.add(address)
            }
            activity.updateOrderRequest(fragment.presenter.order, addressList, null)
        } else {
            activity.startActivityForResult(Intent(fragment.context, MapActivity::class.java)
                .putExtra("point_order_id", fragment.presenter.order?.id ?: 0L)
                .putExtra("point_num_key", index), 2461)
        }
    }
}

/*
 * Applies an address picked in the autocomplete dialog to the order's address list. A picked
 * address either appends a point or replaces the first one, depending on the tariff and the index,
 * and the change is then pushed to the activity and the presenter before a price request. The
 * map-selection entry opens MapActivity without changing the list.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import android.content.Intent
import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.tariff.Tariff
import com.braderel.pro.ui.dialog.autocomplete.AutocompleteDialog
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity
import com.braderel.pro.ui.map.MapActivity

class AutocompleteAddressListener(private val tariff: Tariff, private val addressList: MutableList<Address>, private val activity: StepOrderActivity, private val fragment: OrderCreationFragment)
    : AutocompleteDialog.OnAddressSelectedListener {

    override fun onAddressSelected(address: Address, index: Int) {
        // The value is true only for the "one_only" address count when offer prices are not
        // allowed.
        val isBFrom = tariff.addressCount == "one_only" && !tariff.allowOfferPrice

        if (address.useType != "SELECT_ON_THE_MAP") {
            // Single-address tariffs replace the first point instead of adding a new one
            if(!isBFrom && index != 0 || addressList.isEmpty())
                addressList.add(address)
            else addressList[0] = address
            activity.updateAddressList(addressList)
            fragment.presenter.updateAddresses(addressList)
            fragment.presenter.orderPriceRequest(fragment.requireActivity())
        } else fragment.startActivityForResult(
            Intent(fragment.context, MapActivity::class.java)
                .putExtra("point_order_id", fragment.presenter.order.id)
                .putExtra("point_num_key", index ),
            2461
        )


    }

}

/*
 * Relays the result of the address selection dialog to the order step. An edited address list is
 * written to both the host activity and the fragment's presenter, and a new price is then
 * requested. A choice to pick a point on the map opens MapActivity for that point instead.
 */
package com.braderel.pro.ui.main.taxi.step_creation.fragment.order_creation

import android.content.Intent
import com.braderel.pro.data.model.Address
import com.braderel.pro.ui.dialog.address_selection.AddressSelectionDialog
import com.braderel.pro.ui.main.taxi.step_creation.StepOrderActivity
import com.braderel.pro.ui.map.MapActivity

class AddressSelectionListener (private val addressList: MutableList<Address>, private val activity: StepOrderActivity, private val fragment: OrderCreationFragment)
    :AddressSelectionDialog.OnAddressUpdatedListener{

    override fun onAddressesUpdated(addresses: MutableList<Address>) {
        // The first entry of the held list is put back at index 0, so the dialog's list only holds
        // the later points. The held list must not be empty, or this throws.
        addresses.add(0, addressList[0])
        activity.updateAddressList(addresses)
        fragment.presenter.updateAddresses(addresses)
        fragment.presenter.orderPriceRequest(fragment.requireActivity())
    }

    override fun onMapSelected(index: Int) {
        // The order id and the point index travel as extras. The fragment receives the result
        // under the same request code that AutocompleteAddressListener uses.
        fragment.startActivityForResult(
            Intent(fragment.context, MapActivity::class.java)
                .putExtra("point_order_id", fragment.presenter.order.id)
                .putExtra("point_num_key", index ),
            2461
        )
    }

}

/*
 * Receives the stops edited in the selection dialog and asks for confirmation before applying
 * them, but only if they changed and no confirmation dialog is showing; otherwise nothing happens.
 */
package com.braderel.pro.ui.tracking.taxi

import com.braderel.pro.R
import com.braderel.pro.data.model.Address
import com.braderel.pro.ui.dialog.address_selection.AddressSelectionDialog
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.util.isNotShowing
import com.braderel.pro.util.show

class AddressSelectionListener(
    private val loadedAddresses: List<Address>,
    private val fragment: TrackingTaxiFragment
) : AddressSelectionDialog.OnAddressUpdatedListener {
    override fun onMapSelected(addressId: Int) {}

    override fun onAddressesUpdated(addresses: MutableList<Address>) {
        // The loaded list still starts with the pickup, which the dialog never edits, so index 0
        // is dropped first; e.g. [A, B, C] compares [B, C] to the edited list, order included.
        val changed = loadedAddresses.subList(1, loadedAddresses.size) != addresses
        if (fragment.confirmationDialog.isNotShowing() && changed) {
            fragment.confirmationDialog = ConfirmationDialog(
                fragment.getString(R.string.update_address_list),
                AddressConfirmationListener(
                    addresses = addresses.toMutableList(),
                    addressList = loadedAddresses,
                    fragment = fragment
                )
            ).apply {
                // Not cancelable, so the user must accept or reject.
                isCancelable = false
            }.also {
                it.show(fragment.requireActivity().supportFragmentManager)
            }
        }
    }
}

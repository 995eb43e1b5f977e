/*
 * On accept, puts the original pickup back in front of the edited stops, sends the order update
 * through the tracking activity and closes the dialog; reject only closes it.
 */
package com.braderel.pro.ui.tracking.taxi

import com.braderel.pro.data.model.Address
import com.braderel.pro.ui.dialog.confirmation.ConfirmationDialog
import com.braderel.pro.ui.tracking.TrackingActivity

class AddressConfirmationListener(
    private val addresses: MutableList<Address>,
    private val addressList: List<Address>,
    private val fragment: TrackingTaxiFragment
) : ConfirmationDialog.ConfirmActionListener {
    override fun onAccept() {
        addresses.add(0, addressList[0])
        (fragment.activity as TrackingActivity).updateOrderRequest(fragment.presenter.order, addresses, null)
        fragment.confirmationDialog?.dismiss()
    }

    override fun onReject() {
        fragment.confirmationDialog?.dismiss()
    }
}

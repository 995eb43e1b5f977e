/*
 * Stores the list as the presenter's address list, passes it to updateAddresses with true, then
 * calls showConfirmDialog(false) on the view.
 */
package com.braderel.pro.ui.main.taxi.fragments

import com.braderel.pro.data.model.Address

class SetAddressListLambda(
    private val presenter: MainPresenter,
    private val addressList: List<Address>
) {
    fun run() {
        presenter.addressList = addressList
        presenter.updateAddresses(addressList, true)
        presenter.viewState.showConfirmDialog(false)
    }
}

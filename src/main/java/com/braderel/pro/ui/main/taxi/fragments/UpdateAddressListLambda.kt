/*
 * Shows the presenter's current address list on its view, forwarding isShouldCostRequest
 * unchanged.
 */
package com.braderel.pro.ui.main.taxi.fragments

class UpdateAddressListLambda(
    private val presenter: MainPresenter,
    private val isShouldCostRequest: Boolean
) {
    fun run() {
        presenter.viewState.showAddressList(presenter.addressList,isShouldCostRequest)
    }
}

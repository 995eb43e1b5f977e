/*
 * Collects the presenter's reverse lookup for a location, adding the first address of each
 * non-empty emission to the caller's list.
 */
package com.braderel.pro.ui.main.taxi.fragments

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Address

class WaitAddressForLocation(
    private val presenter: MainPresenter,
    private val location: LatLng,
    private val addressList: MutableList<Address>
) {
    suspend fun run() {
        presenter.reverseAddressRequest(location).collect(AddressListCollector<List<Address>>(addressList))
    }
}

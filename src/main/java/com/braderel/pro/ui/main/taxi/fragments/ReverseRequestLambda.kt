/*
 * Reverse-looks up a map location, appends the given address after the lookup results and passes
 * the list to SetAddressListLambda on the presenter's UI context.
 */
package com.braderel.pro.ui.main.taxi.fragments

import com.google.android.gms.maps.model.LatLng
import com.braderel.pro.data.model.Address
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope
import kotlinx.coroutines.withContext

class ReverseRequestLambda(
    private val address: Address,
    private val presenter: MainPresenter,
    private val location: LatLng
) {
    suspend fun run() {
        val addressList = mutableListOf<Address>()
        // coroutineScope returns only after the lookup flow is fully collected; if the lookup
        // emits nothing, the list holds just the given address.
        coroutineScope {
            val reqJob = async {
                WaitAddressForLocation(presenter, location, addressList).run()
            }
            reqJob.await()
        }
        // The looked-up address comes first, the given one is appended after it
        addressList.add(address)
        withContext(presenter.UI) {
            SetAddressListLambda(presenter, addressList).run()
        }
    }
}

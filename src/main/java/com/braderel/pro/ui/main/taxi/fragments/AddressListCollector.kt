/*
 * Gathers, into a caller-owned list, the first address of each non-empty list a flow emits; empty
 * emissions add nothing.
 */
package com.braderel.pro.ui.main.taxi.fragments

import com.braderel.pro.data.model.Address
import kotlinx.coroutines.flow.FlowCollector

class AddressListCollector<T>(private val addressList: MutableList<Address>) :
    FlowCollector<List<Address>> {
    override suspend fun emit(value: List<Address>) {
        if (value.isNotEmpty()) {
            addressList.add(value[0])
        }
    }
}

/*
 * Converts address items from an order response into cached Address objects, replacing missing
 * text fields with empty strings and falling back from label to street, then to an empty string.
 * The list form records each address's index as its position and stores a hash of the finished
 * address.
 */
package com.braderel.pro.data.storage.mappers.order

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.network.response.order.AddressItem
import com.braderel.pro.data.storage.EntityMapper
import com.braderel.pro.util.business.BusinessUtils

class AddressItemToAddressMapper: EntityMapper<AddressItem, Address> {

    override fun responseToCached(item: AddressItem): Address {
        return Address(
            city = item.city ?: "",
            street = item.street ?: "",
            house = item.house ?: "",
            housing = item.housing ?: "",
            porch = item.porch ?: "",
            lat = item.lat,
            lon = item.lon,
            label = item.label ?: item.street ?: ""
        )
    }

    override fun responseToCachedList(list: List<AddressItem>): List<Address> =
        list.mapIndexed { index, it ->
            val address = responseToCached(it)
            address.position = index
            // The hash is computed last, after the position and every other field are set.
            address.hash = BusinessUtils.addressHashString(address)
            address
        }
}

/*
 * Turns provider addresses into Address models marked with useType "AUTOCOMPLETE", replacing a
 * null lat or lon with an empty string. The list override also sets each address's position to its
 * index, e.g. the third item gets 2, and then computes its hash with
 * BusinessUtils.addressHashString. A single responseToCached call leaves position and hash unset.
 */
package com.braderel.pro.data.storage.mappers.shop

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.storage.EntityMapper
import com.braderel.pro.util.business.BusinessUtils

class ProviderAddressToAddressMapper() : EntityMapper<ProviderAddress, Address> {

    override fun responseToCached(item: ProviderAddress): Address {
        val addressModel =  Address(
            city = item.city,
            street = item.street,
            house = item.house,
            housing = item.housing,
            porch = item.porch,
            lat = item.lat ?: "",
            lon = item.lon ?: "",
            label = item.label
        )
        addressModel.useType = "AUTOCOMPLETE"
        return addressModel
    }

    override fun responseToCachedList(list: List<ProviderAddress>): List<Address> {
        val addresses = list.mapIndexed { index, it ->
            val address = responseToCached(it)
            address.position = index
            address.hash = BusinessUtils.addressHashString(address)
            address
        }
        return addresses
    }
}

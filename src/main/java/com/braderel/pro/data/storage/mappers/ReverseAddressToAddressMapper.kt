/*
 * Builds an Address from a ReverseAddress response, turning each missing text field into an empty
 * string and marking the result with a fixed use type.
 */
package com.braderel.pro.data.storage.mappers

import com.braderel.pro.data.model.Address
import com.braderel.pro.data.network.response.geo.ReverseAddress
import com.braderel.pro.data.storage.EntityMapper

class ReverseAddressToAddressMapper : EntityMapper<ReverseAddress, Address> {
    override fun responseToCached(item: ReverseAddress) = Address().apply {
        city = item.city.orEmpty()
        label = item.label.orEmpty()
        street = item.street.orEmpty()
        house = item.house.orEmpty()
        housing = item.housing.orEmpty()
        porch = item.porch.orEmpty()
        // Missing coordinates become 0.0 and are stored as text, so a null lat is saved as "0.0",
        // not as an empty string.
        lat = (item.lat ?: 0.0).toString()
        lon = (item.lon ?: 0.0).toString()
        // Every address from this mapper gets the use type "AUTOCOMPLETE", whatever the response
        // holds.
        useType = "AUTOCOMPLETE"
        // The comment may come in a non-string form; only string values are kept
        comment = (item.comment as? String).orEmpty()
        floor = item.floor.orEmpty()
        apt = item.apt.orEmpty()
        intercom = item.intercom.orEmpty()
    }
}

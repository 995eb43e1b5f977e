/*
 * Maps a polygon response to a ProviderAddressPolygon, stamping it with the addressId and
 * providerId held in this mapper's mutable fields, which the address mapper sets before each use.
 * A null area becomes an empty string.
 */
package com.braderel.pro.data.storage.mappers.shop.address

import com.braderel.pro.data.model.shop.address.ProviderAddressPolygon
import com.braderel.pro.data.network.response.shop.ProviderPolygonsResponse
import com.braderel.pro.data.storage.EntityMapper

class ProviderAddressPolygonToPolygonMapper() : EntityMapper<ProviderPolygonsResponse, ProviderAddressPolygon> {

    var addressId: String =""
    var providerId: String =""

    override fun responseToCached(item: ProviderPolygonsResponse): ProviderAddressPolygon {
        return ProviderAddressPolygon(
            "${item.id}",
            addressId,
            providerId,
            item.deliveryTime,
            item.minDeliverySum,
            item.area?.toString() ?: ""
        )
    }
}

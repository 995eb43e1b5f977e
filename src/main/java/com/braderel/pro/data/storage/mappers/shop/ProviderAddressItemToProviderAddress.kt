/*
 * Converts a provider address response into a ProviderAddress, defaulting missing optional fields
 * and mapping polygons through the injected mapper. id, lat and lon must be non-null or the !!
 * throws. The address id and this mapper's providerId are written into the polygon mapper before
 * its polygons are mapped, so providerId must be set before responseToCached runs.
 */
package com.braderel.pro.data.storage.mappers.shop

import com.braderel.pro.data.model.shop.address.ProviderAddress
import com.braderel.pro.data.network.response.shop.ProviderAddressItem
import com.braderel.pro.data.storage.EntityMapper
import com.braderel.pro.data.storage.mappers.shop.address.ProviderAddressPolygonToPolygonMapper
import com.braderel.pro.util.CollectionHelper

class ProviderAddressItemToProviderAddress(
    private val addressMapper: ProviderAddressPolygonToPolygonMapper
) : EntityMapper<ProviderAddressItem, ProviderAddress> {

    var providerId: String = ""

    override fun responseToCached(item: ProviderAddressItem): ProviderAddress {
        addressMapper.addressId = item.id!!
        addressMapper.providerId = providerId
        return ProviderAddress(
            item.lat!!,
            item.lon!!,
            item.id,
            item.isAddressEnabled ?:true,
            item.disabledOrdersDescription?.trim() ?: "",
            CollectionHelper.convertListToString(item.deliveryType, false),
            item.isWorkingNow ?: false,
            item.label ?: "",
            item.city ?: "",
            item.street ?: "",
            item.house ?:"",
            item.housing ?: "",
            handlePeriod(item.period),
            item.periodText,
            item.porch ?: "",
            addressMapper.responseToCachedList(item.polygons ?: emptyList())
        )
    }

    /**
     * Null, or shorter than two characters like "5", gives an empty string; longer periods pass
     * through unchanged.
     */
    private fun handlePeriod(period: String?): String{
        if (period == null) return ""
        if (period.length<2){
            return ""
        }
        return period
    }
}

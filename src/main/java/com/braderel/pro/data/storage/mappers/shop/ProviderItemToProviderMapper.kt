/*
 * Builds a Provider from a provider response, defaulting missing text fields, and allowPreOrder
 * counts as true only when it equals "1". Its providerId is written into the address mapper before
 * the addresses are mapped, so their polygons carry this provider's id. Null address entries are
 * dropped, and each mapped address then also gets providerId directly.
 */
package com.braderel.pro.data.storage.mappers.shop

import com.braderel.pro.data.model.shop.Provider
import com.braderel.pro.data.network.response.shop.ProviderItem
import com.braderel.pro.data.storage.EntityMapper

class ProviderItemToProviderMapper(
    private val providerAddressItemToProviderAddress: ProviderAddressItemToProviderAddress
) : EntityMapper<ProviderItem, Provider> {

    override fun responseToCached(item: ProviderItem): Provider {
        val provider =  Provider(
            item.id,
            item.logo ?: "",
            item.name ?: "",
            item.description ?: "",
            item.averageCookingTime ?: "0",
            item.averageDeliveryTime ?: "0",
            item.cutleryCost ?: "0.00",
            item.addCutlery,
            item.allowPreOrder == "1",
            item.preOrderTime.toInt(),
            (item.minOrderSum),
            item.catalogType ?: "items",
            item.itemsImageFormat ?: "rectangle",
            item.promoImage ?: "",
            item.badge
        )
        providerAddressItemToProviderAddress.providerId = item.id
        val address = providerAddressItemToProviderAddress.responseToCachedList(item.address.filterNotNull())
        for (a in address){
            a.providerId = item.id
        }
        provider.address = address
        return provider
    }
}

/*
 * Converts a network AdditiveItem into a cached Additive, keeping the id as is and replacing a
 * null name or image with an empty string and a null cost with "0.00".
 */
package com.braderel.pro.data.storage.mappers.shop.catalog

import com.braderel.pro.data.model.shop.Additive
import com.braderel.pro.data.network.response.shop.AdditiveItem
import com.braderel.pro.data.storage.EntityMapper

class AdditiveItemToAdditiveMapper:
    EntityMapper<AdditiveItem, Additive> {

    override fun responseToCached(item: AdditiveItem): Additive {
        return Additive(
            additiveId = item.id,
            name = item.name ?: "",
            cost = item.cost ?: "0.00"
        ).apply {
            image = item.image ?: ""
        }
    }

}

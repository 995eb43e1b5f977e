/*
 * Maps a delivery type string to DeliveryType: only exact "delivery" and "inside" match, and any
 * other value, including "Delivery", becomes PICKUP.
 */
package com.braderel.pro.data.storage.mappers.shop

import com.braderel.pro.data.model.shop.other.DeliveryType
import com.braderel.pro.data.storage.EntityMapper

class DeliveryTypeStrToDeliveryTypeMapper : EntityMapper<String, DeliveryType> {

    override fun responseToCached(item: String): DeliveryType {
        return if(item == "delivery") DeliveryType.DELIVERY
            else if (item == "inside") DeliveryType.INSIDE
            else DeliveryType.PICKUP
    }
}

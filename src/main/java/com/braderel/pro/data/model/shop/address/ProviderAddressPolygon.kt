package com.braderel.pro.data.model.shop.address

import androidx.room.Entity

/**
 * A delivery zone of one provider address.
 *
 * @property polygon the zone as a JSON array of [longitude, latitude] pairs
 */
@Entity(tableName = "provideraddresspolygon", primaryKeys = ["polygonId", "addressId"])
data class ProviderAddressPolygon(
    var polygonId: String = "",
    var addressId: String = "",
    var providerId: String = "",
    var deliveryTime: String? = null,
    var minDeliveryPrice: String? = null,
    var polygon: String = ""
)

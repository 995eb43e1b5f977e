package com.braderel.pro.data.network.response.shop

import com.google.gson.annotations.SerializedName

/**
 * A delivery zone: area is a list of [longitude, latitude] pairs.
 */
data class ProviderPolygonsResponse(
    val id: Int? = null,
    @SerializedName("delivery_time")
    val deliveryTime: String? = null,
    @SerializedName("min_delivery_sum")
    val minDeliverySum: String? = null,
    val area: List<List<Double>>? = null
)

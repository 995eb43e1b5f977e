package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * The cart of a shop order: delivery type, chosen delivery slot, the goods and their costs.
 */
data class Cart(

    @field:SerializedName("delivery_type")
    val deliveryType: String? = null,

    @field:SerializedName("time_to_order")
    val timeToOrder: TimeToOrder? = null,

    val items: List<CartResponseItem> = emptyList(),

    @field:SerializedName("cart_cost")
    val cost: Double? = null,

    @field:SerializedName("delivery_cost")
    val deliveryCost: Double? = null
) {
    data class TimeToOrder(
        val date: String? = null,
        val value: String? = null
    )
}

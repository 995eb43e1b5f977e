package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * The cart of a shop order: delivery type, chosen delivery slot and the goods.
 */
data class Cart(

    @field:SerializedName("delivery_type")
    val deliveryType: String? = null,

    @field:SerializedName("time_to_order")
    val timeToOrder: TimeToOrder? = null,

    val items: List<Item> = emptyList()
) {
    data class TimeToOrder(
        val date: String? = null,
        val value: String? = null
    )

    data class Item(
        @field:SerializedName("product_name")
        val productName: String? = null,
        val images: List<String> = emptyList()
    )
}

package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * The tariff of an order. price_offer_info is present for tariffs where the client offers a price.
 */
data class Tariff(

    @field:SerializedName("tariff_id")
    val tariffId: String? = null,

    val name: String? = null,

    @field:SerializedName("price_offer_info")
    val priceOfferInfo: PriceOfferInfo? = null
) {
    data class PriceOfferInfo(
        @field:SerializedName("bid_step")
        val bidStep: String? = null,
        @field:SerializedName("price_reduction")
        val priceReduction: String? = null,
        @field:SerializedName("initial_price")
        val initialPrice: String? = null
    )
}

/*
 * Client bidding settings from JSON: a bid step and a minimum price reduction percent, both
 * strings.
 */
package com.braderel.pro.data.network.response.tenant.tariff

import com.google.gson.annotations.SerializedName

class ClientCanOfferPrice(
    @SerializedName("bid_step")
    val bidStep: String,
    @SerializedName("min_price_reduction_percent")
    val minPriceReduction: String
)

package com.braderel.pro.data.network.response.shop

import com.google.gson.annotations.SerializedName

/**
 * Stock of a product at one provider address.
 */
data class RemaindersItem(
    @SerializedName("address_id")
    val addressId: String? = null,
    val count: Int? = null
)

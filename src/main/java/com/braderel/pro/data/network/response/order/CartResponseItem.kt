package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * A cart line as the server stores it (see the commented-out CartResponseItemToCartItemMapper).
 */
data class CartResponseItem(
    @SerializedName("additive_array")
    val additiveArray: List<AdditiveResponse> = emptyList(),
    @SerializedName("product_id")
    val productId: String = "",
    @SerializedName("type_id")
    val typeId: String? = null,
    @SerializedName("product_name")
    val productName: String? = null,
    @SerializedName("type_name")
    val typeName: String? = null,
    val quantity: Int = 0
)

package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * A line of a shop order's cart. typeCost is the unit price.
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
    val quantity: Int = 0,
    @SerializedName("price")
    val typeCost: String? = null,
    @SerializedName("shop_provider")
    val shopProvider: String? = null,
    val images: List<String> = emptyList()
)

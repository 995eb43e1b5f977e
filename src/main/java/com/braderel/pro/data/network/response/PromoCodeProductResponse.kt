/*
 * Describes one product that a promo code applies to, read by Gson from snake_case keys.
 */
package com.braderel.pro.data.network.response

import com.google.gson.annotations.SerializedName

data class PromoCodeProductResponse(

    @SerializedName("product_image")
    val productImage: String? = null,

    @SerializedName("product_name")
    val productName: String? = null,

    @SerializedName("shop_item_id")
    val shopItemId: String
)

package com.braderel.pro.data.network.response.order

/**
 * A priced cart line. The keys are camelCase as the property names. available is 0 when the goods
 * are gone; missingItems is how many units are short.
 */
data class CartItemsItem(
    val productId: String = "",
    val typeId: List<String>? = null,
    val typeName: List<String>? = null,
    val name: String? = null,
    val quantity: Int? = null,
    val images: List<String>? = null,
    val price: Double? = null,
    val priceWithDiscount: Double? = null,
    val available: Int? = null,
    val missingItems: Int? = null,
    val promoInfo: PromoInfo? = null
) {
    data class PromoInfo(
        val id: Int? = null,
        val codeId: String? = null
    )
}

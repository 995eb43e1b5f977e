/*
 * Holds a promo product's id, with image and name defaulting to empty.
 */
package com.braderel.pro.data.model.shop.other

data class PromoProductInfo(
    var productId: String,
    var image: String = "",
    var name: String = ""
)

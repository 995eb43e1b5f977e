/*
 * Offer result made of BaseMeta plus a nullable ProductItem list, so a missing list stays null
 * rather than empty.
 */
package com.braderel.pro.data.network.response.shop

import com.braderel.pro.data.network.response.base.BaseMeta

data class GetProductOffersResult(
    val meta: BaseMeta? = null,
    val items: List<ProductItem>? = null,
)

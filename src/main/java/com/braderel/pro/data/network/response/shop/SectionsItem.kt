/*
 * Groups a list of products under one section with an id and optional name.
 */
package com.braderel.pro.data.network.response.shop

data class SectionsItem(
    var id: String,
    var name: String? = null,
    var items: List<ProductItem> = emptyList()
)

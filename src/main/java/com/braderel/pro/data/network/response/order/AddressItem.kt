package com.braderel.pro.data.network.response.order

/**
 * A point of an order's route. lat and lon arrive as strings.
 */
data class AddressItem(
    val city: String? = null,
    val street: String? = null,
    val house: String? = null,
    val housing: String? = null,
    val porch: String? = null,
    val lat: String = "",
    val lon: String = "",
    val label: String? = null
)

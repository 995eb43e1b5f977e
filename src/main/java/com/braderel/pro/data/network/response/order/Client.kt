package com.braderel.pro.data.network.response.order

/**
 * The client of an order; phone is digits only.
 */
data class Client(
    val phone: String? = null
)

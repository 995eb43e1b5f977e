package com.braderel.pro.data.network.response.order

/**
 * An additive of a cart line.
 */
data class AdditiveResponse(
    val id: String = "",
    val name: String = "",
    val cost: String? = null
)

package com.braderel.pro.data.network.response.trip

/**
 * An extra option of a trip booking.
 */
data class TripOptionsItem(
    val id: String? = null,
    val cost: String? = null,
    val name: String? = null
)

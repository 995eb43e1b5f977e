package com.braderel.pro.data.network.response.trip

/**
 * The booking made by add_trip_client.
 */
data class TripClient(
    val id: String? = null
)

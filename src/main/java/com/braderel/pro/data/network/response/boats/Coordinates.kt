package com.braderel.pro.data.network.response.boats

/**
 * A position sent as strings.
 */
data class Coordinates(
    val lat: String,
    val lon: String
)

package com.braderel.pro.data.network.response.boats

import com.braderel.pro.data.network.response.CarsItem

/**
 * The cars, docks and boats to draw on the map.
 */
data class GetMapObjects(
    val cars: List<CarsItem>? = null,
    val docks: List<Dock>? = null,
    val boats: List<Boat>? = null
) {
    data class Dock(
        val id: Int = 0,
        val coordinates: Coordinates? = null
    )

    data class Boat(
        val id: String = "",
        val coordinates: Coordinates? = null,
        val status: String = ""
    )
}

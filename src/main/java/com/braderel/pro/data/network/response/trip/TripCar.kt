package com.braderel.pro.data.network.response.trip

import com.google.gson.annotations.SerializedName

/**
 * The car of a trip.
 */
data class TripCar(
    @SerializedName("car_id")
    val carId: String? = null,
    val name: String = "",
    @SerializedName("gos_number")
    val gosNumber: String? = null,
    val color: String? = null,
    val photo: String? = null
)

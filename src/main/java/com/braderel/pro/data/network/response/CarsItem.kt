package com.braderel.pro.data.network.response

import com.google.gson.annotations.SerializedName

/**
 * A car near the pickup point. Coordinates and course arrive as strings; car_is_free is 1 for a
 * free car.
 */
data class CarsItem(
    @SerializedName("car_lat")
    val carLat: String? = null,
    @SerializedName("car_lon")
    val carLon: String? = null,
    val degree: String? = null,
    @SerializedName("car_number")
    val carNumber: String? = null,
    @SerializedName("car_class")
    val carClass: String? = null,
    @SerializedName("car_is_free")
    val carIsFree: Int? = null
)

package com.braderel.pro.data.network.response.trip

import com.google.gson.annotations.SerializedName

/**
 * The driver of a trip and the car's last position.
 */
data class Worker(
    val name: String? = null,
    val phone: String? = null,
    @SerializedName("average_rating")
    val averageRating: String? = null,
    val geo: Geo? = null
) {
    data class Geo(
        val lat: String? = null,
        val lon: String? = null,
        val degree: String? = null
    )
}

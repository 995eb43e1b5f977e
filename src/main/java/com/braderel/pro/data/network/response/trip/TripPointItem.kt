package com.braderel.pro.data.network.response.trip

import com.google.gson.annotations.SerializedName

/**
 * A stop of a trip. lat and lon arrive as strings; arrival and departure times are epoch seconds.
 */
data class TripPointItem(
    @SerializedName("point_id")
    val pointId: String = "",
    @SerializedName("trip_id")
    val tripId: String = "",
    val label: String? = null,
    val city: String? = null,
    @SerializedName("city_id")
    val cityId: String? = null,
    val street: String? = null,
    val house: String? = null,
    val housing: String? = null,
    val porch: String? = null,
    val apt: String? = null,
    val lat: String? = null,
    val lon: String? = null,
    val comment: String? = null,
    @SerializedName("arrival_time")
    val arrivalTime: Long? = null,
    @SerializedName("departure_time")
    val departureTime: Long? = null
)

package com.braderel.pro.data.network.response.trip

import com.google.gson.annotations.SerializedName

/**
 * A scheduled trip in the trip lists. departure_time is epoch seconds.
 */
data class TripInfoItem(
    @SerializedName("trip_id")
    val tripId: String = "",
    @SerializedName("trip_number")
    val tripNumber: String = "",
    @SerializedName("departure_time")
    val departureTime: Long = 0,
    @SerializedName("total_count_of_seats")
    val totalCountOfSeats: String = "0",
    @SerializedName("status_id")
    val statusId: String = "",
    @SerializedName("occupied_seats")
    val occupiedSeats: Int = 0,
    val car: TripCar? = null,
    val points: List<TripPointItem> = emptyList()
)

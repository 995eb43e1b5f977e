package com.braderel.pro.data.network.response.trip

import com.google.gson.annotations.SerializedName

/**
 * One trip with its segments, its options, its driver and, when the client has booked it, the booking
 * (client_info). type "2" is a cargo trip.
 */
data class TripInfoResult(
    @SerializedName("trip_id")
    val tripId: String = "",
    @SerializedName("trip_number")
    val tripNumber: String = "",
    @SerializedName("departure_time")
    val departureTime: Long = 0,
    val type: String? = null,
    @SerializedName("total_count_of_seats")
    val totalCountOfSeats: String = "0",
    @SerializedName("status_id")
    val statusId: String = "",
    @SerializedName("occupied_seats")
    val occupiedSeats: Int = 0,
    val comment: String? = null,
    val currency: String? = null,
    val car: TripCar? = null,
    val points: List<TripPointItem> = emptyList(),
    val segments: List<SegmentsItem> = emptyList(),
    val options: List<TripOptionsItem> = emptyList(),
    val worker: Worker? = null,
    @SerializedName("client_info")
    val clientInfo: ClientInfo? = null
)

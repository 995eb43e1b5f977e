package com.braderel.pro.data.network.response.boats

import com.google.gson.annotations.SerializedName

/**
 * One boat with its dock, captain and the reservation timetable of the asked date.
 */
data class BoatResult(
    val id: String = "",
    val name: String? = null,
    val description: String? = null,
    val coordinates: Coordinates? = null,
    @SerializedName("in_favorites")
    val inFavorites: Boolean? = null,
    val dock: Dock? = null,
    val captain: Captain? = null,
    val photo: List<String>? = null,
    val tags: List<String>? = null,
    @SerializedName("reservation_periods")
    val reservationPeriods: List<ReservationPeriod>? = null,
    val status: String = "",
    val capacity: Int? = null
) {
    data class Dock(
        val id: String = "",
        val name: String? = null
    )

    /**
     * status "free" marks an interval that can still be reserved.
     */
    data class ReservationPeriod(
        val date: String? = null,
        val interval: String? = null,
        val status: String? = null
    )
}

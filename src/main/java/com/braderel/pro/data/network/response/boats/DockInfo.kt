package com.braderel.pro.data.network.response.boats

import com.google.gson.annotations.SerializedName

/**
 * A dock (pier) with its working time and the boats moored there.
 */
data class DockInfo(
    val id: String = "",
    val name: String? = null,
    val coordinates: Coordinates? = null,
    @SerializedName("working_time")
    val workingTime: String? = null,
    val photo: List<String>? = null,
    val boats: List<Boat>? = null
) {
    data class Boat(
        val id: String = "",
        val name: String? = null
    )
}

package com.braderel.pro.data.network.response.boats

import com.google.gson.annotations.SerializedName

/**
 * The captain of a boat.
 */
data class Captain(
    val name: String? = null,
    val rating: String? = null,
    val photo: List<String>? = null,
    @SerializedName("rate_count")
    val rateCount: String? = null
)

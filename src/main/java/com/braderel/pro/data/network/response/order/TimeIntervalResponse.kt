package com.braderel.pro.data.network.response.order

import com.google.gson.annotations.SerializedName

/**
 * A delivery slot: type "soon" (soon_time minutes from now) or "interval" (date and value).
 */
data class TimeIntervalResponse(
    @SerializedName("id")
    val intervalId: String? = null,
    val date: String? = null,
    val value: String? = null,
    val type: String? = null,
    @SerializedName("soon_time")
    val soonTime: String? = null
)

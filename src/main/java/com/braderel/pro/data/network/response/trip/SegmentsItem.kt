package com.braderel.pro.data.network.response.trip

import com.google.gson.annotations.SerializedName

/**
 * A segment of a trip between two of its points, with its seat count and tariffs.
 */
data class SegmentsItem(
    @SerializedName("segment_id")
    val segmentId: String = "",
    @SerializedName("start_point_id")
    val startPointId: String? = null,
    @SerializedName("end_point_id")
    val endPointId: String? = null,
    @SerializedName("start_point_label")
    val startPointLabel: String = "",
    @SerializedName("end_point_label")
    val endPointLabel: String = "",
    @SerializedName("number_of_busy_seats")
    val numberOfBusySeats: String = "",
    val cost: String = "",
    val tariffs: List<SegmentTariffItem>? = null
)

/*
 * Describes the stretch of a trip a client rides, from startPoint to endPoint, with its summary
 * cost and id; the lateinit points throw if read before being set.
 */
package com.braderel.pro.data.network.response.trip

import com.google.gson.annotations.SerializedName

class ClientSegment {
    @SerializedName("summary_cost")
    var summaryCost = 0.0
        private set

    @SerializedName("id")
    var id = 0
        private set

    @SerializedName("start_point")
    lateinit var startPoint: TripPointItem

    @SerializedName("end_point")
    lateinit var endPoint: TripPointItem
}

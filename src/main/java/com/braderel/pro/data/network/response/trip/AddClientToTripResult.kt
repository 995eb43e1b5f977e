/*
 * Payload of that reply, holding the trip client found under "trip_client", or null.
 */
package com.braderel.pro.data.network.response.trip

import com.google.gson.annotations.SerializedName

data class AddClientToTripResult(
    @SerializedName("trip_client")
    val tripClient: TripClient? = null
)

/*
 * Result of a trip rejection, naming the client and segment affected and their payment fields;
 * every property is nullable and defaults to null.
 */
package com.braderel.pro.data.network.response.trip

import com.google.gson.annotations.SerializedName

data class RejectTripResult(
    @SerializedName("payment_status")
    val paymentStatus: String? = null,
    @SerializedName("payment")
    val payment: String? = null,
    @SerializedName("segment_id")
    val segmentId: Int? = null,
    @SerializedName("client_id")
    val clientId: Int? = null
)
